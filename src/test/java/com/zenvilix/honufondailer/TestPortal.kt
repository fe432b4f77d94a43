package com.zenvilix.honufondailer

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.widget.ListView
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

const val MUM = """[{"name": "Mum", "number": "+15550100"}]"""

/** The enabled state of the Messages launcher alias. */
fun messagesIcon(context: Context) = context.packageManager.getComponentEnabledSetting(
    ComponentName(context, "com.zenvilix.honufondailer.MessagesLauncher"))

/** Points the app's api_base at [server] and stores a login token, once the app start's sync is over. */
fun logIn(context: Context, server: MockWebServer) {
    Thread.getAllStackTraces().keys.filter { it.name == "ListSync" }.forEach { it.join() }
    context.getSharedPreferences("zenvilix", Context.MODE_PRIVATE).edit()
        .putString("api_base", server.url("/").toString()).putString("token", "t0k").commit()
}

/** The next request to [endpoint], passing over the live sync's GET whitelist. */
fun MockWebServer.next(endpoint: String): RecordedRequest =
    generateSequence { takeRequest(5, TimeUnit.SECONDS) }.first { it.path == "/$endpoint" }

/** Runs the main looper until [done] holds, for at most five seconds. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue(done())
}

fun rows(activity: MainActivity): List<String> =
    activity.findViewById<ListView>(android.R.id.list)!!.adapter.let { a -> List(a.count) { a.getItem(it).toString() } }
