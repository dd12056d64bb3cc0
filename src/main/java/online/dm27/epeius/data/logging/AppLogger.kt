package online.dm27.epeius.data.logging

import android.content.Context
import android.content.Intent
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Журнал приложения: пишет в logcat и хранит последние строки в памяти для экспорта.
 */
object AppLogger {

    private const val MAX_LINES = 2000

    private val lines = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun d(tag: String, msg: String) { Log.d(tag, msg); add("D", tag, msg) }

    fun i(tag: String, msg: String) { Log.i(tag, msg); add("I", tag, msg) }

    fun w(tag: String, msg: String, t: Throwable? = null) { Log.w(tag, msg, t); add("W", tag, msg, t) }

    fun e(tag: String, msg: String, t: Throwable? = null) { Log.e(tag, msg, t); add("E", tag, msg, t) }

    private fun add(level: String, tag: String, msg: String, t: Throwable? = null) {
        val line = buildString {
            append(synchronized(timeFormat) { timeFormat.format(Date()) })
            append(' ').append(level).append('/').append(tag).append(": ").append(msg)
            if (t != null) append('\n').append(Log.getStackTraceString(t))
        }
        synchronized(lines) {
            lines.addLast(line)
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    fun exportToString(): String = synchronized(lines) { lines.joinToString("\n") }

    fun shareLogs(context: Context) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Логи приложения")
            putExtra(Intent.EXTRA_TEXT, exportToString())
        }
        val chooser = Intent.createChooser(send, "Поделиться логами")
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
