package com.daltenor.selfupdate

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.daltenor.aimon.MainActivity
import com.daltenor.selfupdate.ui.KEY_UPDATE_MANIFEST_URL
import com.daltenor.selfupdate.ui.UPDATE_PREFS_NAME
import dev.fenvomex.antimatter.FakeBridge
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SelfUpdateDialog in the running app, against an update server serving a manifest and an APK. */
@RunWith(RobolectricTestRunner::class)
class SelfUpdateDialogTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val apk = ByteArray(40_000) { (it * 31).toByte() }
    private val apkSha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    @Volatile private var versionCode = 10400
    private val apkRequests = AtomicInteger()

    private val server = FakeBridge { req ->
        when (req.path) {
            "/update/version.json" -> MockResponse().setBody(
                """{"applicationId":"com.daltenor.aimon.debug","versionCode":$versionCode,"versionName":"1.4.0",
                "apkUrl":"aimon-1.4.0.apk","sha256":"$apkSha","sizeBytes":${apk.size},"releaseNotes":"Faster sync"}"""
            )
            // The first download arrives corrupted.
            "/update/aimon-1.4.0.apk" -> MockResponse().setBody(
                Buffer().write(if (apkRequests.incrementAndGet() == 1) ByteArray(apk.size) else apk)
            )
            else -> MockResponse().setResponseCode(404)
        }
    }.start().also { fake ->
        app.getSharedPreferences("antimatter_prefs", Context.MODE_PRIVATE).edit().putString("gateway_url", fake.url).commit()
        app.getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_UPDATE_MANIFEST_URL, fake.url + "/update/version.json").commit()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = server.shutdown()

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /** The user leaves the app and comes back: every resume checks again. */
    private fun leaveAndReturn() {
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun theDialogTakesTheUserThroughEachState() {
        // The start's check finds 1.4.0; on the Quotas tab the dialog waits for the update button.
        waitFor("Install Update")
        rule.onNodeWithText("Update Available").assertDoesNotExist()
        rule.onNodeWithContentDescription("Install Update").performClick()
        waitFor("Update Available")
        rule.onNodeWithText("Version 1.4.0 (installed 1.3.15)").assertExists()
        rule.onNodeWithText("Faster sync").assertExists()

        // Asked for, it stays up: the server now holds the installed version.
        versionCode = 10315
        leaveAndReturn()
        waitFor("Up to Date")
        rule.onNodeWithText("Version 1.3.15 is the latest.").assertExists()
        tap("Reinstall")

        // Hidden once the download starts; off the Quotas tab the failed download shows its error.
        rule.waitUntil(10_000) { rule.waitForIdle(); apkRequests.get() == 1 }
        rule.onNodeWithText("✦").performClick()
        waitFor("Update Failed")
        rule.onNodeWithText("SHA-256 mismatch", substring = true).assertExists()
        tap("Retry")
        waitFor("Permission Required")
        tap("Allow")
        val settings = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)

        // Back without granting it: the downloaded update still waits for the permission, and the
        // resume's check doesn't replace it.
        leaveAndReturn()
        rule.waitForIdle()
        rule.onNodeWithText("Permission Required").assertExists()

        // Allowed on the settings page: coming back continues the install.
        tap("Allow")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        leaveAndReturn()
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }
}
