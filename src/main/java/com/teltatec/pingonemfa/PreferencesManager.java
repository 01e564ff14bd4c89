package com.teltatec.pingonemfa;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.teltatec.pingidsdkv2.types.NotificationProvider;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SDK's key-value store in "pingidsdkv2.prefs". String values are kept encrypted with the
 * AES key from the device key store (AES/GCM, a new 12-byte IV per value, stored as Base64 of IV
 * and ciphertext), so every string getter reads what any string setter wrote. Flags and the TOTP
 * window size are plain values, because other classes read them from the file directly.
 */
public final class PreferencesManager {

    private static final String PREFS = "pingidsdkv2.prefs";
    private static final String LEGACY_PREFS = "pingidsdk.prefs";
    private static final Logger log = LoggerFactory.getLogger(PreferencesManager.class);

    private static PreferencesManager instance;

    public static synchronized PreferencesManager getInstance() {
        if (instance == null) {
            instance = new PreferencesManager();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key. A value that cannot be encrypted is logged and not stored.
     */
    public void storeEncrypted(Context context, String key, String value) {
        if (value == null) {
            prefs(context).edit().remove(key).apply();
            return;
        }
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyStoreHelper.getOrCreateAesKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] stored = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            prefs(context).edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            log.error(String.format("flow=[PREFERENCES] message=\"Cannot encrypt value of %s, error=%s\"", key, e));
        }
    }

    /**
     * Null when the key is absent or its value cannot be decrypted.
     */
    public String getDecryptedValue(Context context, String key) {
        String stored = prefs(context).getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            SecretKey secretKey = KeyStoreHelper.getOrCreateAesKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, bytes, 0, 12));
            return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            log.error(String.format("flow=[PREFERENCES] message=\"Cannot decrypt value of %s, error=%s\"", key, e));
            return null;
        }
    }

    public void putBooleanValue(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public void setWindowSize(Context context, int windowSize) {
        prefs(context).edit().putInt("window_size", windowSize).apply();
    }

    /**
     * Marks the TOTP passcode as verified by the server.
     */
    public void enableTotp(Context context) {
        putBooleanValue(context, "totp_state", true);
    }

    /**
     * Push notifications are allowed until allowPushNotifications turns them off.
     */
    public boolean allowNotifications(Context context) {
        return prefs(context).getBoolean("allow_notifications", true);
    }

    /**
     * FCM unless another provider name was stored.
     */
    public NotificationProvider getNotificationProvider(Context context) {
        String name = getDecryptedValue(context, "notification_provider");
        return name == null ? NotificationProvider.FCM : NotificationProvider.valueOf(name);
    }

    /**
     * The data layout version written after the start-up migration steps; 0 before the first run.
     */
    public int getDataVersion(Context context) {
        String version = getDecryptedValue(context, "data_version");
        return version == null ? 0 : Integer.parseInt(version);
    }

    public void clearPrefs(Context context) {
        prefs(context).edit().clear().apply();
    }

    /**
     * Removes the older SDK's preferences file content.
     */
    public void clearLegacyPrefs(Context context) {
        context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Removes the keys kept about log files, whose names contain "log".
     */
    public void clearLoggingKeys(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : prefs(context).getAll().keySet()) {
            if (key.toLowerCase(Locale.US).contains("log")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
