package com.teltatec.pingonemfa;

// Converts a one-based ordinal to a zero-based one
public abstract class EnumOrdinalUtil {

    /**
     * Zero raises NullPointerException; other values shift down by one, e.g. 2 becomes 1.
     */
    public static int toZeroBased(final int ordinal) {
      if (ordinal == 0) {
        throw null;
      }
      return ordinal - 1;
  }
}
