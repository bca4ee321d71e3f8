/*
 * Checks that AppUpdateInfo.parse trims paths and notes, falls back to DEFAULT_NOTES_PATH for a
 * blank notes_path, refuses a blank download_path, and that isNewer and apkUrl decide and build
 * the update as expected.
 */
package net.telvetra.client.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdateInfoTest {

    @Test
    fun parsesManifestAndDecidesUpdate() {
        val info = AppUpdateInfo.parse(
            """{"version_code": 131, "download_path": " apk/client.apk ", "mandatory": true, "notes_path": " "}""",
        )
        assertEquals(131, info.versionCode)
        assertEquals("apk/client.apk", info.downloadPath)
        assertTrue(info.mandatory)
        assertEquals(AppUpdateInfo.DEFAULT_NOTES_PATH, info.notesPath)
        assertEquals("Fixes", info.withNotes("  Fixes\n").notes)
        // isNewer is strict: 131 beats 130, equal codes do not.
        assertTrue(AppUpdateInfo.isNewer(info.versionCode, 130))
        assertFalse(AppUpdateInfo.isNewer(130, 130))
        // A relative path is joined to the base with one slash; a full URL, even with a leading
        // space, is returned trimmed and the base is ignored.
        assertEquals("http://127.0.0.1:8000/apk/client.apk", AppUpdateInfo.apkUrl("http://127.0.0.1:8000", info.downloadPath))
        assertEquals("https://cdn.test/c.apk", AppUpdateInfo.apkUrl("http://127.0.0.1:8000", " https://cdn.test/c.apk"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesManifestWithoutDownloadPath() {
        AppUpdateInfo.parse("""{"version_code": 131, "download_path": "  "}""")
    }
}
