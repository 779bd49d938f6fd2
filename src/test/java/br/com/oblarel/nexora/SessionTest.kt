/*
 * Tests sign-in, session restore at start and sign-out through NexoraViewModel. SecureSessionStore
 * is checked directly to see what was persisted. start waits for the login screen before
 * returning, and answer swaps in a dispatcher that returns one fixed response to every request.
 */
package br.com.oblarel.nexora

import androidx.test.core.app.ApplicationProvider
import br.com.oblarel.nexora.data.LoginResult
import br.com.oblarel.nexora.data.SecureSessionStore
import kotlinx.serialization.json.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign in, restore at start and sign out, against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val rule = StandInRule()
    /**
     * Built on the same application context as the view models, so it reads what they saved.
     */
    private val store = SecureSessionStore(ApplicationProvider.getApplicationContext())

    private fun start() = NexoraViewModel(ApplicationProvider.getApplicationContext()).also { vm -> vm.await { it.screen == AppScreen.LOGIN } }

    private fun answer(response: MockResponse) {
        rule.standIn.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = response
        }
    }

    @Test
    fun goodSignInStoresTheAccountAndASecondTapIsIgnored() {
        val vm = start()
        vm.login("demo", "nexora123")
        // The second call arrives while the first is in flight, and only one POST may reach the
        // server.
        vm.login("demo", "nexora123")
        val state = vm.await { it.catalogPreparation == CatalogPreparation.READY }
        assertEquals(AppScreen.PROFILES, state.screen)
        assertEquals("demo", store.load()?.username)
        // takeRequest returns null after 100 ms with nothing queued, which ends the sequence. This
        // drains every request recorded since the server started.
        val logins = generateSequence { rule.standIn.server.takeRequest(100, java.util.concurrent.TimeUnit.MILLISECONDS) }
            .count { it.method == "POST" }
        assertEquals(1, logins)
    }

    @Test
    fun wrongPasswordShowsTheServiceMessageAndStoresNothing() {
        val vm = start()
        vm.login("demo", "errada")
        val state = vm.await { it.loginError != null }
        assertEquals("Usuário ou senha incorretos.", state.loginError)
        assertEquals(AppScreen.LOGIN, state.screen)
        assertNull(store.load())
    }

    @Test
    fun serviceFailuresShowTheirMessages() {
        val vm = start()
        // Each response maps to a LoginResult message. A non-JSON body and a JSON body lacking the
        // expected fields both count as protocol errors.
        listOf(
            MockResponse().setResponseCode(429) to LoginResult.RateLimited().message,
            MockResponse().setResponseCode(503) to LoginResult.ServiceUnavailable().message,
            MockResponse().setBody("<html>") to LoginResult.ProtocolError().message,
            MockResponse().setBody("""{"success": true, "xtream": {"user_info": {"auth": 1}}}""") to LoginResult.ProtocolError().message,
            MockResponse().setResponseCode(401) to LoginResult.InvalidCredentials().message,
        ).forEach { (response, message) ->
            answer(response)
            vm.login("demo", "nexora123")
            // Waiting for authenticating to clear ensures each login has finished before the next
            // response is installed.
            assertEquals(message, vm.await { !it.authenticating }.loginError)
        }
        // With the server stopped the connection fails, which must give the network error and
        // leave nothing stored.
        rule.standIn.server.shutdown()
        vm.login("demo", "nexora123")
        assertEquals(LoginResult.NetworkError().message, vm.await { !it.authenticating }.loginError)
        assertNull(store.load())
    }

    @Test
    fun storedAccountIsCheckedAgainAtStart() {
        store.save("demo", "nexora123", JsonObject(emptyMap()))
        // No login call is made, so the stored account alone must carry the view model to profiles
        // with the full catalog.
        val vm = NexoraViewModel(ApplicationProvider.getApplicationContext())
        val state = vm.await { it.catalogPreparation == CatalogPreparation.READY }
        assertEquals(AppScreen.PROFILES, state.screen)
        assertEquals(5, state.catalog.movies.size)
    }

    @Test
    fun rejectedStoredAccountIsWipedAndNetworkFailureKeepsIt() {
        store.save("demo", "antiga", JsonObject(emptyMap()))
        // A stored password the service rejects is wiped and the error is shown on the login
        // screen.
        val rejected = NexoraViewModel(ApplicationProvider.getApplicationContext()).await { it.screen == AppScreen.LOGIN }
        assertEquals("Usuário ou senha incorretos.", rejected.loginError)
        assertNull(store.load())

        store.save("demo", "nexora123", JsonObject(emptyMap()))
        rule.standIn.server.shutdown()
        // A network failure at start shows its error but keeps the stored account.
        val offline = NexoraViewModel(ApplicationProvider.getApplicationContext()).await { it.screen == AppScreen.LOGIN }
        assertEquals(LoginResult.NetworkError().message, offline.loginError)
        assertEquals("nexora123", store.load()?.password)
    }

    @Test
    fun logoutWipesTheStoreAndDropsTheLoad() {
        val vm = start()
        vm.login("demo", "nexora123")
        vm.await { it.catalogPreparation == CatalogPreparation.LOADING }
        // Logout during loading must reset the state to its default on the login screen at once.
        vm.logout()
        assertEquals(NexoraUiState(screen = AppScreen.LOGIN), vm.uiState.value)
        Thread.sleep(1_500)
        // After a pause, running the looper once must show that the cancelled load changed
        // nothing.
        assertEquals(NexoraUiState(screen = AppScreen.LOGIN), vm.await { true })
        assertNull(store.load())
    }
}
