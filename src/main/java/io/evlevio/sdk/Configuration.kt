package io.evlevio.sdk

import notification.NotificationConfig

/**
 * Settings for init: endpoint and app id are required, and the remaining fields have defaults.
 */
data class Configuration(
    val endpoint: String,
    val appId: String,
    val debugMode: Boolean = false,
    val pushNotifications: NotificationConfig = NotificationConfig(),
    val automaticTrackingEnabled: Boolean = true,
    val language: String? = null,
    val firebaseProjectId: String? = null,
)
