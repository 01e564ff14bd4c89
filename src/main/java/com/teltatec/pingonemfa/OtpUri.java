/*
 * Parses an otpauth URI into TOTP or HOTP settings, generates codes from them and writes them back
 * out as a URI. The constructor first runs validateUri to check the scheme and authority and
 * record the type. It then reads the path label and the algorithm, digits, period, counter and
 * Base32 secret, applying defaults and throwing OtpUriException on anything unusable. generateCode
 * runs an HMAC over a moving factor, and toString Base32-encodes the secret and rebuilds the URI
 * from the parsed fields.
 */
package com.teltatec.pingonemfa;

import android.net.Uri;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class OtpUri {

    /**
     * 26 characters that replace decimal digits in generateCode when the issuer prefix selects
     * them.
     */
    public static final char[] STEAM_CHARS;
    public final byte[] secret;
    public final String issuer;
    public final String issuerPrefix;
    public final String accountName;
    /**
     * 1 for HOTP and 2 for TOTP, set by validateUri; EnumOrdinalUtil maps these to 0 and 1 for
     * switches.
     */
    public int type;
    public final int digits;
    public int period;
    public long counter;
    public String algorithm;

    /**
     * The checks run in this order, so type is set only after the scheme and authority pass; any
     * failed check throws OtpUriException.
     */
    public final void validateUri(Uri uri) throws OtpUriException {
        if (uri == null)
            throw new OtpUriException();

        if (uri.getScheme() == null || !uri.getScheme().equals("otpauth"))
            throw new OtpUriException();

        if (uri.getAuthority() == null)
            throw new OtpUriException();

        // 2 = TOTP, 1 = HOTP
        if (uri.getAuthority().equals("totp"))
            type = 2;
        else if (uri.getAuthority().equals("hotp"))
            type = 1;
        else
            throw new OtpUriException();

        if (uri.getPath() == null)
            throw new OtpUriException();
    }

    public OtpUri(Uri uri) throws OtpUriException {
        validateUri(uri);

        /*
         * Parse our accountName and issuerPrefix from the URI path
         */
        String path = uri.getPath().replaceFirst("/", "");
        // Only the first slash is removed, so a path of just "/" is rejected because it has no
        // account label.
        if (path.length() == 0) {
            throw new OtpUriException();
        }

        // For "Example:alice" the prefix is "Example" and the account is "alice"; with no colon
        // the prefix is empty and the whole path is the account.
        int colonIndex = path.indexOf(':');
        issuerPrefix = (colonIndex >= 0) ? path.substring(0, colonIndex) : "";
        // Read from the query independently of the path prefix and may be null; toString then
        // falls back to the prefix.
        issuer = uri.getQueryParameter("issuer");
        accountName = path.substring((colonIndex >= 0) ? (colonIndex + 1) : 0);

        /*
         * HMAC algorithm, defaulting to SHA1
         */
        algorithm = uri.getQueryParameter("algorithm");
        if (algorithm == null) {
            algorithm = "sha1";
        }
        // Upper-casing yields names such as HmacSHA1, and requesting a Mac instance here rejects
        // unsupported algorithms before any code is generated.
        algorithm = algorithm.toUpperCase(Locale.US);
        try {
            Mac.getInstance("Hmac" + algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new OtpUriException();
        }

        /*
         * 6-digit or 8-digits
         */
        try {
            String digitsVal = uri.getQueryParameter("digits");
            if (digitsVal == null) {
                digitsVal = "6";
            }
            digits = Integer.parseInt(digitsVal);
            // The prefix that generateCode checks for STEAM_CHARS output is exempt from the 6-or-8
            // rule; a non-numeric value always throws.
            if (!issuerPrefix.equals("Steam")) {
                if (digits != 6 && digits != 8) {
                    throw new OtpUriException();
                }
            }
        } catch (NumberFormatException e) {
            throw new OtpUriException();
        }

        /*
         * Time step in seconds, defaulting to 30
         */
        try {
            String periodVal = uri.getQueryParameter("period");
            if (periodVal == null) {
                periodVal = "30";
            }
            period = Integer.parseInt(periodVal);
            // A zero or negative period quietly becomes 30, while a non-numeric one throws.
            if (period <= 0) {
                period = 30;
            }
        } catch (NumberFormatException e) {
            throw new OtpUriException();
        }

        if (type == 1) {
            try {
                String counterVal = uri.getQueryParameter("counter");
                if (counterVal == null) {
                    counterVal = "0";
                }
                counter = Long.parseLong(counterVal);
            } catch (NumberFormatException e) {
                throw new OtpUriException();
            }
        }

        /*
         * Base32 decoding of our key
         */
        try {
            // A missing secret makes decode throw on null and an illegal character throws
            // Base32DecodeException; both become OtpUriException.
            secret = Base32.decode(uri.getQueryParameter("secret"));
        } catch (Exception e) {
            throw new OtpUriException();
        }

        uri.getQueryParameter("image");
    }

    public final String generateCode(long movingFactor) {

        // The moving factor becomes 8 big-endian bytes, and mod is 10 to the power of digits, for
        // example 1,000,000 for 6 digits.
        byte[] text = ByteBuffer.allocate(8).putLong(movingFactor).array();
        int mod = 1;
        for (int i = digits; i > 0; i--) {
            mod *= 10;
        }

        try {
            Mac mac = Mac.getInstance("Hmac" + algorithm);
            mac.init(new SecretKeySpec(secret, "Hmac" + algorithm));
            byte[] digest = mac.doFinal(text);
            int binary, index;
            // The low 4 bits of the last digest byte pick an offset, and the 4 bytes from there
            // form a 31-bit number with the top bit cleared.
            index = digest[(digest.length - 1)] & 0x0F;

            binary = ((digest[index] & 0x7F) << 24)
                    | ((digest[index + 1] & 0xFF) << 16)
                    | ((digest[index + 2] & 0xFF) << 8) | (digest[index + 3] & 0xFF);

            // Takes digits characters, each chosen by the number modulo 26, then divides the
            // number by 26 before the next one.
            if (issuerPrefix.equals("Steam")) {
                String result = "";
                for (int i = 0; i < digits; i++) {
                    result += STEAM_CHARS[binary % STEAM_CHARS.length];
                    binary /= STEAM_CHARS.length;
                }
                return result;
            } else {
                // Keeps the low decimal digits and left-pads with zeros, so 1234 with 6 digits
                // becomes "001234".
                String result = Integer.toString(binary % mod);
                // Check if result length is lower than digits (0 will be placed in the front)
                while (result.length() != digits)
                    result = "0" + result;
                return result;
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only after a key or algorithm failure, whose stack trace is already printed, so
        // the caller gets an empty code.
        return "";
    }

    @Override
    public final String toString() {
        String accountLabel = issuerPrefix.equals("") ? accountName : (issuerPrefix + ":" + accountName);
        Uri.Builder uri = new Uri.Builder().scheme("otpauth").path(accountLabel);

        // Base32 encoding of our key
        Base32 base32 = Base32.DEFAULT;
        String encodedSecret = "";
        if (secret.length != 0) {
            // The output size computation below would overflow
            if (secret.length >= (1 << 28)) {
                throw new IllegalArgumentException();
            }
            StringBuilder encoded = new StringBuilder((secret.length * 8 + base32.bitsPerChar - 1) / base32.bitsPerChar);
            int buffer = secret[0];
            int bitsLeft = 8;
            int nextIndex = 1;
            // For one byte 0x66 this emits index (102>>3)&31 = 12 ('M'), then pads the remaining 3
            // bits with 2 zero bits to get 24 ('Y'), giving "MY" with no '=' padding.
            while (bitsLeft > 0 || nextIndex < secret.length) {
                if (bitsLeft < base32.bitsPerChar) {
                    if (nextIndex < secret.length) {
                        buffer = (buffer << 8) | (secret[nextIndex] & 0xFF);
                        bitsLeft += 8;
                        nextIndex++;
                    } else {
                        // Pad the last chunk with zero bits
                        int pad = base32.bitsPerChar - bitsLeft;
                        buffer <<= pad;
                        bitsLeft += pad;
                    }
                }
                bitsLeft -= base32.bitsPerChar;
                encoded.append(base32.alphabet[(buffer >> bitsLeft) & base32.mask]);
            }
            encodedSecret = encoded.toString();
        }

        uri = uri.appendQueryParameter("secret", encodedSecret);
        String issuerUri = issuer != null ? issuer : issuerPrefix;
        uri = uri.appendQueryParameter("issuer", issuerUri);
        uri = uri.appendQueryParameter("algorithm", algorithm);
        uri = uri.appendQueryParameter("digits", Integer.toString(digits));
        uri = uri.appendQueryParameter("period", Integer.toString(period));
        // Type 1 maps to case 0 and writes hotp; type 2 maps to case 1 and writes totp.
        switch (EnumOrdinalUtil.toZeroBased(type)) {
            case 0:
                // HOTP
                uri = uri.authority("hotp");
                // The counter is written plus one, so a parsed counter of 5 is saved as 6.
                uri = uri.appendQueryParameter("counter", Long.toString(counter + 1));
                break;
            case 1:
                // TOTP
                uri = uri.authority("totp");
                break;
            default:
        }
        return uri.build().toString();
    }

    static {
        STEAM_CHARS =
                new char[]{
                        '2', '3', '4', '5', '6', '7', '8', '9', 'B', 'C', 'D', 'F', 'G', 'H', 'J', 'K', 'M', 'N', 'P', 'Q', 'R', 'T', 'V', 'W', 'X', 'Y'
                };
    }
}
