package com.zenvilix.honufondailer

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread

/**
 * Crash and diagnostics reporter for the dialer.
 *
 * On an uncaught exception: appends a timestamped report (stack trace +
 * device/app info + breadcrumbs) to zenvilix_dialer_crash.txt, then hands off
 * to the previous default handler. uploadPending() POSTs the pending report,
 * tagged [DIALER], and clears the file on success.
 *
 * Diagnostic breadcrumbs are kept in an in-memory ring buffer: every log()
 * call records a line, and a crash dumps the buffer into the report.
 */
object CrashReporter {

    private const val CRASH_FILE = "zenvilix_dialer_crash.txt"

    /**
     * The ring keeps at most 200 lines. When full, the oldest line is dropped for each new one.
     */
    private const val MAX_BREADCRUMBS = 200
    private val breadcrumbs = ArrayDeque<String>()
    /**
     * Locale.US keeps the timestamp digits and format fixed whatever the device locale is.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    // Cap report size so a crash loop can't fill storage.
    private const val MAX_BYTES = 200_000L

    private fun crashFile(context: Context): File = File(context.filesDir, CRASH_FILE)

    /**
     * Installs the uncaught-exception handler. Call once from Application.onCreate.
     */
    fun install(context: Context) {
        // The earlier handler is captured before replacing it, so the crash is still passed on
        // after the report is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
                val versionName = try {
                    @Suppress("DEPRECATION")
                    val pi = context.packageManager.getPackageInfo(context.packageName, 0)
                    "${pi.versionName} (${pi.longVersionCode})"
                } catch (_: Throwable) { "unknown" }

                val report = buildString {
                    appendLine()
                    appendLine("===== CRASH ${fmt.format(Date())} =====")
                    appendLine("thread : ${thread.name}")
                    appendLine("app    : $versionName")
                    appendLine("device : ${Build.MANUFACTURER} ${Build.MODEL}, " +
                               "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                    append(trace)
                    append(breadcrumbText())
                }

                // The size check runs before appending, so the file can pass MAX_BYTES by one
                // report. For example, 199,000 bytes plus a 5,000-byte report gives 204,000, and
                // the next crash then empties it first.
                val file = crashFile(context)
                // Cheap size guard: if the file is already oversized, start fresh.
                if (file.exists() && file.length() > MAX_BYTES) file.writeText("")
                file.appendText(report)
            } catch (_: Throwable) {
                // Never let the crash handler itself blow up -- just fall through
                // to delegate to the default handler so the OS still kills us.
            }
            // This runs even if writing the report failed.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** True if there's an unsent crash/diagnostics report waiting. */
    fun hasPending(context: Context): Boolean {
        // A missing or emptied file has length 0, so it counts as nothing pending.
        return try { crashFile(context).length() > 0 } catch (_: Throwable) { false }
    }

    /** The pending report text, or empty if none. */
    fun readPending(context: Context): String {
        return try { crashFile(context).readText() } catch (_: Throwable) { "" }
    }

    /*
     * Diagnostics. log() appends to an in-memory ring and Logcat; it never
     * touches disk or network on its own. Crashes dump the ring.
     */
    fun log(tag: String, msg: String) {
        synchronized(breadcrumbs) {
            // Removing before adding keeps the size at or below MAX_BREADCRUMBS.
            if (breadcrumbs.size >= MAX_BREADCRUMBS) breadcrumbs.removeFirst()
            breadcrumbs.addLast("${fmt.format(Date())} [$tag] $msg")
        }
        Log.d("ZenviLix", "[$tag] $msg")
    }

    /** Runs [block] and logs a "SLOW" breadcrumb if it took at least [warnAboveMs]. */
    inline fun <T> timed(tag: String, warnAboveMs: Long = 500L, block: () -> T): T {
        // Because finally is used, a slow block that throws is still logged. A run of exactly
        // warnAboveMs counts as slow.
        val start = System.currentTimeMillis()
        try {
            return block()
        } finally {
            val elapsed = System.currentTimeMillis() - start
            if (elapsed >= warnAboveMs) log(tag, "SLOW ${elapsed}ms")
        }
    }

    fun breadcrumbText(): String {
        synchronized(breadcrumbs) {
            if (breadcrumbs.isEmpty()) return ""
            return "\n----- BREADCRUMBS -----\n" + breadcrumbs.joinToString("\n") + "\n"
        }
    }

    /**
     * If there's anything to send -- a stored crash report and/or diagnostic
     * breadcrumbs -- POST it to log_upload tagged [DIALER], then clear the
     * file on success. Background thread, silent on failure.
     */
    fun uploadPending(context: Context) {
        // Breadcrumbs alone are enough to trigger an upload. Only the file is cleared afterwards;
        // the in-memory ring is left as it is.
        val report = readPending(context) + breadcrumbText()
        if (report.isBlank()) return

        val token = context.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
            .getString("token", null)
        // This returns before any thread starts, so the file waits for a later call.
        if (token.isNullOrBlank()) return  // not logged in -> keep the file, try later

        thread { sendReport(context, token, report) }
    }

    private fun sendReport(context: Context, token: String, report: String) {
        try {
            val url = Portal.url(context, "log_upload")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "text/plain")
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            // The [DIALER] line goes first, and the body is sent as UTF-8 to match the text/plain
            // type.
            conn.outputStream.use { it.write(("[DIALER]\n$report").toByteArray(Charsets.UTF_8)) }
            val http = conn.responseCode
            conn.disconnect()

            if (http in 200..299) {
                // Server stored it -- clear the pending file.
                crashFile(context).writeText("")
                Log.d("ZenviLix", "Crash report uploaded")
            }
        } catch (e: Exception) {
            // File stays for the next attempt.
            Log.d("ZenviLix", "Crash upload failed: ${e.message}")
        }
    }
}
