package com.brivirix.hd3

import android.util.Log

/**
 * Tagged logging through android.util.Log: LogTimber.tag(tag).v(...) from Java,
 * LogTimber.Forest.tag(tag).v(...) from Kotlin. The message is formatted only when args are given.
 */
class LogTimber private constructor(private val tag: String) {

    fun v(message: String?, vararg args: Any?) {
        Log.v(tag, format(message, args))
    }

    fun d(message: String?, vararg args: Any?) {
        Log.d(tag, format(message, args))
    }

    private fun format(message: String?, args: Array<out Any?>): String =
            if (args.isEmpty()) message.toString() else String.format(message.toString(), *args)

    companion object Forest {

        @JvmStatic
        fun tag(tag: String): LogTimber = LogTimber(tag)
    }
}
