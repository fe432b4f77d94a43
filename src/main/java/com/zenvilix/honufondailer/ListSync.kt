package com.zenvilix.honufondailer

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONException
import kotlin.concurrent.thread

/** Keeps snapshot "whitelist" in step with the portal's GET whitelist. */
object ListSync {
    private const val PERIOD_MS = 60_000L

    /** Fetches the whitelist and stores it; false (snapshot untouched) with no login or on any failure. */
    fun sync(context: Context): Boolean {
        val body = Portal.call(context, "GET", "whitelist") ?: return false
        try { JSONArray(body) } catch (e: JSONException) { return false }
        SnapshotStore.save(context, "whitelist", body)
        MainActivity.invalidateWhitelistCache()
        return true
    }

    /** Live sync: a sync off the main thread now, and again every minute while the process lives. */
    fun start(context: Context) {
        val app = context.applicationContext
        thread(name = "ListSync") { sync(app) }
        Handler(Looper.getMainLooper()).postDelayed({ start(app) }, PERIOD_MS)
    }
}
