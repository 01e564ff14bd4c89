package com.minelix

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import channels.ChannelIdProvider
import com.teltatec.pingidsdkv2.NotificationObject
import shared.DrawableResources
import shared.StringResources
import java.util.Date

/**
 * This class provide methods to send notifications to the notification service.
 */
class NotificationsManager(private val context: Context) {
    init {
        // Runs for every instance. Creating a channel with an existing id only updates its name
        // and description; Android ignores importance changes once the channel exists.
        createNotificationChannel(context)
    }

    /**
     * Plain fields shared across the whole process. They change only through these setters and are
     * lost when the process ends.
     */
    companion object store{
        private var initialBundle: Bundle? = null
        private var notificationBundle: Bundle? = null
        private var notificationObject: NotificationObject? = null

        public fun getInitialBundle(): Bundle? {
            return initialBundle
        }
        public fun getNotificationObject(): NotificationObject? {
            return this.notificationObject
        }
        public fun getNotificationBundle(): Bundle? {
            return notificationBundle
        }
        public fun setInitialBundle(bundle:Bundle?)
        {
            initialBundle = bundle
        }
        public fun setNotificationObject(value: NotificationObject?)
        {
            notificationObject = value
        }
        public fun setNotificationBundle(bundle:Bundle?)
        {
            notificationBundle = bundle
        }
    }
    /**
     * This method creates a new notification channel to allow the
     * notification service to create any notifications into the device
     * @param context The activity context
     */
    private fun createNotificationChannel(context: Context) {
        Log.d("pushNotifications","NotificationsManager createNotificationChannel")
        val name = context.getString(StringResources.notification_channel_name)
        val descriptionText = context.getString(StringResources.notification_channel_description)
        // The cast requires applicationContext to be an Application.
        val application: Application = context.applicationContext as Application
        val channelId = ChannelIdProvider(application).getChannelId()
        // High importance lets notifications on this channel appear as heads-up.
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(channelId, name, importance)
        channel.description = descriptionText
        val notificationManager = context.getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(channel)
        Log.d("pushNotifications","NotificationsManager createNotificationChannel  notificationManager.createNotificationChannel(channel)")
    }

    /**
     * This method permits, that the notification will open the application
     * on top of any other activity
     * @param notificationData: The intent with the notification data that was
     * received
     * @return A [PendingIntent] that represent a delay run of one operation
     */
    private fun createOnTapPendingIntent(notificationData: Intent): PendingIntent {
        // Null if the extra is missing. The null is then stored under the same key below.
        val notificationObject = notificationData.getParcelableExtra<NotificationObject>(
            "PingOneNotification"
        )
        Log.d("pushNotifications","NotificationsManager createOnTapPendingIntent")
        val intent = Intent(context, MainActivity::class.java)
        // NEW_TASK is needed because context may not be an Activity. With SINGLE_TOP, an existing
        // MainActivity on top receives the intent via onNewIntent, so its onCreate check for
        // "fromNotification" does not run.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("fromNotification", true)
        val notificationBundle = Bundle()
        notificationBundle.putParcelable("PingOneNotification", notificationObject)
        if (notificationData.hasExtra("title")) {
            notificationBundle.putString("title", notificationData.getStringExtra("title"))
        }
        if (notificationData.hasExtra("body")) {
            notificationBundle.putString("body", notificationData.getStringExtra("body"))
        }
        if (notificationData.hasExtra("duration")) {
            notificationBundle.putString("duration", notificationData.getStringExtra("duration"))
        }
        intent.putExtras(notificationBundle)
        // The request code is the low 28 bits of the current time, which keeps it non-negative.
        // Distinct codes stop FLAG_UPDATE_CURRENT from overwriting an earlier notification's
        // extras; two taps built in the same millisecond share one PendingIntent.
        return PendingIntent.getActivity(
            context, (System.currentTimeMillis() and 0xfffffff).toInt(),
            intent, PendingIntent.FLAG_UPDATE_CURRENT or  PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * This method send the notification to the notification manager service
     * to show it to the user
     * @param notificationBuilder a NotificationCompat.Builder instance
     */
    private fun sendNotification(notificationBuilder: NotificationCompat.Builder) {
        Log.d("pushNotifications","NotificationsManager sendNotification")
        val notification = notificationBuilder.build()
        val notificationManager = NotificationManagerCompat
            .from(context)
        // Without the grant, the notification is dropped and only logged, not queued.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                // The id is the low 32 bits of the time, which may be negative. A separate id per
                // millisecond keeps notifications separate; the same millisecond replaces the
                // earlier one.
                notificationManager.notify(Date().time.toInt(), notification)
            } catch (ex: java.lang.Exception) {
                Log.e("pushNotifications", "Exception when sending notification", ex)
            }
        }
        else
        {
            Log.d("pushNotifications","NotificationsManager sendNotification !PERMISSION_GRANTED")
        }
    }

    /**
     * Permits to send directly a notification without extra information,
     * apart of the one stored in the intent. The notification is coloured
     * with a fixed accent colour.
     * @param notificationIntent The intent received with the notification data
     * @param openAppOnTap When true, tapping the notification opens
     * the application.
     */
    fun buildAndSendPlainNotification(notificationIntent: Intent, openAppOnTap: Boolean) {
        Log.d("pushNotifications","NotificationsManager buildAndSendPlainNotification")
        val application = context.applicationContext as Application
        val builder = NotificationCompat.Builder(
            context,
            ChannelIdProvider(application).getChannelId()
        )
        // PRIORITY_MAX only matters before API 26; after that the channel importance decides.
        builder.setPriority(Notification.PRIORITY_MAX)
        builder.setColor(Color.parseColor("#7f2b7b"))
        builder.setSmallIcon(DrawableResources.notification_icon)
        // Public visibility shows the full title and body on the lock screen.
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        if (notificationIntent.hasExtra("title")) {
            val title = notificationIntent.getStringExtra("title")
            builder.setContentTitle(title)
        }
        if (notificationIntent.hasExtra("body")) {
            val body = notificationIntent.getStringExtra("body")
            builder.setContentText(body)
        }
        // Without a content intent, tapping the notification opens nothing.
        if(openAppOnTap) {
            Log.d("pushNotifications","NotificationsManager buildAndSendPlainNotification openApplicationOnTap" + openAppOnTap)
            builder.setContentIntent(createOnTapPendingIntent(notificationIntent))
        }
        builder.setAutoCancel(true)
        sendNotification(builder)
    }
}
