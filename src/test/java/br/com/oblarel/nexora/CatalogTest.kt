/*
 * Tests NexoraViewModel under Robolectric against the server started by StandInRule. signIn puts a
 * dispatcher in front of that server that asks the panel lambda first and falls back to the
 * default answers when it returns null. Reassigning panel mid-test therefore makes chosen requests
 * fail or block. await advances the main looper until the UI state matches.
 */
package br.com.oblarel.nexora

import androidx.test.core.app.ApplicationProvider
import br.com.oblarel.nexora.data.ContentType
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The catalog, profiles, browsing and playback addresses, through the view model and the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule
    val rule = StandInRule()
    /**
     * Lazy, so the view model is created inside the test, after the rule has set the base URL
     * property and reset the view model factory.
     */
    private val vm by lazy { NexoraViewModel(ApplicationProvider.getApplicationContext()) }
    private var panel: (RecordedRequest) -> MockResponse? = { null }

    private fun signIn(): NexoraUiState {
        rule.standIn.server.dispatcher = object : Dispatcher() {
            // Runs on the server's thread, so panel is read there on every request.
            override fun dispatch(request: RecordedRequest) = panel(request) ?: rule.standIn.dispatch(request)
        }
        // Login is sent only once the view model has reached the login screen.
        vm.await { it.screen == AppScreen.LOGIN }
        vm.login("demo", "nexora123")
        return vm.await { it.catalogPreparation == CatalogPreparation.READY }
    }

    @Test
    fun catalogIsNewestFirstWithoutYearTagsAndTheFeaturedMovieEnriched() {
        val catalog = signIn().catalog
        // The id order checks newest-first sorting and the titles check that year tags were
        // stripped. Only the first movie has a director, while the second does not.
        assertEquals(listOf(101, 102, 103, 104, 105), catalog.movies.map { it.id })
        assertEquals(listOf("Rota de Fuga", "Maré Alta", "Risos em Família"), catalog.movies.take(3).map { it.title })
        assertEquals(listOf("Horizonte", "Órbita"), catalog.series.map { it.title })
        assertEquals(listOf("1", "2", "3"), catalog.visibleCategories(ContentType.MOVIE).map { it.id })
        assertEquals("Lia Torres", catalog.movies[0].director)
        assertNull(catalog.movies[1].director)
    }

    @Test
    fun failingPanelGivesErrorAndRetryKeepsProfileAndCategory() {
        signIn()
        vm.selectProfile("demo")
        vm.selectCategory(ContentType.MOVIE, "2")
        // Every API call now answers 500, while other paths still get the default answers.
        panel = { if (it.path!!.startsWith("/player_api.php")) MockResponse().setResponseCode(500) else null }
        vm.retryCatalog()
        val failed = vm.await { it.catalogPreparation == CatalogPreparation.ERROR }
        assertEquals("Não foi possível carregar o catálogo. Tente novamente.", failed.errorMessage)
        panel = { null }
        vm.retryCatalog()
        // After the failure, a second retry succeeds without losing the chosen profile or movie
        // category.
        val ready = vm.await { it.catalogPreparation == CatalogPreparation.READY }
        assertEquals("demo", ready.activeProfile)
        assertEquals("2", ready.selectedMovieCategoryId)
        vm.showProfiles()
        assertEquals(AppScreen.PROFILES, vm.uiState.value.screen)
    }

    @Test
    fun profileWaitsForTheCatalogAndCategoriesFallBackToAll() {
        val release = CountDownLatch(1)
        signIn()
        // Blocks the server thread on the latch for API calls, holding the catalog in LOADING. It
        // then returns null, so the default answers follow.
        panel = { if (it.path!!.startsWith("/player_api.php")) release.await()
            null }
        vm.retryCatalog()
        vm.await { it.catalogPreparation == CatalogPreparation.LOADING }
        vm.selectProfile("demo")
        // Choosing a profile while loading leaves the screen unchanged.
        assertEquals(AppScreen.PROFILES, vm.uiState.value.screen)
        release.countDown()
        vm.await { it.catalogPreparation == CatalogPreparation.READY }
        vm.selectProfile("demo")
        assertEquals(AppScreen.BROWSE, vm.uiState.value.screen)

        vm.selectCategory(ContentType.MOVIE, "4")
        // Category "4" is not among the visible movie categories 1 to 3, so the selection falls
        // back to null, meaning all.
        assertNull(vm.uiState.value.selectedMovieCategoryId)
        vm.selectCategory(ContentType.MOVIE, "1")
        val state = vm.uiState.value
        assertEquals(listOf(101, 104), state.catalog.filteredItems(ContentType.MOVIE, state.selectedMovieCategoryId).map { it.id })
    }

    @Test
    fun seriesEpisodesAreSortedBySeasonAndNumber() {
        val series = signIn().catalog.series.first()
        vm.openItem(series)
        val state = vm.await { it.selectedSeriesInfo != null }
        assertEquals(AppScreen.SERIES_DETAILS, state.screen)
        // Episodes come back ordered by season first, then by number within the season.
        assertEquals(listOf(2011, 2012, 2021, 2022), state.selectedSeriesInfo!!.episodes.map { it.id })
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1, 2 to 2), state.selectedSeriesInfo!!.episodes.map { it.season to it.number })
    }

    @Test
    fun playbackAddressesAndResume() {
        val state = signIn()
        // The base URL ends in a slash, so the expected addresses are plain concatenations.
        val base = rule.standIn.server.url("/").toString()
        vm.openItem(state.catalog.movies[0])
        vm.await { !it.detailsLoading }
        vm.playMovie(state.catalog.movies[0])
        // The address shape is base, "movie/", username, password, then the id with its container
        // extension.
        assertEquals("${base}movie/demo/nexora123/101.mkv", vm.await { it.screen == AppScreen.PLAYER }.playback!!.url)
        // Saving 30 000 of 100 000 ms makes the next play of the same movie resume at 30 000.
        vm.updatePlaybackProgress(30_000, 100_000)
        vm.goBack()
        assertEquals(AppScreen.DETAILS, vm.uiState.value.screen)
        vm.playMovie(state.catalog.movies[0])
        assertEquals(30_000L, vm.await { it.screen == AppScreen.PLAYER }.playback!!.resumePositionMs)

        vm.playMovie(state.catalog.movies[4])
        // Movie 105 gets an mp4 extension, so the extension is taken per item.
        assertTrue(vm.await { it.playback?.url?.endsWith("/105.mp4") == true }.playback!!.url.startsWith("${base}movie/"))

        val series = state.catalog.series[0]
        // Opens the series and waits for its info inside the argument, then plays its first
        // episode, 2011.
        vm.playEpisode(series, vm.run { openItem(series); await { it.selectedSeriesInfo != null } }.selectedSeriesInfo!!.episodes[0])
        assertEquals("${base}series/demo/nexora123/2011.mkv", vm.uiState.value.playback!!.url)
        vm.goBack()
        assertEquals(AppScreen.SERIES_DETAILS, vm.uiState.value.screen)
    }
}
