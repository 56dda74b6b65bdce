package app.core

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import event.EventType

internal class AppLifecycleObserver(private val sdk: SdkImpl) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        // user moved to foreground
        sdk.trackEvent(EventType.APP_FOREGROUND, emptyMap())
        // The event above reads the session later, so the idle check runs here first; then the
        // time is cleared on each foreground, and onStop calls touch() again in the background.
        sdk.session.currentSessionId()
        sdk.session.lastActivityTime = null
    }

    override fun onStop(owner: LifecycleOwner) {
        // user moved to background
        sdk.trackEvent(EventType.APP_BACKGROUND, emptyMap())


        sdk.session.touch()
    }
}
