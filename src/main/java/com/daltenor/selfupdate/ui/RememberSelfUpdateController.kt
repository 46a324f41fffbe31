package com.daltenor.selfupdate.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.daltenor.selfupdate.SelfUpdateController

/** The app's preferences file, and the key of the setting that overrides the manifest URL. */
const val UPDATE_PREFS_NAME = "aimon_prefs"
const val KEY_UPDATE_MANIFEST_URL = "update_manifest_url"

/**
 * One controller per composition, running on the composition's scope. The manifest URL comes from
 * the [KEY_UPDATE_MANIFEST_URL] setting when it is set (e.g. a local update server), otherwise the
 * controller's own URL is used.
 */
@Composable
fun rememberSelfUpdateController(isDebug: Boolean): SelfUpdateController {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    return remember(isDebug) {
        val manifestUrl = context.getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_UPDATE_MANIFEST_URL, null)
        if (manifestUrl.isNullOrBlank()) {
            SelfUpdateController(context, scope)
        } else {
            SelfUpdateController(context, scope, manifestUrl)
        }
    }
}
