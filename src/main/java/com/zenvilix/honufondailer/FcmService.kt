/*
 * Receives Firebase Cloud Messaging pushes and keeps the server told of this device's push token.
 * Registration lives in the companion so it can run without a service instance, and onNewToken
 * uses the same path. Either way it posts on a background thread, and it stops early when no
 * bearer token is stored under "token" in the "zenvilix" prefs. An incoming message either
 * triggers a settings resync (action "heartbeat_now") or becomes a notification.
 */
package com.zenvilix.honufondailer

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URLEncoder

class FcmService : FirebaseMessagingService() {

    private val TAG = "ZenviLixDialer"
    private val CHANNEL_ID = "honufondialer_alerts_channel"

    companion object {
        /**
         * Fetches the current FCM token and registers it with the server.
         */
        fun registerCurrentToken(context: Context) {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                registerToken(context, token)
            }
        }

        /**
         * When not logged in, the FCM token is dropped rather than stored, so registration has to
         * be started again later, for example through registerCurrentToken.
         */
        fun registerToken(context: Context, fcmToken: String) {
            val prefs = context.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
            val bearer = prefs.getString("token", null)
            if (bearer.isNullOrEmpty()) return  // not logged in yet

            // The blocking HTTP call runs on its own thread because callers such as the token
            // success listener may be on the main thread.
            Thread { sendToken(context, fcmToken, bearer) }.start()
        }

        private fun sendToken(context: Context, fcmToken: String, bearer: String) {
            try {
                val url = Portal.url(context, "register_fcm_token")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $bearer")
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.doOutput = true
                conn.connectTimeout = 8000
                conn.readTimeout = 8000

                // Both values are URL-encoded so that characters like '&' or '=' in the token
                // cannot break the form fields.
                val body = "fcm_token=${URLEncoder.encode(fcmToken, "UTF-8")}" +
                        "&app=${URLEncoder.encode("com.zenvilix.honufondailer", "UTF-8")}"
                conn.outputStream.use { it.write(body.toByteArray()) }

                // Reading responseCode completes the request, but the status is only logged, so a
                // non-2xx reply is not retried here.
                val http = conn.responseCode
                conn.disconnect()
                Log.d("ZenviLixDialer", "FCM token registration: http=$http")
            } catch (e: IOException) {
                Log.e("ZenviLixDialer", "FCM token registration failed: ${e.message}")
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "FCM token refreshed")
        registerToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Data push asking for an immediate resync: refresh settings, then drop
        // the stored 'whitelist' snapshot and the in-memory whitelist cache so
        // the list is reloaded.
        if (message.data["action"] == "heartbeat_now") {
            Log.d(TAG, "FCM requested immediate resync")
            // The snapshot and cache are cleared inside the callback handed to refresh, not
            // straight after the call, so they follow whatever completion SettingsSync signals.
            SettingsSync.refresh(applicationContext) {
                SnapshotStore.clear(applicationContext, "whitelist")
                MainActivity.invalidateWhitelistCache()
            }
            return
        }

        // Text is taken from the notification payload first, then the data fields, then a fixed
        // title; a message with no body anywhere is ignored.
        val title = message.notification?.title ?: message.data["title"] ?: "ZenviLix Dialer"
        val body  = message.notification?.body  ?: message.data["body"]  ?: return
        showNotification(title, body)
    }

    private fun showNotification(title: String, body: String) {
        // Below Android 13 no runtime permission is needed to post notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Push received but POST_NOTIFICATIONS not granted -- not shown")
                return
            }
        }

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not duplicate it, so doing this on every
        // push is harmless.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "ZenviLix Dialer Alerts", NotificationManager.IMPORTANCE_DEFAULT).also {
                it.description = "Push alerts for the ZenviLix Dialer"
            }
        )

        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent
        // that opens MainActivity.
        val tapIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(tapIntent)
            .setAutoCancel(true)
            .build()

        // The current time in milliseconds, truncated to Int, serves as the id, so successive
        // pushes get different ids and stack instead of replacing one another.
        nm.notify(System.currentTimeMillis().toInt(), notification)
    }
}
