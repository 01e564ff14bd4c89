package com.teltatec.pingonemfa;

import android.content.Context;

/**
 * Device permission states.
 */
public final class DevicePermissions {
    /**
     * Camera permission status.
     */
    @com.google.gson.annotations.SerializedName("camera")
    private final String cameraPermission;

    /**
     * Location permission status.
     */
    @com.google.gson.annotations.SerializedName("location")
    private final String locationPermission;

    /**
     * Notification permission status.
     */
    @com.google.gson.annotations.SerializedName("notification")
    private final String notificationPermission;

    /**
     * Background data status.
     */
    @com.google.gson.annotations.SerializedName("background")
    private final String backgroundDataPermission;

    /**
     * Whether push notifications are allowed.
     */
    @com.google.gson.annotations.SerializedName("allowPushNotification")
    private final boolean allowPushNotification;

    /**
     * Every state is read once here, and the fields are final, so later permission changes need a
     * new instance.
     */
    public DevicePermissions(final Context context) {
        this.cameraPermission = DeviceInfo.getCameraPermission(context);
        this.locationPermission = DeviceInfo.getLocationPermission(context);
        this.notificationPermission = DeviceInfo.getNotificationStatus(context);
        this.backgroundDataPermission = DeviceInfo.getDataSaverStatus(context);
        // This value comes from stored preferences, not from a system query like the four above.
        this.allowPushNotification = PreferencesManager.getInstance().allowNotifications(context);
    }

    /**
     * Gets background data permission status.
     * @return background data permission status.
     */
    public String getBackgroundDataPermission() { return backgroundDataPermission; }

    /**
     * Gets camera permission status.
     * @return camera permission status.
     */
    public String getCameraPermission() {
        return cameraPermission;
    }

    /**
     * Gets location permission status.
     * @return location permission status.
     */
    public String getLocationPermission() {
        return locationPermission;
    }

    /**
     * Gets notification permission status.
     * @return notification permission status.
     */
    public String getNotificationPermission() {
        return notificationPermission;
    }

    /**
     * Gets allow push notification feature.
     * @return allow push notification feature.
     */
    public boolean isAllowPushNotification() {
        return allowPushNotification;
    }
}
