/*
 * Decodes Base32 text into bytes. A shared DEFAULT instance supplies the alphabet of A–Z and 2–7,
 * the 5-bit mask and the character-to-value map that decode reads, and OtpUri reuses it for
 * encoding. Cloning is refused.
 */
package com.teltatec.pingonemfa;

import java.util.HashMap;
import java.util.Locale;

public final class Base32 {

    public static final Base32 DEFAULT = new Base32();

    public final char[] alphabet;

    public final int mask;

    public final int bitsPerChar;

    public final HashMap<Character, Integer> decodeMap;

    public Base32() {
        this.decodeMap = new HashMap<>();
        this.alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();
        // An alphabet of 32 characters gives mask 31 and bitsPerChar 5, since 32 has five trailing
        // zero bits.
        this.mask = this.alphabet.length - 1;
        this.bitsPerChar = Integer.numberOfTrailingZeros(this.alphabet.length);

        for (int c = 0; c < this.alphabet.length; c++) {
            this.decodeMap.put(this.alphabet[c], c);
        }
    }

    /**
     * Input is trimmed, has dashes, spaces and trailing '=' removed, and is upper-cased so
     * lowercase decodes; a null argument throws from trim.
     */
    public static byte[] decode(final String encoded) throws Base32DecodeException {
        // Strip whitespace, dashes, and pad characters
        final String cleansedEncoding = encoded.trim()
                .replaceAll("-", "")
                .replaceAll(" ", "")
                .replaceFirst("[=]*$", "").toUpperCase(Locale.US);

        // Calculate output size
        final byte[] result;
        if (cleansedEncoding.length() == 0) {
            result = new byte[0];

        } else {
            // Each character adds 5 bits and any leftover bits short of a byte are dropped; for
            // example, 16 characters give 80 bits, which is 10 bytes.
            result = new byte[cleansedEncoding.length() * DEFAULT.bitsPerChar / 8];
            final char[] encodedChars = cleansedEncoding.toCharArray();
            int buffer = 0;
            int bitsLeft = 0;
            int offset = 0;

            for (char encodedChar: encodedChars) {
                if (!DEFAULT.decodeMap.containsKey(encodedChar))
                    throw new Base32DecodeException("Illegal character: " + encodedChar);

                int currentBitChunk = DEFAULT.decodeMap.get(encodedChar);
                buffer <<= DEFAULT.bitsPerChar;
                buffer |= currentBitChunk & DEFAULT.mask;
                bitsLeft += DEFAULT.bitsPerChar;

                // For "MY", M=12 and Y=24; the buffer becomes 12<<5|24 = 408 holding 10 bits, so
                // the byte is 408>>2 = 102 and 2 bits stay unused.
                if (bitsLeft >= 8) {
                    result[offset++] = (byte) (buffer >> (bitsLeft - 8));
                    bitsLeft -= 8;
                }
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings({"CloneDoesntCallSuperClone"})
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
