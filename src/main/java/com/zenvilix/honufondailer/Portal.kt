package com.zenvilix.honufondailer

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

/**
 * The vendor portal: its address (setting api_base) and the login token, both in prefs "zenvilix".
 * Every request goes to api_base + endpoint name.
 */
object Portal {
    private const val DEFAULT_BASE = "https://api.vendor-portal.example/"

    private fun prefs(context: Context) = context.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)

    fun url(context: Context, endpoint: String): URL =
        URL(prefs(context).getString("api_base", DEFAULT_BASE) + endpoint)

    /** Sends [method] to [endpoint] with the bearer token and returns the body of a 2xx reply.
     *  Null when nobody is logged in (no request is made) or the request fails. Blocking. */
    fun call(context: Context, method: String, endpoint: String): String? {
        val token = prefs(context).getString("token", null)
        if (token.isNullOrBlank()) return null
        return try {
            val conn = url(context, endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            try {
                if (conn.responseCode in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else null
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            CrashReporter.log("PORTAL", "$endpoint failed: ${e.message}")
            null
        }
    }
}
