package app.session

import java.time.Duration
import java.time.Instant
import java.util.UUID

/**
 * Hands out a session id that renews when none exists, after more than 60 seconds since the last
 * touch, or after 30 minutes since sessionStartTime. Null timestamps skip their check.
 */
class SessionTracker {
    companion object {
        private val MAX_SESSION_DURATION: Duration = Duration.ofMinutes(30)
        private val IDLE_TIMEOUT: Duration = Duration.ofSeconds(60)

        fun currentSessionId(tracker: SessionTracker): String {
            val now = Instant.now()

            // With the last touch at 10:00:00, a call at 10:01:01 renews the id; a call at exactly
            // 10:01:00 keeps it, since isAfter is strict.
            if (tracker.sessionId == null ||
                (tracker.lastActivityTime != null && now.minus(IDLE_TIMEOUT).isAfter(tracker.lastActivityTime)) ||
                (tracker.sessionStartTime != null && now.minus(MAX_SESSION_DURATION).isAfter(tracker.sessionStartTime))
            ) {
                tracker.sessionId = UUID.randomUUID().toString()
                // Clearing both timestamps means the new session's idle check applies only after
                // the next touch.
                tracker.lastActivityTime = null
                tracker.sessionStartTime = null
            }

            return tracker.sessionId!!
        }
    }

    var sessionId: String? = null
    var lastActivityTime: Instant? = null
    var sessionStartTime: Instant? = null

    fun currentSessionId(): String = currentSessionId(this)

    fun touch() {
        lastActivityTime = Instant.now()
    }
}
