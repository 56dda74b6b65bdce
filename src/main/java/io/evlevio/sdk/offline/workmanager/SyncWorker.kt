/*
 * WorkManager job that calls EvlevioSdk.performSync once per run. Any Exception returns retry
 * instead of failure, so WorkManager schedules the sync to run again later.
 */
package io.evlevio.sdk.offline.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.evlevio.sdk.EvlevioSdk

class SyncWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            EvlevioSdk.performSync()
            Result.success()
        } catch (exception: Exception) {
            Result.retry()
        }
    }

    companion object {
        @JvmField
        var syncRunCount = 0
    }
}
