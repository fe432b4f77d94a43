package com.zenvilix.honufondailer

import android.content.Context

/** Named text snapshots (e.g. the whitelist JSON) that survive a restart. */
object SnapshotStore {
    private fun prefs(context: Context) = context.getSharedPreferences("snapshots", Context.MODE_PRIVATE)

    fun save(context: Context, name: String, text: String) = prefs(context).edit().putString(name, text).apply()

    fun load(context: Context, name: String): String? = prefs(context).getString(name, null)

    fun clear(context: Context, name: String) = prefs(context).edit().remove(name).apply()
}
