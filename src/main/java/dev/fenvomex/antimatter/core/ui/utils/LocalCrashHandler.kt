package dev.fenvomex.antimatter.core.ui.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import dev.fenvomex.antimatter.BuildConfig
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Records uncaught exceptions to files in the app's storage (files/crash_logs, shared through the
 * FileProvider of @xml/file_paths), then hands each one on to the handler that was there before.
 */
object LocalCrashHandler {
    private const val DIR = "crash_logs"
    private const val SUMMARY_LINES = 6

    fun install(context: Context) {
        val appContext = context.applicationContext ?: context
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                record(appContext, thread, throwable)
            } catch (_: Throwable) {
                // Recording must never hide the crash itself.
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Writes one crash log and returns its file. */
    fun record(context: Context, thread: Thread, throwable: Throwable): File {
        val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
        val now = System.currentTimeMillis()
        val file = File(dir(context), "crash_$now.txt")
        file.writeText(
            "App: ${BuildConfig.APPLICATION_ID} ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n" +
                "Time: ${java.time.Instant.ofEpochMilli(now)}\nThread: ${thread.name}\n\n$trace"
        )
        return file
    }

    fun hasUnsentLogs(context: Context): Boolean = logs(context).isNotEmpty()

    /** The exception and first frames of the newest log; "" when there is none. */
    fun getLatestCrashSummary(context: Context): String {
        val latest = logs(context).firstOrNull() ?: return ""
        val lines = latest.readLines()
        val traceStart = lines.indexOfFirst { it.isBlank() } + 1
        return lines.drop(traceStart).filter { it.isNotBlank() }.take(SUMMARY_LINES).joinToString("\n") { it.trim() }
    }

    /** Opens the share sheet with the newest log; false when there is none. The log is kept. */
    fun shareLatestCrashLog(context: Context): Boolean {
        val latest = logs(context).firstOrNull() ?: return false
        val uri = FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.fileprovider", latest)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Crash log ${latest.name}")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, "Share crash log").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    fun clearCrashLogs(context: Context) {
        logs(context).forEach { it.delete() }
    }

    private fun dir(context: Context) = File(context.filesDir, DIR).apply { mkdirs() }

    private fun logs(context: Context): List<File> =
        dir(context).listFiles { f -> f.isFile && f.name.endsWith(".txt") }.orEmpty().sortedByDescending { it.name }
}
