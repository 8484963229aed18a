/*
 * Keeps the session in a private SharedPreferences file: the tokens as strings and the user as
 * Gson JSON. Setters write through edit, which applies asynchronously, and getters read the
 * in-memory values, so the next read sees a write. Missing tokens read as empty strings and a
 * missing user reads as null.
 */
package org.galralix.core.data.storage

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import org.galralix.core.domain.model.User

/** The signed-in session: LMS tokens and user. */
class CorePreferences(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    var accessToken: String
        get() = prefs.getString(KEY_ACCESS_TOKEN, null).orEmpty()
        set(value) = prefs.edit { putString(KEY_ACCESS_TOKEN, value) }

    var refreshToken: String
        get() = prefs.getString(KEY_REFRESH_TOKEN, null).orEmpty()
        set(value) = prefs.edit { putString(KEY_REFRESH_TOKEN, value) }

    /**
     * Setting null stores a null string, which removes the key, so the getter returns null again.
     */
    var user: User?
        get() = prefs.getString(KEY_USER, null)?.let { gson.fromJson(it, User::class.java) }
        set(value) = prefs.edit { putString(KEY_USER, value?.let { gson.toJson(it) }) }

    /**
     * Removes the tokens and the user together; ProfileFragment calls it on logout.
     */
    fun clear() = prefs.edit { clear() }

    private companion object {
        const val PREFS_NAME = "galralix_core"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_USER = "user"
    }
}
