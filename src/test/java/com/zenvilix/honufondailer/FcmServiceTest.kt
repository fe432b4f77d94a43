package com.zenvilix.honufondailer

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FcmServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val service = Robolectric.setupService(FcmService::class.java)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @After
    fun tearDown() = server.shutdown()

    private fun push(vararg fields: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { fields.forEach { putString(it.first, it.second) } }))

    @Test
    fun newTokenIsRegisteredOnlyWhenLoggedIn() {
        service.onNewToken("fcm-1")
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

        logIn(app, server)
        service.onNewToken("fcm 2")
        val request = server.next("register_fcm_token")
        assertEquals("POST", request.method)
        assertEquals("Bearer t0k", request.getHeader("Authorization"))
        assertEquals("fcm_token=fcm+2&app=com.zenvilix.honufondailer", request.body.readUtf8())
    }

    @Test
    fun heartbeatPushAppliesSettingsAndDropsTheWhitelist() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path == "/heartbeat") """{"full_mode": true, "sms_enabled": true}""" else MUM)
        }
        logIn(app, server)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        SnapshotStore.save(app, "whitelist", "[]")
        val before = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(emptyList<String>(), rows(before))

        push("action" to "heartbeat_now", "title" to "T", "body" to "B")

        idleUntil { SnapshotStore.load(app, "whitelist") == null }
        assertTrue(AppMode.isFull(app) && AppMode.isSmsEnabled(app))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, messagesIcon(app))
        assertEquals(0, notifications.size)

        val after = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { rows(after).isNotEmpty() }
        assertEquals(listOf("Mum  +15550100"), rows(after))
    }

    @Test
    fun pushWithBodyPostsNotificationThatOpensMainActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("title" to "Hello", "body" to "World")
        Thread.sleep(5)  // a notification's id is the clock time in ms
        push("gcm.n.e" to "1", "gcm.n.title" to "Shown", "gcm.n.body" to "Payload", "title" to "Data", "body" to "Data body")

        val shown = notifications.associateBy { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(setOf("Hello", "Shown"), shown.keys)
        val first = shown.getValue("Hello")
        assertEquals("World", first.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("honufondialer_alerts_channel", first.channelId)
        assertEquals(ComponentName(app, MainActivity::class.java),
            shadowOf(first.contentIntent).savedIntent.component)
        assertEquals("Payload", shown.getValue("Shown").extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun nothingIsPostedWithoutBodyOrPermission() {
        push("body" to "No grant")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("title" to "No body")
        assertEquals(0, notifications.size)
    }
}
