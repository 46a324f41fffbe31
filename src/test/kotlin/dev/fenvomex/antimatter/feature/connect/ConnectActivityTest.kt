/*
 * Drives the connect screen of MainActivity under Robolectric against FakeBridge, a local server
 * whose handler records each pairing request and answers only the pairing path. Each test may seed
 * the "antimatter_prefs" preferences before launch(), then waits for on-screen text, acts through
 * Compose nodes, and checks what reached the bridge. The checks cover the Authorization header of
 * the next socket upgrade, the pairing request body, and what the app saved back to preferences.
 * tearDown closes the activity and shuts the bridge, and the 411dp by 4000dp screen qualifier
 * applies to every test.
 */
package dev.fenvomex.antimatter.feature.connect

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.daltenor.aimon.MainActivity
import com.google.gson.Gson
import com.google.gson.JsonParser
import dev.fenvomex.antimatter.FakeBridge
import dev.fenvomex.antimatter.core.data.GatewayProfile
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The connect jobs through the app as MainActivity joins it; the gateway is FakeBridge. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class ConnectActivityTest {
    /**
     * An empty rule sets no content, so nodes exist only once launch() has started the activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A blocking queue, because the server handler adds from its own thread while the test thread
     * counts or polls it.
     */
    private val pairRequests = LinkedBlockingQueue<RecordedRequest>()
    /**
     * The pairing path returns a fixed token that the pair-code test later expects as its Bearer
     * token; every other path gets 404.
     */
    private val bridge = FakeBridge { request ->
        if (request.path == "/api/mobile/pair") {
            pairRequests.add(request)
            MockResponse().setBody("""{"token":"paired-token-0123456789","device_id":"d1"}""")
        } else {
            MockResponse().setResponseCode(404)
        }
    }.start()
    /**
     * This is the file the app reads and writes, so tests seed it before launch and inspect it
     * afterwards.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("antimatter_prefs", Context.MODE_PRIVATE)
    /**
     * Stays null until launch(), so tearDown closes a scenario only if one was started.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        bridge.shutdown()
    }

    /**
     * Each test launches for itself, so preferences written first are what the app sees at start.
     */
    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * fetchSemanticsNodes checks without asserting, so waitUntil keeps polling until a node with
     * this text appears or 10 s pass.
     */
    private fun show(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * "⚙" is the settings tab, which the disconnect test clicks, so its presence marks that the
     * app reached the tabs.
     */
    private fun onTabs() = show("⚙")

    /** The app's next bridge connection. */
    private fun nextUpgrade() = bridge.upgrades.poll(10, TimeUnit.SECONDS)!!

    @Test
    fun connectingManuallyLandsOnTheTabs() {
        launch()
        show("Connect to Gateway")
        // performTextReplacement clears the field first, so no prefilled URL mixes with the bridge
        // URL.
        compose.onNodeWithText("Gateway URL").performTextReplacement(bridge.url)
        compose.onNodeWithText("Token or pairing secret").performTextReplacement("long-gateway-token-42")
        compose.onNodeWithText("Connect").performClick()
        onTabs()
        // The typed token travels as a Bearer header on the socket upgrade that the bridge queues.
        assertEquals("Bearer long-gateway-token-42", nextUpgrade().getHeader("Authorization"))
        // A successful connect stores the URL under "gateway_url".
        assertEquals(bridge.url, prefs.getString("gateway_url", null))
    }

    @Test
    fun aSecureAddressPairsOnlyOverTls() {
        launch()
        show("Connect to Gateway")
        // Keeps the bridge's host and port but changes the scheme to https.
        compose.onNodeWithText("Gateway URL").performTextReplacement(bridge.url.replace("http://", "https://"))
        compose.onNodeWithText("Token or pairing secret").performTextReplacement("246810")
        compose.onNodeWithText("Connect").performClick()
        // The bridge speaks plain HTTP and never answers the TLS handshake: pairing fails when the
        // app's read times out (8 s), and the secret is never sent.
        compose.waitUntil(20_000) { compose.waitForIdle(); ShadowToast.getLatestToast() != null }
        // No recorded pairing request means the secret never reached the plain-HTTP bridge.
        assertEquals(0, pairRequests.size)
    }

    @Test
    fun aProfileIsSwitchedToAndAnotherDeleted() {
        // Profiles are saved as a Gson JSON list; only "Home" points at the bridge.
        prefs.edit().putString("gateway_profiles", Gson().toJson(listOf(
            GatewayProfile("Home", bridge.url, token = "home-token-0123456789"),
            GatewayProfile("Old", "http://10.9.9.9:1", token = "old")
        ))).commit()
        launch()
        show("Home")
        // The delete button is found by its content description, which names the profile.
        compose.onNodeWithContentDescription("Delete profile Old").performClick()
        compose.onNodeWithText("Old").assertDoesNotExist()
        // Tapping a profile's name connects with that profile's token.
        compose.onNodeWithText("Home").performClick()
        onTabs()
        assertEquals("Bearer home-token-0123456789", nextUpgrade().getHeader("Authorization"))
        // After the delete, the stored JSON array holds only the name "Home".
        assertEquals(listOf("Home"), JsonParser.parseString(prefs.getString("gateway_profiles", null)).asJsonArray.map { it.asJsonObject["name"].asString })
    }

    @Test
    fun disconnectingReturnsToTheConnectScreenAndStaysDown() {
        // A gateway saved by an earlier run is joined at start.
        prefs.edit().putString("gateway_url", bridge.url).putString("gateway_token", "saved-token-0123456789").commit()
        launch()
        onTabs()
        // Seeded credentials are used at start without any form input.
        assertEquals("Bearer saved-token-0123456789", nextUpgrade().getHeader("Authorization"))
        compose.onNodeWithText("⚙").performClick()
        // performScrollTo brings the button into view before the click.
        compose.onNodeWithText("Disconnect").performScrollTo().performClick()
        show("Connect to Gateway")
        // Disconnect clears the saved URL, so a later start does not rejoin.
        assertNull(prefs.getString("gateway_url", null))
        // No reconnect follows.
        assertNull(bridge.upgrades.poll(2, TimeUnit.SECONDS))
    }

    /**
     * Enters a code as text in the scan screen's field and reads it, with no camera involved.
     */
    private fun scan(code: String) {
        launch()
        show("Scan QR")
        compose.onNodeWithText("Scan QR").performClick()
        compose.onNodeWithText("Camera stand-in: scanned code text").performTextReplacement(code)
        compose.onNodeWithText("Read Code").performClick()
    }

    @Test
    fun aScannedConnectCodeConnects() {
        // A JSON payload carries the URL, token and cfId/cfSecret pair.
        scan("""{"url":"${bridge.url}","token":"qr-token-0123456789","cfId":"cf-id","cfSecret":"cf-secret"}""")
        onTabs()
        val upgrade = nextUpgrade()
        assertEquals("Bearer qr-token-0123456789", upgrade.getHeader("Authorization"))
        // cfId and cfSecret are sent as CF-Access-Client-Id and CF-Access-Client-Secret headers on
        // the upgrade.
        assertEquals("cf-id" to "cf-secret", upgrade.getHeader("CF-Access-Client-Id") to upgrade.getHeader("CF-Access-Client-Secret"))
    }

    @Test
    fun aScannedPairCodePairsThenConnectsWithTheGrantedToken() {
        // The pair link names the bridge's own host and port, so pairing goes to the handler
        // above.
        scan("aimon://pair?host=${bridge.server.hostName}&port=${bridge.server.port}&secret=246810")
        onTabs()
        // The secret arrives as the "secret" field of the JSON request body.
        assertEquals("246810", JsonParser.parseString(pairRequests.poll(10, TimeUnit.SECONDS)!!.body.readUtf8()).asJsonObject["secret"].asString)
        // The token granted by pairing, not the secret, is then used to connect.
        assertEquals("Bearer paired-token-0123456789", nextUpgrade().getHeader("Authorization"))
    }
}
