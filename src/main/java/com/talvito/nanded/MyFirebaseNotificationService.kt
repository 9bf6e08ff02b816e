/*
 * Turns Firebase Cloud Messaging pushes into system notifications that open SplashActivity when
 * tapped. A received message's "data" entry is read as a JSON string and parsed for its "title"
 * and "message". Those values go to showNotification, which posts them under a random id. New
 * registration tokens are passed to TokenHandler.
 */
package com.talvito.nanded

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import `in`.ordor.ads24.R
import org.json.JSONObject
import token.TokenHandler
import java.util.Random

class MyFirebaseNotificationService : FirebaseMessagingService() {
    /**
     * Malformed JSON or a missing "title" or "message" throws inside the try, so the error is
     * printed and no notification is posted.
     */
    private fun showNotificationFromJson(jsonObject: String) {
        try {
            val notification = JSONObject(jsonObject)
            // Used both as the PendingIntent request code and the notification id
            val notificationId = Random().nextInt(1000)
            val intent = Intent(this, SplashActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // With ids limited to 0..999, two messages that draw the same number share this
            // PendingIntent and notification slot, and the later one replaces the earlier.
            val pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val title = notification.getString("title")
            val body = notification.getString("message")
            showNotification(pendingIntent, title, body, notificationId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showNotification(intent: PendingIntent?, title: String, body: String, notificationId: Int) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, "Sabzi Day").setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(body).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(intent)
        // Notification channels exist only from API 26 on. The channel is created on the first
        // notification, and its id must match the id given to the builder above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var notificationChannel = notificationManager.getNotificationChannel("Sabzi Day")
            if (notificationChannel == null) {
                notificationChannel = NotificationChannel("Sabzi Day", "Notification Channel", NotificationManager.IMPORTANCE_HIGH)
                notificationChannel.enableLights(true)
                notificationChannel.enableVibration(true)
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // If the message has no "data" key, toString() yields the text "null", which JSONObject
        // rejects, and the catch above handles it.
        showNotificationFromJson(remoteMessage.data["data"].toString())
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        // Hands the refreshed token, with this service as context, to TokenHandler.
        TokenHandler.onTokenRefreshed(this, newToken)
    }
}
