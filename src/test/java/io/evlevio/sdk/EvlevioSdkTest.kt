/*
 * Tests the public EvlevioSdk calls against the event server from SdkTestBase. It covers the init
 * rules, the JSON each tracking call produces, the enabled switch, identity persistence and reset,
 * session rotation by idle time and by maximum length, token registration and debug logging. As
 * its uses here show, event() yields one sent event as JSON.
 */
package io.evlevio.sdk

import io.evlevio.sdk.fcm.EvlevioFcmMessagingService
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import transport.Audience

class EvlevioSdkTest : SdkTestBase() {

    @Test
    fun initWiresTheSdkOnceAndCallsBeforeInitFail() {
        // Every init-dependent getter uses this same message.
        val error = assertThrows(IllegalArgumentException::class.java) { EvlevioSdk.trackLinkClick("https://x") }
        assertEquals("EvlevioSdk.init must be called before using the SDK", error.message)

        init()
        // A second init throws IllegalStateException; tests that run init again first set impl to
        // null.
        assertThrows(IllegalStateException::class.java) { init() }
        val audience: Audience? = EvlevioSdk.getAudience()
        // getAudience hands out the EventTransport itself, the same instance each time.
        assertTrue(audience is transport.EventTransport)
        assertSame(audience, EvlevioSdk.getAudience())
    }

    @Test
    fun customEventCarriesPropertiesAndContext() {
        init()
        EvlevioSdk.trackCustomEvent(mapOf("plan" to "pro", "seats" to 3))

        val event = event()
        assertEquals("CUSTOM", event.getString("type"))
        assertEquals("pro", event.getJSONObject("properties").getString("plan"))
        assertEquals(3, event.getJSONObject("properties").getInt("seats"))
        // Fails the test unless the timestamp is ISO-8601 text.
        Instant.parse(event.getString("timestamp"))
        val appInfo = event.getJSONObject("appInfo")
        assertEquals("app-1", appInfo.getString("id"))
        assertEquals("1.0", appInfo.getString("version"))
        assertEquals("android", event.getJSONObject("osInfo").getString("type"))
        assertTrue(event.getJSONObject("deviceInfo").has("model"))
        // No token has been saved yet, so the token goes out as JSON null.
        assertTrue(event.getJSONObject("firebaseInfo").isNull("token"))
        val userInfo = event.getJSONObject("userInfo")
        assertEquals(EvlevioSdk.getUserId(), userInfo.getString("userId"))
        assertEquals(EvlevioSdk.getSessionId(), userInfo.getString("sessionId"))
    }

    @Test
    fun screenViewNameWinsOverPropertiesAndLinkClickCarriesUrl() {
        init()
        // The caller's name property x is overwritten by the screen name.
        EvlevioSdk.trackScreenView("Home", mapOf("name" to "x", "tab" to 2))
        val screen = event()
        assertEquals("SCREEN_VIEW", screen.getString("type"))
        assertEquals("Home", screen.getJSONObject("properties").getString("name"))
        assertEquals(2, screen.getJSONObject("properties").getInt("tab"))

        EvlevioSdk.trackLinkClick("https://example.org/a")
        val click = event()
        assertEquals("LINK_CLICK", click.getString("type"))
        assertEquals("https://example.org/a", click.getJSONObject("properties").getString("url"))
    }

    @Test
    fun disabledSdkIgnoresPublicCallsUntilEnabled() {
        init()
        // Read before disabling, to show that the ignored resetIdentity kept the id.
        val userId = EvlevioSdk.getUserId()
        EvlevioSdk.setEnabled(false)
        EvlevioSdk.trackCustomEvent(mapOf("a" to 1))
        EvlevioSdk.trackScreenView("Home")
        EvlevioSdk.trackLinkClick("https://x")
        EvlevioSdk.setFcmToken("token")
        EvlevioSdk.resetIdentity()
        noMoreEvents()
        assertEquals(userId, EvlevioSdk.getUserId())

        EvlevioSdk.setEnabled(true)
        EvlevioSdk.trackLinkClick("https://x")
        assertEquals("LINK_CLICK", event().getString("type"))
    }

    @Test
    fun userIdSurvivesRestartAndResetGivesNewIds() {
        init()
        val userId = EvlevioSdk.getUserId()
        val sessionId = EvlevioSdk.getSessionId()
        // Simulates a restart; the user id comes back from stored preferences.
        EvlevioSdk.impl = null
        init()
        assertEquals(userId, EvlevioSdk.getUserId())

        EvlevioSdk.resetIdentity()
        assertNotEquals(userId, EvlevioSdk.getUserId())
        assertNotEquals(sessionId, EvlevioSdk.getSessionId())
    }

    @Test
    fun sessionRotatesAfterIdleOrMaxDuration() {
        init()
        val session = EvlevioSdk.impl!!.session
        val first = EvlevioSdk.getSessionId()
        session.touch()
        assertEquals(first, EvlevioSdk.getSessionId())

        // 61 seconds of idleness is past the idle limit, so a new session id is issued.
        session.lastActivityTime = Instant.now().minusSeconds(61)
        val second = EvlevioSdk.getSessionId()
        assertNotEquals(first, second)

        // 29 minutes since the start keeps the session and 31 minutes ends it, bracketing a
        // 30-minute maximum.
        session.sessionStartTime = Instant.now().minusSeconds(29 * 60)
        assertEquals(second, EvlevioSdk.getSessionId())
        session.sessionStartTime = Instant.now().minusSeconds(31 * 60)
        assertNotEquals(second, EvlevioSdk.getSessionId())
    }

    @Test
    fun successfulSendStartsTheSessionClockAndIsLogged() {
        init()
        val session = EvlevioSdk.impl!!.session
        fun sendLinkClick(sent: Int): String {
            EvlevioSdk.trackLinkClick("https://x")
            val sessionId = event().getJSONObject("userInfo").getString("sessionId")
            // Waits for the sent log, since only a successful send starts the session clock that
            // the test then moves back.
            waitFor { logged.count { it == "Event LINK_CLICK sent" } == sent }
            return sessionId
        }
        val first = sendLinkClick(1)
        // Moving the session clock back stands for the minutes between sends: 20, then 11 more.
        session.sessionStartTime = session.sessionStartTime!!.minusSeconds(20 * 60)
        val second = sendLinkClick(2)
        session.sessionStartTime = session.sessionStartTime!!.minusSeconds(11 * 60)
        val third = sendLinkClick(3)
        assertEquals(first, second)
        // 20 minutes stays in the session; 31 in total passes 30 and gives a new id.
        assertNotEquals(second, third)
    }

    @Test
    fun messagingTokenIsKeptAndRegistered() {
        init()
        // Creates the user id first; per TokenRegisteredCallback, generating it later with a token
        // saved would fire the callback and send a second FCM_TOKEN_REGISTERED.
        EvlevioSdk.getUserId()
        EvlevioSdk.setFcmToken("token-1")
        val event = event()
        assertEquals("FCM_TOKEN_REGISTERED", event.getString("type"))
        assertEquals("token-1", event.getJSONObject("firebaseInfo").getString("token"))

        // A new token reaching the messaging service is saved and registered the same way.
        Robolectric.buildService(EvlevioFcmMessagingService::class.java).create().get().onNewToken("token-2")
        assertEquals("token-2", event().getJSONObject("firebaseInfo").getString("token"))
    }

    @Test
    fun debugModeLogsHttpBodies() {
        init(debugMode = true)
        EvlevioSdk.trackCustomEvent(mapOf("plan" to "pro"))
        event()
        // In debug mode the interceptor logs request bodies, so the event JSON shows up in the
        // logger.
        waitFor { logged.any { "\"plan\":\"pro\"" in it } }
    }
}
