/*
 * Handles Firebase Cloud Messaging events. A refreshed token triggers registration with the
 * backend again, and each data message becomes a local notification when the user is logged in.
 * Title and body come from the message's data map, with fallbacks when either is missing. Every
 * notification joins the same group alongside a summary so they stack together. On Android O and
 * later the channel is created before each notify, and creating a channel with an existing id does
 * not add a second one.
 */
package com.galvirex.wodconnect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.random.Random
import timber.log.Timber

class WODFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Fixed id for the group summary, so each new summary replaces the previous one instead of
     * adding another.
     */
    private val SUMMARY_ID = -1
    private val CHANNEL_ID = "wod_channel"

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Timber.d("onNewToken: Refreshed the token")

        Notifications.registerNotifications(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Messages that arrive while logged out are dropped without showing anything.
        if (Store.isLoggedIn(baseContext)) {
            val data = message.data
            // A missing title falls back to the app name, and a missing body falls back to a
            // generic text.
            var title = data["title"]
            if (title == null) {
                title = getString(R.string.app_name)
            }
            var body = data["body"]
            if (body == null) {
                body = "You have a new notification"
            }

            createSummaryNotification()
            sendNotification(title, body)
        }
    }

    /**
     * Builds the summary for the wodconnect group. It only appears once passed to notify, as
     * sendNotification does.
     */
    private fun createSummaryNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("WODConnect")
            .setSmallIcon(R.drawable.ic_action_icon_notifications_selected)
            .setGroup("wodconnect")
            .setGroupSummary(true)
            .build()
    }

    private fun sendNotification(title: String, body: String) {
        val intent = ActivityMain.createNotificationIntent(baseContext)

        // Random ids keep notifications from replacing each other, and as request codes give each
        // its own one-shot intent. Two messages that draw the same id still overwrite one another.
        val notificationId = Random.nextInt(0, 100000)
        // FLAG_ONE_SHOT lets this intent be used a single time, so tapping the notification opens
        // the activity once.
        val pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_action_icon_notifications_selected)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setGroup("wodconnect")
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26 on. Creating this one before notify makes the builder's
        // CHANNEL_ID valid on those versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name) + " notifications",
                NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(notificationId, notificationBuilder.build())

        with(NotificationManagerCompat.from(this)) {
            notify(notificationId, notificationBuilder.build())
            // Posting the summary after the child keeps the group shown as one stacked entry.
            notify(SUMMARY_ID, createSummaryNotification())
        }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Timber.d("onDeletedMessages")
    }
}
