/*
 * NavController extension that reports a screen view to EvlevioSdk on every destination change.
 */
package io.evlevio.sdk.track

import androidx.navigation.NavController
import io.evlevio.sdk.EvlevioSdk

fun NavController.autoTrackScreenViews() {
    addOnDestinationChangedListener { _, destination, _ ->
        val screenName = listOfNotNull(
            destination.route,
            destination.label?.toString()
        ).firstOrNull()

        screenName?.let { EvlevioSdk.trackScreenView(it) }
    }
}
