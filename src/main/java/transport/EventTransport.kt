/*
 * Declares EventTransport, an Audience constructed from an OkHttp client and a coroutine scope.
 */
package transport

import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

internal class EventTransport(
    okHttpClient: OkHttpClient,
    scope: CoroutineScope,
) : Audience
