/*
 * Keeps the current gateway credentials and a list of named gateway profiles in private
 * SharedPreferences, and mirrors each in a StateFlow loaded once at construction. Every write goes
 * to the preferences first and then replaces the flow's value, so collectors see the change at
 * once while apply() saves to disk in the background. Profiles are stored together as one JSON
 * string. Selecting a profile copies its fields into the credentials.
 */
package dev.fenvomex.antimatter.core.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The gateway this device connects to. A null or blank url means "not connected". */
data class Credentials(
    val url: String? = null,
    val clientId: String? = null,
    val clientSecret: String? = null,
    val token: String? = null,
    val pubKey: String? = null,
)

/** A saved gateway, chosen by its name. */
data class GatewayProfile(
    val name: String = "",
    val url: String = "",
    val clientId: String? = null,
    val clientSecret: String? = null,
    val token: String? = null,
    val pubKey: String? = null,
)

/** Saved credentials and profiles, kept in SharedPreferences and published as flows. */
class UserPreferencesRepository(context: Context) {
    private val prefs = context.getSharedPreferences("antimatter_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Must stay below prefs and gson: property initializers run in declaration order, and
     * readCredentials needs prefs already set.
     */
    private val _credentials = MutableStateFlow(readCredentials())
    val credentialsFlow: StateFlow<Credentials> = _credentials.asStateFlow()

    private val _profiles = MutableStateFlow(readProfiles())
    val profilesFlow: StateFlow<List<GatewayProfile>> = _profiles.asStateFlow()

    fun saveCredentials(credentials: Credentials) {
        // putString with a null value removes the key, so a cleared field reads back as null.
        prefs.edit()
            .putString(KEY_URL, credentials.url)
            .putString(KEY_CLIENT_ID, credentials.clientId)
            .putString(KEY_CLIENT_SECRET, credentials.clientSecret)
            .putString(KEY_TOKEN, credentials.token)
            .putString(KEY_PUB_KEY, credentials.pubKey)
            .apply()
        _credentials.value = credentials
    }

    /** Makes the profile's gateway the current one. */
    fun selectProfile(profile: GatewayProfile) {
        saveCredentials(Credentials(profile.url, profile.clientId, profile.clientSecret, profile.token, profile.pubKey))
    }

    /** Adds the profile, or replaces the one with the same name. */
    fun saveProfile(profile: GatewayProfile) {
        // Filtering by name and then appending keeps names unique and moves a replaced profile to
        // the end: saving B' into [A, B] gives [A, B'], and then saving A' gives [B', A'].
        writeProfiles(_profiles.value.filterNot { it.name == profile.name } + profile)
    }

    fun deleteProfile(name: String) {
        writeProfiles(_profiles.value.filterNot { it.name == name })
    }

    private fun writeProfiles(profiles: List<GatewayProfile>) {
        prefs.edit().putString(KEY_PROFILES, gson.toJson(profiles)).apply()
        _profiles.value = profiles
    }

    private fun readCredentials() = Credentials(
        url = prefs.getString(KEY_URL, null),
        clientId = prefs.getString(KEY_CLIENT_ID, null),
        clientSecret = prefs.getString(KEY_CLIENT_SECRET, null),
        token = prefs.getString(KEY_TOKEN, null),
        pubKey = prefs.getString(KEY_PUB_KEY, null),
    )

    private fun readProfiles(): List<GatewayProfile> {
        val json = prefs.getString(KEY_PROFILES, null) ?: return emptyList()
        // A stored value that is not valid JSON for this list, or the JSON null, gives an empty
        // list instead of an error at startup.
        return runCatching {
            gson.fromJson<List<GatewayProfile>>(json, object : TypeToken<List<GatewayProfile>>() {}.type)
        }.getOrNull().orEmpty()
    }

    private companion object {
        const val KEY_URL = "gateway_url"
        const val KEY_CLIENT_ID = "cf_client_id"
        const val KEY_CLIENT_SECRET = "cf_client_secret"
        const val KEY_TOKEN = "gateway_token"
        const val KEY_PUB_KEY = "gateway_pub_key"
        const val KEY_PROFILES = "gateway_profiles"
    }
}
