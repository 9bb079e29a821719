/*
 * Forwards tagged messages to android.util.Log through one shared Logger; log and logDebug both
 * write at debug level, i at info and e at error.
 */
package logging

import android.util.Log

/**
 * The app's log, written to android.util.Log.
 */
object AppLog {
    val logger = Logger()

    class Logger {
        fun log(tag: String, message: String) {
            Log.d(tag, message)
        }

        fun i(tag: String, message: String) {
            Log.i(tag, message)
        }

        fun e(tag: String, message: String) {
            Log.e(tag, message)
        }

        fun logDebug(tag: String, message: String) {
            Log.d(tag, message)
        }
    }
}
