/*
 * Stores the user id and push token in a private SharedPreferences file. getOrCreateUserId returns
 * the saved id or makes a random UUID. It then reports the saved token and persists the new id.
 * clearUserId removes the id, so the next call makes a new one.
 */
package app.identity

import android.content.Context
import android.content.SharedPreferences
import app.core.TokenRegisteredCallback
import java.util.UUID

class UserIdentityStore(
    context: Context,
    private val onUserIdGenerated: TokenRegisteredCallback,
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("io.evlevio.sdk.preferences", Context.MODE_PRIVATE)
    val preferences: SharedPreferences get() = prefs

    fun getOrCreateUserId(): String {
        return prefs.getString("user_uuid", null) ?: run {
            val newId = UUID.randomUUID().toString()
            // The callback runs before the new id is written and gets null if no token was saved.
            onUserIdGenerated(prefs.getString("fcm_token", null))
            prefs.edit().putString("user_uuid", newId).apply()
            newId
        }
    }

    fun saveFcmToken(token: String?) {
        prefs.edit().putString("fcm_token", token).apply()
    }

    fun markNotFreshInstall() {
        prefs.edit().putBoolean("fresh_install", false).apply()
    }

    fun clearUserId() {
        prefs.edit().remove("user_uuid").apply()
    }
}
