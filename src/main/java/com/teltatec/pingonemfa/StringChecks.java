/*
 * Treats null, and any string that trim() reduces to empty, as blank.
 */
package com.teltatec.pingonemfa;

public abstract class StringChecks {

    public static boolean isBlank(final String string) {
        if (string == null) {
            return true;
        }
        return string.trim().isEmpty();
    }
}
