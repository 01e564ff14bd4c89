/*
 * Turns an encoded secret and a period into the TimeWindow whose code is valid now. It wraps both
 * in an otpauth TOTP URI so that OtpUri validates them and generates the codes. It then chains the
 * current window to the next one and returns whichever covers a fresh clock reading.
 */
package com.teltatec.pingonemfa;

import android.net.Uri;

/**
 * TOTP Auth URL {@link TimeWindow} generator
 */
public abstract class TotpGenerator {

    /**
     * Create Auth URL model.
     * @param secretKey - encoded key
     * @param period - window time frame
     * @throws OtpUriException failed creating URL
     */
    public static TimeWindow createCurrentWindow(final String secretKey, final String period) throws OtpUriException {
        // A null, empty or whitespace-only key is refused before any URI is built.
        if (StringChecks.isBlank(secretKey)) {
            throw new OtpUriException();
        }
        final Uri.Builder builder = new Uri.Builder();
        // The path only fills the account label that OtpUri requires; a non-numeric period or an
        // undecodable secret makes OtpUri throw OtpUriException.
        builder.scheme("otpauth")
                .authority("totp")
                .path("/foo")
                .appendQueryParameter("secret", secretKey)
                .appendQueryParameter("period", period);
        final Uri uri = builder.build();
        final OtpUri otpUri = new OtpUri(uri);

        final long currentTime = System.currentTimeMillis();
        TimeWindow timeWindow = null;
        switch (EnumOrdinalUtil.toZeroBased(otpUri.type)) {
            case 0:
                // HOTP
                final String code = otpUri.generateCode(otpUri.counter++);
                final long endTime = currentTime + otpUri.period * 1000;
                timeWindow = new TimeWindow(code, currentTime, endTime);
                break;
            case 1:
                // TOTP
                final long currentCounter = (currentTime / 1000 / (long) otpUri.period);
                final String currentCode = otpUri.generateCode(currentCounter);

                final long currentStartTime = ((long) otpUri.period) * (currentCounter) * 1000;
                final long currentEndTime = ((long) otpUri.period) * (currentCounter + 1) * 1000;
                final String nextCode = otpUri.generateCode(currentCounter + 1);
                final long nextStartTime = (long) otpUri.period * (currentCounter + 1) * 1000;
                final long nextEndTime = (long) otpUri.period * (currentCounter + 2) * 1000;

                timeWindow = new TimeWindow(currentCode, currentStartTime, currentEndTime);
                final TimeWindow nextWindow = new TimeWindow(nextCode, nextStartTime, nextEndTime);
                timeWindow.nextWindow = nextWindow;
                break;
            default:
        }
        // This second clock read can fall past the first window's end, in which case the chained
        // next window answers.
        return timeWindow.windowFor(System.currentTimeMillis());
    }
}
