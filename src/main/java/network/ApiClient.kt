/*
 * Sends one event per blocking HTTP POST, reusing the SDK's shared OkHttpClient.
 */
package network

import event.Event
import event.toJson
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * POSTs each event as one JSON object to the configured endpoint. A failed call or a non-2xx
 * answer throws, so the caller can keep the event for a later sync.
 */
internal class ApiClient(
    private val endpoint: String,
    private val okHttpClient: OkHttpClient,
) {
    /**
     * execute blocks the calling thread, which is why SdkImpl calls this on the IO dispatcher.
     */
    fun sendEvent(event: Event) {
        val request = Request.Builder()
            .url(endpoint)
            .post(event.toJson().toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // isSuccessful covers codes 200 to 299; a 503, for example, throws here, and the
                // event then goes to the offline store.
                throw IOException("Event ${event.type} rejected with HTTP ${response.code}")
            }
        }
    }
}
