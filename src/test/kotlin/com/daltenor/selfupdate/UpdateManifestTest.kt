/*
 * Checks UpdateManifest.fromJson on single-app manifests and on catalogues held under "apps". The
 * tests cover which entry is chosen for a target application id, how relative URLs resolve against
 * a base URL and how the hash is normalised. They also check which inputs are rejected with
 * IllegalArgumentException.
 */
package com.daltenor.selfupdate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manifest rules every update check rests on (org.json is the platform's, hence Robolectric). */
@RunWith(RobolectricTestRunner::class)
class UpdateManifestTest {
    /**
     * An uppercase 64-character hash; the check at 530 shows that it comes back lowercase.
     */
    private val sha = "AB".repeat(32)
    private fun app(id: String, extra: String = "") =
        """{"applicationId":"$id","versionCode":10400,"versionName":"1.4.0","apkUrl":"apk/aimon.apk","sha256":"$sha"$extra}"""

    @Test
    fun theCatalogueEntryOfThisAppIsFoundAndChecked() {
        // The target id ends in ".debug", yet the entry without that suffix is chosen, as 528
        // asserts.
        val catalogue = """{"apps":{"com.other":${app("com.other")},"com.daltenor.aimon":${app("com.daltenor.aimon",
            ""","latest":{"packageUrl":"latest.apk","sha256":"${"c".repeat(64)}"}""")}}}"""
        val manifest = UpdateManifest.fromJson(catalogue, "http://127.0.0.1:8099/android/", "com.daltenor.aimon.debug")
        assertEquals("com.daltenor.aimon", manifest.applicationId)
        assertEquals("http://127.0.0.1:8099/android/apk/aimon.apk", manifest.apkUrl)
        assertEquals("ab".repeat(32), manifest.sha256)
        // The reinstall manifest takes the "latest" packageUrl, which resolves against the same
        // base URL.
        assertEquals("http://127.0.0.1:8099/android/latest.apk", manifest.toReinstallManifest().apkUrl)

        // A sole entry is taken only when no app is named; a named app must be there and match.
        assertEquals("com.other", UpdateManifest.fromJson("""{"apps":{"x":${app("com.other")}}}""").applicationId)
        // A sole entry is rejected once a named app doesn't match it, and so is a single-app
        // manifest for another id.
        assertThrows(IllegalArgumentException::class.java) {
            UpdateManifest.fromJson("""{"apps":{"x":${app("com.other")}}}""", targetApplicationId = "com.daltenor.aimon")
        }
        assertThrows(IllegalArgumentException::class.java) {
            UpdateManifest.fromJson(app("com.other"), targetApplicationId = "com.daltenor.aimon.debug")
        }
        // A three-character hash is rejected.
        assertThrows(IllegalArgumentException::class.java) { UpdateManifest.fromJson(app("a").replace(sha, "abc")) }
    }
}
