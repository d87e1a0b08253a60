package vn.fenverio.camai

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import vn.fenverio.camai.data.Api
import vn.fenverio.camai.data.Session

/** Every view in the resumed activity's window (Compose hosts AndroidViews inside it). */
fun activityViews(): List<View> {
    fun all(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.children?.flatMap { all(it) } ?: emptySequence())
    return all(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single().window.decorView).toList()
}

class DownloadsTest : AppTest() {

    @Test fun savedClipPlaysSharesAndDeletes() {
        login()
        val api = Api(ctx, Session.get(ctx))
        val mp4 = api.downloadClip(stub.url, api.events(stub.url).first { it.id == "ev2" }) {}
        launch()
        see("Clip đã lưu").performClick()
        see("Có người ở quầy ngoài giờ", true).performClick()
        until { activityViews().any { it is PlayerView } }
        see("Gửi").performClick()
        val chooser = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://vn.fenverio.camai.files/clips/clip-ev2.mp4", uri.toString())
        see("Xoá").performClick()
        see("Xoá clip này?")
        see("Xoá").performClick()
        see("Chưa có clip nào được lưu")
        assertFalse(mp4.exists())
    }
}
