package io.evlevio.sdk

import app.core.SdkImpl

/**
 * Function-typed adapter that forwards each screen name to SdkImpl.trackScreenView.
 */
internal class ScreenViewListener(private val impl: SdkImpl) : (String) -> Unit {
    override fun invoke(screenName: String) {
        impl.trackScreenView(screenName)
    }
}
