/*
 * Sets up the application at start: it first installs a handler that records uncaught crashes to
 * app-private storage, then schedules background sync inside runCatching so that a scheduling
 * failure cannot stop start-up.
 */
package com.fenlalor.storesystem

import android.app.Application
import com.fenlalor.storesystem.sync.SyncWorker
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FenlalorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        installCrashRecorder()
        // Schedule background cloud sync; failures here must not stop app start-up
        runCatching { SyncWorker.schedule(this) }
    }

    private fun installCrashRecorder() {
        // The existing handler is captured before it is replaced, so crashes still reach it after
        // being recorded.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val stackTrace = StringWriter().also { writer ->
                    throwable.printStackTrace(PrintWriter(writer))
                }.toString()
                val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                // writeText overwrites the file, so only the latest crash is kept.
                File(filesDir, "last_crash.txt").writeText(
                    "[$stamp] Thread=${thread.name}\n$stackTrace",
                    Charsets.UTF_8,
                )
            } catch (_: Throwable) {
            } finally {
                // This runs in finally, so the crash is passed on even when writing the file
                // failed.
                defaultHandler?.uncaughtException(thread, throwable)
            }
        }
    }
}
