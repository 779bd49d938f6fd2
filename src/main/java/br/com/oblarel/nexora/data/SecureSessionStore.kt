/*
 * Keeps the one signed-in account in encrypted shared preferences under three keys: username,
 * password and the panel JSON as text. save and load round-trip a UserSession through those keys,
 * and clear wipes the file.
 */
package br.com.oblarel.nexora.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** The signed-in account, encrypted at rest. */
class SecureSessionStore(private val context: Context) {
    /**
     * Lazy, so creating the store does not touch the Android keystore until the first save, load
     * or clear.
     */
    private val preferences: SharedPreferences by lazy {
        EncryptedSharedPreferences.create(
            context,
            "nexora_session",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun save(username: String, password: String, userInfo: JsonObject) {
        // commit writes synchronously, so a load that follows straight after sees the new values.
        preferences.edit()
            .putString("username", username)
            .putString("password", password)
            .putString("user_info", userInfo.toString())
            .commit()
    }

    /**
     * Stores userInfo, the panel "xtream" object, as text exactly as received; load parses it
     * back.
     */
    fun save(session: UserSession) = save(session.username, session.password, session.userInfo)

    /** Null unless all three values are stored and readable. */
    fun load(): UserSession? {
        // A missing key, or user_info text that is not a JSON object, ends the load with null, so
        // a half-written session counts as no session.
        val username = preferences.getString("username", null) ?: return null
        val password = preferences.getString("password", null) ?: return null
        val userInfo = preferences.getString("user_info", null)
            ?.let { runCatching { Json.parseToJsonElement(it) as JsonObject }.getOrNull() }
            ?: return null
        return UserSession(username, password, userInfo)
    }

    fun clear() {
        // Removes every key in this preferences file, not only the three that save writes.
        preferences.edit().clear().commit()
    }
}
