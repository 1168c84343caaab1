/**
 * Types in this package are non-null unless annotated nullable.
 */
@NullMarked
package io.garvitor.betterenderchest.libs.kyori.option;

import org.jspecify.annotations.NullMarked;
