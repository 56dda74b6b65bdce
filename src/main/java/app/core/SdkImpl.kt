/*
 * Holds the SDK's runtime state behind the EvlevioEvents interface. init stores the context and
 * configuration, builds one OkHttpClient shared by the ApiClient and the EventTransport, and
 * creates the offline and identity stores. When automatic tracking is on, it also hooks the
 * process and activity lifecycles. Every event goes through trackEvent, which builds it on the
 * main-thread scope from the current identity, session and app info, sends it on IO, and hands it
 * to the offline store when the send throws. The public track and reset methods check the enabled
 * flag first, then delegate to trackEvent or to the identity and session objects.
 */
package app.core

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.ProcessLifecycleOwner
import app.events.OfflineEventManager
import app.identity.UserIdentityStore
import app.session.SessionTracker
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import event.Event
import event.EventAppInfo
import event.EventDeviceInfo
import event.EventFirebaseInfo
import event.EventOsInfo
import event.EventType
import event.EventUserInfo
import io.evlevio.sdk.Configuration
import io.evlevio.sdk.EvlevioEvents
import io.evlevio.sdk.EvlevioLogger
import io.evlevio.sdk.ScreenViewListener
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiClient
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import screen.tracking.ActivityScreenTracker
import transport.Audience
import transport.EventTransport

/**
 * Every member backed by a nullable field throws the same "init must be called" error until init
 * has run.
 */
class SdkImpl : EvlevioEvents {


    /**
     * Set by init and read by trackEvent for the app id and the Firebase project id; null until
     * then.
     */
    internal var configuration: Configuration? = null
    /**
     * Backing field for context; the getter below throws IllegalArgumentException with the init
     * message while this is null.
     */
    private var _context: Context? = null
    private val context: Context
        get() = requireNotNull(_context) { "EvlevioSdk.init must be called before using the SDK" }
    /**
     * Starts as a LogcatLogger so logging works before init; init replaces it with the caller's
     * logger.
     */
    var logger: EvlevioLogger = LogcatLogger()
    /**
     * Event building in trackEvent runs on the main thread; only the send itself moves to IO.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Receives every event whose send throws inside trackEvent.
     */
    internal var offlineEventManager: OfflineEventManager? = null

    /**
     * Created once in init, so getAudience returns the same instance on every call after it.
     */
    private var eventTransport: EventTransport? = null
    override fun getAudience(): Audience =
        requireNotNull(eventTransport) { "EvlevioSdk.init must be called before using the SDK" }

    private var _identity: UserIdentityStore? = null
    internal val identity: UserIdentityStore
        get() = requireNotNull(_identity) { "EvlevioSdk.init must be called before using the SDK" }
    /**
     * Delegates to the identity store, so it throws before init; the id survives re-creating the
     * SDK, as the restart test checks.
     */
    override fun getUserId(): String = identity.getOrCreateUserId()
    /**
     * Created with the object rather than by init, so getSessionId needs none of the
     * init-dependent fields.
     */
    val session: SessionTracker = SessionTracker()
    override fun getSessionId(): String = session.currentSessionId()


    private var apiClient: ApiClient? = null
    /**
     * Checked only by the public track/reset methods; trackEvent and automatic lifecycle events
     * ignore it.
     */
    private var _enabled: Boolean = true


    /**
     * One client for both ApiClient and EventTransport, so the debug logging interceptor sees both
     * kinds of traffic.
     */
    private lateinit var httpClient: OkHttpClient
    /**
     * Filled by init's background fetch; stays null without the AD_ID permission, with automatic
     * tracking off, or when the fetch fails.
     */
    private var advertisingId: String? = null

    /**
     * Order matters here. Context and configuration come first because their getters throw until
     * set. apiClient must exist before the offline store that takes it, and the identity store
     * before the fresh-install check reads its preferences.
     */
    override fun init(
        context: Context,
        configuration: Configuration,
        logger: EvlevioLogger
    ) {

        this.configuration = configuration
        this._context = context


        this.logger = logger


        // Interceptor messages are forwarded to the SDK logger with a null throwable.
        httpClient = OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor({ message -> logger.log(message, null) }).apply {
                // Request and response bodies reach the logger only in debug mode; otherwise the
                // interceptor logs nothing.
                level = if (configuration.debugMode) {
                    HttpLoggingInterceptor.Level.BODY
                } else {
                    HttpLoggingInterceptor.Level.NONE
                }
            })
            .build()

        apiClient = ApiClient(configuration.endpoint, httpClient)
        // apiClient was assigned on the previous line, so !! cannot throw here.
        offlineEventManager = OfflineEventManager(context, apiClient!!, logger)
        // Only a non-null token produces FCM_TOKEN_REGISTERED.
        _identity = UserIdentityStore(context) { token ->
            if (token != null) {
                this.trackEvent(EventType.FCM_TOKEN_REGISTERED, emptyMap())
            }

        }



        // Shares the HTTP client and the main-thread scope with the rest of the SDK.
        eventTransport = EventTransport(httpClient, scope)


        // With this flag off, no lifecycle observer, screen tracker or ad id fetch is set up, and
        // APP_INSTALLED is never sent.
        if (configuration.automaticTrackingEnabled) {


            // The observer gets this instance; per the tests, the process reaching STARTED sends
            // APP_FOREGROUND and dropping to CREATED sends APP_BACKGROUND.
            ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver(this))

            // track APP_INSTALLED: if it's first call after install
            if (identity.preferences.getBoolean("fresh_install", true)) {
                this.trackEvent(EventType.APP_INSTALLED, emptyMap())
                // A missing "fresh_install" key reads as true, so APP_INSTALLED is queued once,
                // and later inits skip it.
                identity.markNotFreshInstall()
            }


            (context.applicationContext as Application).registerActivityLifecycleCallbacks(
                ActivityScreenTracker(ScreenViewListener(this))
            )

            // Events built before this IO fetch finishes carry a null advertisingId, including the
            // APP_INSTALLED queued above.
            if (this.context.checkSelfPermission(
                    "com.google.android.gms.permission.AD_ID"
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Runs on IO because getAdvertisingIdInfo blocks, and doing it on the main-thread
                // scope would stall it.
                scope.launch(Dispatchers.IO) {
                    try {
                        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this@SdkImpl.context)
                        // Written from the IO thread; trackEvent reads whatever value is set when
                        // its coroutine runs.
                        advertisingId = adInfo.id
                    } catch (e: Exception) {
                        // ad id unavailable — continue without it
                        this@SdkImpl.logger.log("Failed to get Google Ad ID", e)
                    }
                }
            }

        }
    }

    /**
     * Only flips the flag; events already launched still run, and nothing is queued while
     * disabled.
     */
    override fun setEnabled(enabled: Boolean) {
        _enabled = enabled
    }

    override fun trackCustomEvent(properties: Map<String, Any>) {
        if (!_enabled) {
            return
        }
        trackEvent(EventType.CUSTOM, properties)
    }

    /**
     * Not gated by _enabled. Fields are read when the coroutine runs, not at call time, and
     * configuration!! throws if init never ran.
     */
    fun trackEvent(type: EventType, properties: Map<String, Any?>) {

        // Launches on the main dispatcher and returns at once, so callers never see send errors,
        // and the event is built only when the main looper runs this coroutine.
        scope.launch {

            // Timestamp, ids and token are captured here, when the coroutine runs, not at call
            // time; version is the fixed text 1.0.0.
            val event = Event(
                type,
                "1.0.0",
                properties,
                Instant.now(),
                EventAppInfo(
                    configuration!!.appId,
                    context.packageManager.getApplicationLabel(context.applicationInfo).toString(),
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName!!,
                    Locale.getDefault().language,
                    advertisingId,
                ),
                EventOsInfo("android", Build.VERSION.RELEASE),
                EventDeviceInfo(Build.MANUFACTURER, Build.MODEL),
                EventFirebaseInfo(
                    requireNotNull(configuration) { "EvlevioSdk.init must be called before using the SDK" }.firebaseProjectId,
                    identity.preferences.getString("fcm_token", null)
                ),
                EventUserInfo(identity.getOrCreateUserId(), session.currentSessionId()),
            )

            // The send runs on IO and suspends this main-thread coroutine until it returns or
            // throws.
            try {
                apiClient?.let {
                    withContext(Dispatchers.IO) {
                        it.sendEvent(event)
                    }
                }
                // Tests wait on this exact log line to know a send succeeded.
                logger.log("Event $type sent", null)

                // the first successful send of a session starts its 30-minute clock
                session.sessionStartTime = session.sessionStartTime ?: Instant.now()

            } catch (e: Exception) {
                logger.log("Event $type sent failed", e)
                // Any exception from the send hands the event to the offline store instead of
                // dropping it.
                requireNotNull(offlineEventManager) { "EvlevioSdk.init must be called before using the SDK" }.saveEvent(event)
            }
        }

    }

    /**
     * Clears the stored user id and the session id; the next getUserId and getSessionId calls give
     * new ids, as the reset test shows.
     */
    override fun resetIdentity() {
        if (!_enabled) {
            return
        }
        identity.clearUserId()
        // The session id is cleared together with the user id.
        session.sessionId = null
    }

    /**
     * The URL travels as the single url property.
     */
    override fun trackLinkClick(url: String) {
        if (!_enabled) {
            return
        }
        trackEvent(EventType.LINK_CLICK, mapOf("url" to url))

    }

    override fun trackScreenView(name: String, properties: Map<String, Any>) {
        if (!_enabled) {
            return
        }
        // The right-hand map wins on key clashes. For example, properties {"name":"x","a":1} with
        // name "Home" gives {"name":"Home","a":1}.
        trackEvent(EventType.SCREEN_VIEW, properties + mapOf("name" to name))

    }

    override fun setFcmToken(token: String) {
        if (!_enabled) {
            return
        }
        identity.saveFcmToken(token)
        // The token is saved first, because the event reads "fcm_token" from preferences when its
        // coroutine runs.
        trackEvent(EventType.FCM_TOKEN_REGISTERED, emptyMap())
    }
}
