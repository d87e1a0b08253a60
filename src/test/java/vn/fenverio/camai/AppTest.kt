package vn.fenverio.camai

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub
import stubs.CamAiStub
import stubs.hostNetwork
import vn.fenverio.camai.data.Api
import vn.fenverio.camai.data.Session
import vn.fenverio.camai.data.Sites
import vn.fenverio.camai.ui.AppViewModel
import vn.fenverio.camai.ui.MainActivity

/** Robolectric host with the server stand-in on 127.0.0.1, Wi-Fi with Internet, and the keystore stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val ctx: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var stub: CamAiStub
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun host() {
        AndroidKeyStoreStub.install()
        // The process-wide session cache outlives each test's storage: pin it to this test's before
        // an earlier test's threads can fill it again.
        Session.forget(Sites.MAIN); Session.get(ctx)
        // AndroidViewModelFactory and FileProvider keep the first test's Application and files dir in
        // statics: drop them so this test's are used.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        stub = CamAiStub().start(0)
        network(true)
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun down() = stub.stop()

    fun network(on: Boolean) = hostNetwork(ctx, on)

    fun login(user: String = "admin", s: Session = Session.get(ctx)) =
        Api(ctx, s).loginAndRegister(stub.url, user, "${user}123", false)

    fun launch(i: Intent? = null): AppViewModel {
        scenario = if (i == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(i)
        var vm: AppViewModel? = null
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm!!
    }

    /** Waits for a node with [text] and returns the last one (a button comes after a title of the same word). */
    fun see(text: String, sub: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, sub).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, sub).onLast()
    }

    /** Waits until [vm]'s jobs have ended but its Bus collector: both refreshes of the start (view model, onResume) included. */
    fun settled(vm: AppViewModel) = until { vm.viewModelScope.coroutineContext.job.children.count() <= 1 }

    /** Waits for [check], running what the app posted to the main thread meanwhile. */
    fun until(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }
}
