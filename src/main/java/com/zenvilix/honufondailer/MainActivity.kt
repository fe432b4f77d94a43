package com.zenvilix.honufondailer

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import org.json.JSONArray
import kotlin.concurrent.thread

/** Shows the whitelist, one row per entry: name and number. */
class MainActivity : Activity() {

    companion object {
        /** Rows of the whitelist in memory; null until loaded or after invalidation. */
        @Volatile private var whitelistCache: List<String>? = null

        fun invalidateWhitelistCache() {
            whitelistCache = null
        }
    }

    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        setContentView(ListView(this).also { it.id = android.R.id.list; it.adapter = adapter })
        CrashReporter.uploadPending(this)
    }

    override fun onResume() {
        super.onResume()
        val rows = loadWhitelist()
        if (rows != null) show(rows)
        else thread { if (ListSync.sync(this)) runOnUiThread { loadWhitelist()?.let(::show) } }
    }

    /** The cache, else the stored snapshot (which then fills the cache). */
    private fun loadWhitelist(): List<String>? = whitelistCache
        ?: SnapshotStore.load(this, "whitelist")?.let { json ->
            val list = JSONArray(json)
            List(list.length()) { list.getJSONObject(it).let { e -> "${e.optString("name")}  ${e.optString("number")}" } }
        }?.also { whitelistCache = it }

    private fun show(rows: List<String>) {
        adapter.clear()
        adapter.addAll(rows)
    }
}
