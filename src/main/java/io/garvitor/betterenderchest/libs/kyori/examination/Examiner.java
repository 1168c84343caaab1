package io.garvitor.betterenderchest.libs.kyori.examination;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Something that examines examinables and values.
 *
 * @param <R> the return type
 */
public interface Examiner<R> {

    /**Examine an examinable by its name and properties*/
    default @NotNull R examine(final @NotNull Examinable examinable) {
        // The default delegates to the name-and-properties overload, so implementations only need
        // to handle that form for examinables.
        return this.examine(examinable.examinableName(), examinable.examinableProperties());
    }

    /**Examine a name and its properties*/
    @NotNull R examine(final @NotNull String name, final @NotNull Stream<? extends ExaminableProperty> properties);

    /**Examine an object*/
    @NotNull R examine(final @Nullable Object value);

    /**Examine a boolean*/
    @NotNull R examine(final boolean value);

    /**Examine booleans*/
    @NotNull R examine(final boolean @Nullable [] value);

    /**examine the byte*/
    @NotNull R examine(final byte value);

    /**examine bytes*/
    @NotNull R examine(final byte @Nullable [] value);

    /**Examine a char*/
    @NotNull R examine(final char value);

    /**examine the characters*/
    @NotNull R examine(final char @Nullable [] value);

    /**Examine the double*/
    @NotNull R examine(final double value);

    /**Examine the doubles*/
    @NotNull R examine(final double @Nullable [] value);

    /**Examine the float*/
    @NotNull R examine(final float value);

    /**Examine the floats*/
    @NotNull R examine(final float @Nullable [] value);

    /**Examine the int*/
    @NotNull R examine(final int value);

    /**Examine the integers*/
    @NotNull R examine(final int @Nullable [] value);

    /**Examine the long*/
    @NotNull R examine(final long value);

    /**
     * Like the other array overloads, a null array is accepted and must still yield a non-null
     * result.
     */
    @NotNull R examine(final long @Nullable [] value);

    /**
     * Shorts get their own overload so they are not widened to int by overload resolution.
     */
    @NotNull R examine(final short value);

    @NotNull R examine(final short @Nullable [] value);

    /**
     * A null string is accepted here; the Object overload is chosen only when the static type is
     * not String.
     */
    @NotNull R examine(final @Nullable String value);
}
