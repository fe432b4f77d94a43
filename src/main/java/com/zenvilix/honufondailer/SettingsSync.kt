package com.zenvilix.honufondailer

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import kotlin.concurrent.thread

/** Applies the portal's settings (POST heartbeat) to AppMode. */
object SettingsSync {
    /** Off the main thread; [onDone] runs only when the settings were fetched and stored. */
    fun refresh(context: Context, onDone: () -> Unit) {
        thread {
            val body = Portal.call(context, "POST", "heartbeat") ?: return@thread
            val settings = try { JSONObject(body) } catch (e: JSONException) { return@thread }
            AppMode.setFull(context, settings.optBoolean("full_mode", AppMode.isFull(context)))
            AppMode.setSmsEnabled(context, settings.optBoolean("sms_enabled", AppMode.isSmsEnabled(context)))
            onDone()
        }
    }
}
