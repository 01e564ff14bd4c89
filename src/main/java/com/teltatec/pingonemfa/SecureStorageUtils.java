/*
 * Static entry point that saves a value under a key through the shared PreferencesManager's
 * storeEncrypted.
 */
package com.teltatec.pingonemfa;

import android.content.Context;

public abstract class SecureStorageUtils {

    public static void saveSecureValue(final Context context, final String key, final String value) {
        PreferencesManager.getInstance().storeEncrypted(context, key, value);
    }
}
