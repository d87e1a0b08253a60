package vn.fenverio.camai.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import vn.fenverio.camai.notify.Alerts
import vn.fenverio.camai.notify.FcmService
import vn.fenverio.camai.notify.LanAlertService

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()
    /**
     * Registered as a property so it exists before the activity starts; a denial is ignored.
     */
    private val notifPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CamAiRoot(vm) }
        // POST_NOTIFICATIONS is a runtime permission only from API 33; it is requested on every
        // create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handle(intent) }

    // Mỗi lần mở app (hoặc quay lại từ app khác): khởi động dịch vụ cảnh báo, làm mới token push
    // và tải lại danh sách nếu đang ở màn EVENTS.
    override fun onResume() {
        super.onResume()
        if (vm.session.loggedIn) {
            LanAlertService.start(this)
            FcmService.requestToken(this)
            if (vm.ui.value.screen == Screen.EVENTS) vm.refresh()
        }
    }

    private fun handle(i: Intent?) {
        val eid = i?.getStringExtra(Alerts.EXTRA_EVENT) ?: return
        // Chuyển sang đúng site của sự kiện trước khi mở chi tiết.
        i.getStringExtra(Alerts.EXTRA_SITE)?.let { vm.switchSite(it) }
        // Extras are removed even when logged out, so that event is not opened after login.
        if (vm.session.loggedIn) vm.openEvent(eid)
        // Xoá extra sau khi xử lý để intent không bị xử lý lại.
        i.removeExtra(Alerts.EXTRA_SITE); i.removeExtra(Alerts.EXTRA_EVENT)
    }
}
