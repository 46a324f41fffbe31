package dev.fenvomex.antimatter.feature.connect

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import dev.fenvomex.antimatter.core.data.Credentials
import dev.fenvomex.antimatter.core.data.GatewayProfile
import dev.fenvomex.antimatter.core.data.UserPreferencesRepository
import dev.fenvomex.antimatter.core.network.BridgeWebSocket
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

/**
 * Which gateway the app talks to. The saved credentials decide the screen: an empty URL shows the
 * connect screen, any other the tabs. Every connect saves first, then opens the shared socket.
 */
@HiltViewModel
class ConnectionViewModel @Inject constructor(
    private val webSocket: BridgeWebSocket,
    private val userPrefs: UserPreferencesRepository
) : ViewModel() {

    val connectionState: StateFlow<BridgeWebSocket.ConnectionState> = webSocket.connectionState
    val savedCredentialsFlow: StateFlow<Credentials> = userPrefs.credentialsFlow
    val profilesFlow: StateFlow<List<GatewayProfile>> = userPrefs.profilesFlow

    init {
        // A gateway saved by an earlier run is joined again at start, unless the socket is
        // already up or on its way.
        val saved = savedCredentialsFlow.value
        if (!saved.url.isNullOrBlank() && connectionState.value == BridgeWebSocket.ConnectionState.DISCONNECTED) {
            connect(saved)
        }
    }

    fun connectManually(url: String, clientId: String?, clientSecret: String?, token: String?, pubKey: String? = null) {
        val credentials = Credentials(url.trim(), clientId, clientSecret, token, pubKey)
        userPrefs.saveCredentials(credentials)
        connect(credentials)
    }

    /** Saves the gateway under [name] (replacing a profile of that name), makes it current and connects. */
    fun connectNamedProfile(
        name: String,
        url: String,
        clientIdParam: String?,
        clientSecretParam: String?,
        tokenParam: String?,
        pubKeyParam: String?
    ) {
        val profile = GatewayProfile(name, url.trim(), clientIdParam, clientSecretParam, tokenParam, pubKeyParam)
        userPrefs.saveProfile(profile)
        switchProfile(profile)
    }

    fun switchProfile(profile: GatewayProfile) {
        userPrefs.selectProfile(profile)
        connect(savedCredentialsFlow.value)
    }

    /** Removes the saved profile only; the current connection stays as it is. */
    fun deleteProfile(profile: GatewayProfile) {
        userPrefs.deleteProfile(profile.name)
    }

    /**
     * Closes the socket for good (no reconnect) and forgets the URL, which brings the connect
     * screen back. The Cloudflare id and secret stay saved, so that screen offers them again.
     */
    fun disconnectManually() {
        webSocket.disconnect()
        userPrefs.saveCredentials(savedCredentialsFlow.value.copy(url = null))
    }

    private fun connect(credentials: Credentials) {
        val url = credentials.url ?: return
        webSocket.connect(url, credentials.token, credentials.clientId, credentials.clientSecret, credentials.pubKey)
    }
}
