/**
 * Types in this package are non-null unless annotated nullable.
 */
@NullMarked
package io.garvitor.betterenderchest.libs.kyori.option.value;

import org.jspecify.annotations.NullMarked;
