package com.daltenor.aimon

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.daltenor.selfupdate.ui.KEY_UPDATE_MANIFEST_URL
import com.daltenor.selfupdate.ui.UPDATE_PREFS_NAME
import dev.fenvomex.antimatter.saveScreenshot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the host's part of running the app on Robolectric, the device here. It launches
 * MainActivity as the launcher does (or with a link as its data, as the system delivers one), taps
 * the texts given in app.taps in turn (a person's taps, e.g. a link dialog's "Connect"), lets the
 * app run for app.seconds against the stand-in server, then prints what the screen shows and saves
 * target/screenshots/app.png. It is no test (surefire runs it only when named); the README gives
 * the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The self-update manifest is a setting; a run points it at the update stand-in.
        context.getSharedPreferences(UPDATE_PREFS_NAME, android.content.Context.MODE_PRIVATE).edit()
            .putString(KEY_UPDATE_MANIFEST_URL, System.getProperty("app.updateUrl", "http://127.0.0.1:8099/software/android/"))
            .commit()
        val link = System.getProperty("app.link").orEmpty()
        val intent = Intent(context, MainActivity::class.java).apply {
            if (link.isBlank()) action = Intent.ACTION_MAIN else {
                action = Intent.ACTION_VIEW
                data = Uri.parse(link)
            }
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            for (tap in System.getProperty("app.taps").orEmpty().split(',').filter { it.isNotBlank() }) {
                compose.waitUntil(15_000) { compose.onAllNodes(hasText(tap)).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText(tap).performClick()
            }
            val end = System.currentTimeMillis() + 1_000L * (System.getProperty("app.seconds")?.toLongOrNull() ?: 15)
            while (System.currentTimeMillis() < end) {
                Thread.sleep(200)
                compose.waitForIdle()
            }
            println(compose.onAllNodes(isRoot()).printToString())
            scenario.onActivity { println("Screenshot: " + saveScreenshot("app.png").absolutePath) }
        }
    }
}
