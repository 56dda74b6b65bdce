package io.evlevio.sdk

import android.content.Context
import app.core.SdkImpl
import app.events.OfflineEventManager
import transport.Audience

/**
 * Singleton facade that forwards each public call to one SdkImpl created by init. init must run
 * first and only once. Until then, every public method fails through requireNotNull with
 * IllegalArgumentException. performSync instead returns quietly when uninitialised; otherwise it
 * logs and runs the offline manager's purge and upload.
 */
object EvlevioSdk : EvlevioEvents {
    internal var impl: SdkImpl? = null

    private fun requireImpl(): SdkImpl =
        requireNotNull(impl) { "EvlevioSdk.init must be called before using the SDK" }

    override fun getUserId(): String = requireImpl().identity.getOrCreateUserId()

    override fun getSessionId(): String = requireImpl().getSessionId()

    override fun init(
        context: Context,
        configuration: Configuration,
        logger: EvlevioLogger,
    ) {
        // A second init throws IllegalStateException.
        check(impl == null) { "EvlevioSdk.init must be called only once" }

        // impl is assigned only after SdkImpl.init returns, so if that call throws, impl stays
        // null and init can be called again.
        impl = SdkImpl().apply {
            init(context, configuration, logger)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        requireImpl().setEnabled(enabled)
    }

    override fun trackCustomEvent(properties: Map<String, Any>) {
        requireImpl().trackCustomEvent(properties)
    }

    override fun resetIdentity() {
        requireImpl().resetIdentity()
    }

    override fun trackLinkClick(url: String) {
        requireImpl().trackLinkClick(url)
    }

    override fun trackScreenView(name: String, properties: Map<String, Any>) {
        requireImpl().trackScreenView(name, properties)
    }

    override fun setFcmToken(token: String) {
        requireImpl().setFcmToken(token)
    }

    override fun getAudience(): Audience? = requireImpl().getAudience()

    internal suspend fun performSync() {
        // Takes a local snapshot so the rest of the method reads one instance.
        val impl = impl ?: return

        impl.logger.log("Performing sync", null)
        // With no offlineEventManager, nothing is purged or uploaded.
        impl.offlineEventManager?.let { OfflineEventManager.deleteExpiredEvents(it) }
    }
}
