/*
 * Returns object if it is non-null; otherwise returns defaultValue, which must then itself be
 * non-null.
 */
package com.teltatec.pingonemfa;

import java.util.Objects;

public abstract class ObjectUtils {

    public static <T> T defaultIfNull(final T object, final T defaultValue) {
        return object != null ? object : Objects.requireNonNull(defaultValue, "defaultObj");
    }
}
