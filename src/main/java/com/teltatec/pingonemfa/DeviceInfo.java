/*
 * Static helpers that gather device and app facts as short strings for requests and logs. They
 * cover app version, device identifier, data-saver state and the camera, location and notification
 * permissions, plus a SHA-256 digest and a mapping from a two-digit code prefix to a service
 * Region. getAppVersion and regionForCode fall back to "NA" or NORTH_AMERICA, and the status
 * helpers fall back to fixed words such as "unknown".
 */
package com.teltatec.pingonemfa;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public abstract class DeviceInfo {

    /**
     * Any failure, including a null versionName, leaves "NA". Parentheses become spaces because
     * the version is spliced into the logback pattern in LogConfigurator, where parentheses group.
     * Example: "1.2(3)" becomes "1.2 3 ".
     */
    public static String getAppVersion(Context context) {
        String appVersion = "NA";
        try {
            PackageManager pckManager = context.getPackageManager();
            PackageInfo packageInfo = pckManager.getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
            appVersion = appVersion.replace("(", " ");
            appVersion = appVersion.replace(")", " ");
        } catch (Throwable ignore) {
        }
        return appVersion;
    }

    /**
     * Prefers the AndroidOpenSSL provider and falls back to the default provider when that one is
     * absent. A missing algorithm is still thrown.
     */
    public static byte[] sha256(byte[] base) throws NoSuchAlgorithmException {
        try {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256", "AndroidOpenSSL");
            } catch (NoSuchProviderException e) {
                digest = MessageDigest.getInstance("SHA-256");
            }
            return digest.digest(base);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        }
    }

    /**
     * The identifier is cached in DataManager.mdHash and stored in preferences. Lookup goes from
     * the field to the stored preference, and only when both are empty to the system ANDROID_ID.
     * That ANDROID_ID is then cached and saved, so later calls return the same value.
     */
    public static String getDeviceId(Context context) {
        final LazyHolder configProvider = DataManager.instance;
        final DataManager dataManager = (DataManager) configProvider.getOrCreate(context);
        final String settingsPref = "android_id";
        if (dataManager.mdHash == null) {
            dataManager.mdHash = dataManager.readPref(dataManager.context, dataManager.mobileDeviceFpKey);
        }
        String deviceId = dataManager.mdHash;
        if (deviceId == null) {

            deviceId = Settings.Secure.getString(context.getContentResolver(), settingsPref);

            final DataManager innerDataManager = (DataManager) configProvider.getOrCreate(context);
            innerDataManager.mdHash = deviceId;
            SecureStorageUtils.saveSecureValue(innerDataManager.context, innerDataManager.mobileDeviceFpKey, deviceId);
        }
        return deviceId;
    }

    public static String getDataSaverStatus(Context context) {
        String response;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a metered active network is queried. An unmetered network, or a missing
        // ConnectivityManager, reports "unknown".
        if (connectivityManager != null && connectivityManager.isActiveNetworkMetered()) {
            int status = connectivityManager.getRestrictBackgroundStatus();
            switch (status) {
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                    response = "available";
                    break;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                    response = "whitelisted";
                    break;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                    response = "restricted";
                    break;
                default:
                    response = "unknown";
            }
        } else {
            response = "unknown";
        }
        return response;
    }

    public static String getCameraPermission(Context context) {
        boolean isPermitted = ContextCompat.checkSelfPermission(context
                , Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        return isPermitted ? "authorized" : "denied";
    }

    public static String getLocationPermission(Context context) {
        // The result is "denied" only when neither fine nor coarse location is granted. Either one
        // alone gives "authorized".
        boolean isDenied =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED;
        return isDenied ? "denied" : "authorized";
    }

    public static String getNotificationStatus(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled() ? "enabled" : "disabled";
    }

    /**
     * Reads the first two characters as a decimal number. Example: "02…" gives 2 and EUROPE, "03"
     * gives AUSTRALIA, "04" gives CANADA. "10" gives NORTH_AMERICA, and so does a prefix like "1f"
     * that fails to parse. Null, empty or one-character input also gives NORTH_AMERICA.
     */
    public static Region regionForCode(String hexCode) {
        if (hexCode == null || hexCode.isEmpty() || hexCode.length() < 2) {
            return Region.NORTH_AMERICA;
        }
        int code;
        try {
            final String value = hexCode.substring(0, 2);
            code = Integer.parseInt(value);
        } catch (NumberFormatException numberFormatException) {
            return Region.NORTH_AMERICA;
        }
        switch (code) {
            case 2:
                // EU
                return Region.EUROPE;
            case 3:
                // AUS
                return Region.AUSTRALIA;
            case 4:
                //  CANADA
                return Region.CANADA;
            default:
                // NA
                return Region.NORTH_AMERICA;
        }
    }
}
