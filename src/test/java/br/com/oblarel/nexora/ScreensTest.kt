/*
 * Tests MainActivity screens under Robolectric in a 960x540 dp landscape window, against the
 * server from StandInRule. until polls a condition while sleeping and idling Compose, failing
 * after 15 s. shows, gone and click are built on it, so every step waits for the text before
 * acting. The player test builds the overlay directly with fabricated tracks.
 */
package br.com.oblarel.nexora

import android.content.Intent
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import br.com.oblarel.nexora.ui.PlayerScreenBoxContent
import br.com.oblarel.nexora.ui.theme.NexoraTheme
import androidx.activity.compose.setContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The screens of MainActivity as a person uses them, against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class ScreensTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * StandInRule is the outer rule, so the server and base URL exist before the activity launches
     * and outlive it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /** Lets the main looper run between checks, as compose.waitUntil does not under Robolectric. */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    private fun shows(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * The index selects among nodes that share a text.
     */
    private fun click(text: String, index: Int = 0) {
        shows(text)
        compose.onAllNodesWithText(text)[index].performClick()
    }

    private fun browse() {
        // Using the activity as the store owner returns the same view model instance the screens
        // use.
        val vm = ViewModelProvider(compose.activity)[NexoraViewModel::class.java]
        until { vm.uiState.value.screen == AppScreen.LOGIN }
        vm.login("demo", "nexora123")
        until { vm.uiState.value.catalogPreparation == CatalogPreparation.READY }
        // Clicking the profile name enters browsing.
        click("demo")
    }

    @Test
    fun startShowsSignInWhenNoSessionIsStored() {
        shows("ENTRAR")
        compose.onNodeWithText("Usuário").assertExists()
        compose.onNodeWithText("Senha").assertExists()
    }

    @Test
    fun detailsMyListAndTrailer() {
        browse()
        click("Filmes")
        click("Rota de Fuga")
        shows("Um piloto aposentado aceita uma última corrida pela fronteira.")
        compose.onNodeWithText("Elenco: Ana Prado, Caio Mendes").assertExists()
        listOf("Ação", "Suspense", "Drama").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Crime").assertDoesNotExist()
        click("TRAILER")
        // Robolectric records started activities instead of launching them. The trailer button
        // must have fired an ACTION_VIEW intent with the trailer address.
        val intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.youtube.com/watch?v=nexora101", intent.dataString)
        click("MINHA LISTA")
        shows("NA MINHA LISTA")
        click("VOLTAR")
        click("Filmes")
        click("Maré Alta")
        shows("Direção: Rui Sá")
        // The second movie has no trailer, so its button is disabled.
        compose.onNodeWithText("TRAILER").assertIsNotEnabled()
        click("VOLTAR")

        click("Minha Lista")
        shows("REMOVER DA LISTA")
        // Index 1 picks the second node reading "Séries".
        click("Séries", 1)
        gone("REMOVER DA LISTA")
        click("Não assistidos")
        click("REMOVER DA LISTA")
        gone("REMOVER DA LISTA")
    }

    @Test
    fun playerShowsTheFailureAndRetriesThenGoesBack() {
        browse()
        click("Filmes")
        click("Maré Alta")
        click("ASSISTIR")
        shows("MARÉ ALTA")
        // The stream for this movie cannot be parsed by the player, so the failure panel shows the
        // error code name.
        shows("Código: ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED")
        // Counts every request the server has seen, so a retry that fetches the stream again
        // raises it.
        val streams = { standIn.standIn.server.requestCount }
        val before = streams()
        click("TENTAR NOVAMENTE")
        until { streams() > before }
        click("VOLTAR")
        shows("Direção: Rui Sá")
    }

    @Test
    fun trackPanelsChangeThePlayersSelection() {
        // An unprepared player plus hand-made Tracks let the overlay's track panels be checked
        // without any stream.
        val player = ExoPlayer.Builder(compose.activity).build()
        val video = TrackGroup(
            Format.Builder().setSampleMimeType("video/avc").setHeight(720).build(),
            Format.Builder().setSampleMimeType("video/avc").setHeight(1080).build()
        )
        val text = TrackGroup(Format.Builder().setSampleMimeType("text/vtt").setLanguage("pt").build())
        // Groups are built as format group, adaptive support, per-track support and per-track
        // selection. Here the 1080 track is selected, along with the single Portuguese subtitle.
        val tracks = Tracks(listOf(
            Tracks.Group(video, true, intArrayOf(C.FORMAT_HANDLED, C.FORMAT_HANDLED), booleanArrayOf(false, true)),
            Tracks.Group(text, false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(true))
        ))
        val content = PlayerScreenBoxContent(
            {}, mutableIntStateOf(1080), "Filme", mutableLongStateOf(0), mutableLongStateOf(0), mutableLongStateOf(0),
            player, FocusRequester(), mutableStateOf(true), mutableIntStateOf(0), mutableStateOf(false),
            mutableStateOf(tracks), mutableStateOf(null), mutableStateOf(false), mutableStateOf(null), FocusRequester()
        )
        // Replaces the activity's content with the overlay alone.
        compose.runOnUiThread { compose.activity.setContent { NexoraTheme { BoxWithConstraints { with(content) { Content() } } } } }
        click("LEGENDAS")
        click("Desligado")
        // Choosing "Desligado" disables the whole text track type.
        assertTrue(C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes)
        click("QUALIDADE")
        click("720p")
        // Choosing 720p overrides the video group with its first track, index 0.
        assertEquals(listOf(0), player.trackSelectionParameters.overrides[video]!!.trackIndices)
        player.release()
    }
}
