package com.teltatec.pingonemfa;

/**
 * id has no setter, so only the notification provider and push token can be assigned after
 * creation.
 */
public final class InstalledApplicationModel {
    /**
     * Application id.
     */
    private String id;

    /**
     * Application push provider
     */
    private String notificationProvider;

    /**
     * Push token
     */
    private String pushToken;

    /**
     * Gets application id.
     *
     * @return the application id.
     */
    public final String getId(){
        return id;
    }

    /**
     * Gets Notification provider.
     *
     * @return the notification provider.
     */
    public final String getNotificationProvider() {
        return notificationProvider;
    }

    /**
     * Gets push token.
     *
     * @return the push token.
     */
    public final String getPushToken() {
        return pushToken;
    }

    public final void setNotificationProvider(final String notificationProvider){
        this.notificationProvider = notificationProvider;
    }

    public final void setPushToken(final String pushToken){
        this.pushToken = pushToken;
    }
}
