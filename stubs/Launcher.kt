// Host stand-in: starts the app here, where Robolectric plays the Android device (Android SDK 35).
// It does the host's part only: installs the Keystore stand-in, gives the phone a Wi-Fi network with
// Internet, starts CamAiApp and MainActivity, prints the texts of the first screen and writes its
// picture to target/camai-screen.png. The app talks to the server stand-in at
// 127.0.0.1:CAMAI_STUB_PORT (default 5080); with CAMAI_USER and CAMAI_PASSWORD set, it logs in there
// first. Run: mvn -o -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import vn.fenverio.camai.data.Api
import vn.fenverio.camai.data.LanScan
import vn.fenverio.camai.data.Session
import vn.fenverio.camai.ui.MainActivity

/** Gives the phone Wi-Fi with validated Internet ([on]) or no network at all. */
fun hostNetwork(ctx: Context, on: Boolean) {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance().takeIf { on }?.also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Draws [a]'s window onto a new Bitmap, as the phone draws a frame (needs GraphicsMode NATIVE). */
fun drawWindow(a: Activity): Bitmap = a.window.decorView.let { v ->
    Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        AndroidKeyStoreStub.install()
        hostNetwork(app, true)
        System.getenv("CAMAI_USER")?.let {
            val server = "http://127.0.0.1:" + (System.getenv("CAMAI_STUB_PORT") ?: LanScan.PORT)
            Api(app, Session.get(app)).loginAndRegister(server, it, System.getenv("CAMAI_PASSWORD") ?: "", false)
        }
        val sc = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        Thread.sleep(2000)   // the first refresh, when logged in
        compose.waitForIdle()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
        sc.onActivity { a ->
            File("target/camai-screen.png").outputStream().use { drawWindow(a).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("→ target/camai-screen.png")
    }
}
