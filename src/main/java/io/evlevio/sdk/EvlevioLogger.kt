package io.evlevio.sdk

/**
 * Receives SDK log messages; exception is null when none applies.
 */
interface EvlevioLogger {
    fun log(message: String, exception: Throwable?)
}
