/*
 * A JUnit rule that installs the keystore stub, starts RedmaxStandIn and exports its base URL as a
 * system property before each test, then tears both down afterwards. await lets tests block on
 * view model state while Robolectric's paused main looper is advanced by hand.
 */
package br.com.oblarel.nexora

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource
import stubs.AndroidKeyStoreStub
import stubs.RedmaxStandIn

/** Installs the keystore stand-in and starts the Redmax stand-in, with the app pointed at it. */
class StandInRule : ExternalResource() {
    val standIn = RedmaxStandIn(BuildConfig.REDMAX_LOGIN_PATH)

    override fun before() {
        AndroidKeyStoreStub.install()
        // AndroidViewModelFactory keeps the first Application it saw; each Robolectric test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // start returns the server's base URL, which the app reads from this property.
        System.setProperty("redmax.api.base.url", standIn.start())
    }

    override fun after() {
        standIn.server.shutdown()
        System.clearProperty("redmax.api.base.url")
    }
}

/** Runs the main looper until the state matches, as the app's own looper would. */
fun NexoraViewModel.await(predicate: (NexoraUiState) -> Boolean): NexoraUiState {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        // Runs every task queued on the main looper, so posted state updates land before the
        // check.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        val state = uiState.value
        if (predicate(state)) return state
        check(System.currentTimeMillis() < end) { "Timed out in $state" }
        Thread.sleep(20)
    }
}
