/*
 * This keeps a short, sanitized record of the most recent uncaught exception, plus a running crash
 * count, in shared preferences. install puts a default handler in front of whichever handler was
 * set before. That handler writes the record only when RuntimeLoggingPolicy allows it, and then
 * always passes the exception on to the earlier handler. snapshot reads the stored values back
 * with zero or empty defaults, and clear removes them all, count included.
 */
package com.prinefen.ezledger.diagnostics

import android.content.Context
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.atomic.AtomicBoolean

object RuntimeCrashRecorder {
    private const val PREFS = "ezledger_runtime_crash_v03242"
    /**
     * Makes install idempotent: a second call cannot wrap the handler around itself.
     */
    private val installed = AtomicBoolean(false)

    fun install(context: Context) {
        if (!installed.compareAndSet(false, true)) return
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                if (RuntimeLoggingPolicy.isEnabled(app)) {
                    // The full trace is rendered to text, then reduced to at most 80 matching
                    // lines and 12,000 characters.
                    val stack = StringWriter().also { writer ->
                        throwable.printStackTrace(PrintWriter(writer))
                    }.toString()
                    // Keep only app and framework frames plus exception header lines.
                    val limitedStack = stack.lineSequence()
                        .filter { line ->
                            line.contains("com.prinefen.ezledger") ||
                                line.contains("androidx.compose") ||
                                line.contains("androidx.lifecycle") ||
                                line.startsWith(throwable.javaClass.name) ||
                                line.startsWith("Caused by:")
                        }
                        .take(80)
                        .joinToString("\n")
                        .take(12_000)
                    // commit writes to disk synchronously because the process may end right after
                    // this handler; count is read and incremented in the same edit.
                    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putLong("last_at", System.currentTimeMillis())
                        .putString("last_class", throwable.javaClass.name.take(220))
                        .putString("last_message", RuntimePrivacySanitizer.sanitize(throwable.message.orEmpty(), 1_000))
                        .putString("last_stack", RuntimePrivacySanitizer.sanitize(limitedStack, 12_000))
                        .putInt("count", app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("count", 0) + 1)
                        .commit()
                }
            }
            // A null earlier handler means nothing is forwarded.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * With nothing recorded, count and at are 0 and the text fields are empty.
     */
    fun snapshot(context: Context): Snapshot {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Snapshot(
            count = p.getInt("count", 0),
            at = p.getLong("last_at", 0L),
            exceptionClass = p.getString("last_class", "").orEmpty(),
            message = p.getString("last_message", "").orEmpty(),
            stack = p.getString("last_stack", "").orEmpty()
        )
    }

    /**
     * The clear is written with apply, so it is asynchronous.
     */
    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Holds only the latest crash; count is the total since the last clear.
     */
    data class Snapshot(
        val count: Int,
        val at: Long,
        val exceptionClass: String,
        val message: String,
        val stack: String
    )
}
