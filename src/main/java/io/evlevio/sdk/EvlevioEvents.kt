package io.evlevio.sdk

import android.content.Context
import app.core.LogcatLogger
import transport.Audience

/**
 * Public SDK surface: init with a context, configuration and a logger that defaults to
 * LogcatLogger, then identity, session, tracking, enable, push token and audience calls.
 */
interface EvlevioEvents {
    fun getUserId(): String

    fun getSessionId(): String

    fun init(
        context: Context,
        configuration: Configuration,
        logger: EvlevioLogger = LogcatLogger(),
    )

    fun setEnabled(enabled: Boolean)

    fun trackCustomEvent(properties: Map<String, Any>)

    fun resetIdentity()

    fun trackLinkClick(url: String)

    fun trackScreenView(name: String, properties: Map<String, Any> = emptyMap())

    fun setFcmToken(token: String)

    fun getAudience(): Audience?
}
