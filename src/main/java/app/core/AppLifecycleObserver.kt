package app.core

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import event.EventType

internal class AppLifecycleObserver(private val sdk: SdkImpl) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        // user moved to foreground
        sdk.trackEvent(EventType.APP_FOREGROUND, emptyMap())
        // Cleared on each foreground; onStop calls touch() again when the app goes to background.
        sdk.session.lastActivityTime = null
    }

    override fun onStop(owner: LifecycleOwner) {
        // user moved to background
        sdk.trackEvent(EventType.APP_BACKGROUND, emptyMap())


        sdk.session.touch()
    }
}
