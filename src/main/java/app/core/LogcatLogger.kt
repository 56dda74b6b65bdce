package app.core

import android.util.Log
import io.evlevio.sdk.EvlevioLogger

class LogcatLogger : EvlevioLogger {

    override fun log(message: String, throwable: Throwable?) {
        // Every SDK message goes to debug level under the one "EvlevioSDK" tag, with any throwable
        // attached.
        Log.d("EvlevioSDK", message, throwable)
    }
}
