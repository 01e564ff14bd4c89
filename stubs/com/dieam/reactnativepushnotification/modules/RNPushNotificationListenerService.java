/*
 * Stand-in for react-native-push-notification's RNPushNotificationListenerService: only what this
 * app uses. The app's push service (FcmService) extends it and overrides onMessageReceived and
 * onNewToken; what it inherits comes from the real FirebaseMessagingService.
 */
package com.dieam.reactnativepushnotification.modules;

import com.google.firebase.messaging.FirebaseMessagingService;

public class RNPushNotificationListenerService extends FirebaseMessagingService {
}
