/*
 * On process start, calls Alerts.createChannels and then FcmService.init, both with the
 * application as context.
 */
package vn.fenverio.camai

import android.app.Application
import vn.fenverio.camai.notify.Alerts
import vn.fenverio.camai.notify.FcmService

class CamAiApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Alerts.createChannels(this)
        FcmService.init(this)
    }
}
