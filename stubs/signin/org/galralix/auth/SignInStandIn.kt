// Stand-in for the sign-in screens, which are not part of this code: signs in against the LMS
// (its stand-in in stubs/) with the user and password that config.json names under SIGN_IN, and
// stores the tokens and the user in CorePreferences.
package org.galralix.auth

import com.google.gson.JsonParser
import okhttp3.Request
import org.galralix.core.config.Config
import org.galralix.core.data.api.LmsClient
import org.galralix.core.data.storage.CorePreferences
import org.galralix.core.domain.model.User

class SignInStandIn(
    private val config: Config,
    private val lmsClient: LmsClient,
    private val preferences: CorePreferences,
) {
    /** Blocking; returns whether a user is signed in afterwards. */
    fun signIn(): Boolean {
        val account = config.getSignInConfig()
        val granted = lmsClient.requestToken(
            "grant_type" to "password",
            "username" to account.getUsername(),
            "password" to account.getPassword(),
        )
        if (!granted) return false
        val request = Request.Builder()
            .url("${config.getApiHostURL().trimEnd('/')}/api/user/v1/me")
            .build()
        val me = lmsClient.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return false
            JsonParser.parseString(response.body!!.string()).asJsonObject
        }
        preferences.user = User(me.get("username").asString, me.get("name").asString)
        return true
    }
}
