/*
 * Tests the app update path against the stub. A newer version is downloaded into files/updates and
 * handed to the installer through a content URI. The same version code is not offered. A wrong
 * SHA-256 makes the download throw and leaves no file behind.
 */
package vn.fenverio.camai

import android.content.Intent
import androidx.compose.ui.test.performClick
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.CamAiStub
import vn.fenverio.camai.data.Api
import vn.fenverio.camai.data.AppUpdate
import vn.fenverio.camai.data.Session

class UpdateTest : AppTest() {
    @Test fun newerUpdateIsDownloadedAndInstalled() {
        login()
        val vm = launch()
        see("Cài đặt").performClick()
        see("Kiểm tra cập nhật").performClick()
        see("Có bản mới 0.14.0")
        see("Tải bản mới").performClick()
        until { shadowOf(ctx).peekNextStartedActivity() != null }
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content://vn.fenverio.camai.files/updates/camai-1400.apk", i.data.toString())
        // The saved file must be exactly as long as the size the update announced.
        assertEquals(vm.ui.value.appUpdate!!.size, File(ctx.filesDir, "updates/camai-1400.apk").length())
    }

    @Test fun sameVersionIsNotOffered() {
        val seed = JSONObject(File("stubs/seed.json").readText())
        // A copy of the seed whose versionCode equals the app's own is served by a new stub, so
        // nothing newer exists.
        seed.getJSONObject("app").put("versionCode", BuildConfig.VERSION_CODE)
        val f = File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }
        stub.stop(); stub = CamAiStub(f).start(0)
        login()
        val vm = launch()
        see("Cài đặt").performClick()
        see("Kiểm tra cập nhật").performClick()
        see("Đang dùng bản mới nhất")
        assertNull(vm.ui.value.appUpdate)
    }

    @Test fun wrongChecksumIsRefused() {
        login()
        val api = Api(ctx, Session.get(ctx))
        val u = api.appUpdate(stub.url)
        // Keeps the version and size but replaces the real checksum with a different one.
        val bad = AppUpdate(u.version, u.versionCode, "0".repeat(64), u.size)
        // Only an IOException counts as refusal; a normal return fails the test.
        try { api.downloadAppUpdate(stub.url, bad) {}; throw AssertionError("accepted") } catch (_: IOException) {}
        assertFalse(File(ctx.filesDir, "updates/camai-1400.apk").exists())
    }
}
