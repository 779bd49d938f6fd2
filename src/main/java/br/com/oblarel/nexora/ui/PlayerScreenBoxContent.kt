/*
 * Draws the player's overlay controls on top of the video inside a box whose size decides between
 * compact and regular dimensions. The class is handed the player and a set of Compose state
 * holders owned elsewhere; Content reads them to draw and writes some of them back from click
 * handlers. A top bar with back button and quality badge, a bottom overlay with title, progress,
 * time and transport and track option buttons, a buffering spinner, an error card and a track
 * selection panel are emitted in that order, so later ones draw over earlier ones.
 */
package br.com.oblarel.nexora.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import br.com.oblarel.nexora.ui.theme.nexoraBackground
import br.com.oblarel.nexora.ui.theme.nexoraCoral
import br.com.oblarel.nexora.ui.theme.nexoraMuted
import br.com.oblarel.nexora.ui.theme.nexoraPurple
import br.com.oblarel.nexora.ui.theme.nexoraWhite

/**
 * Holds no state of its own: every MutableState parameter is shared with the caller, so writes
 * here (activePanel, playbackFailure, isBuffering) are seen by whoever created them and trigger
 * recomposition there too.
 */
internal class PlayerScreenBoxContent(
    private val onBack: () -> Unit,
    private val videoHeight: MutableIntState,
    private val title: String,
    private val currentPosition: MutableLongState,
    private val bufferedPosition: MutableLongState,
    private val duration: MutableLongState,
    private val player: ExoPlayer,
    private val playFocus: FocusRequester,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
    private val tracks: MutableState<Tracks>,
    private val activePanel: MutableState<TrackPanel?>,
    private val isBuffering: MutableState<Boolean>,
    private val playbackFailure: MutableState<PlayerFailure?>,
    private val retryFocus: FocusRequester,
) {
    /**
     * Must be called inside a BoxWithConstraints so maxWidth and maxHeight are available and
     * align() positions each overlay inside that box.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Either dimension being small switches to compact sizes; for example a 960x540 dp box is
        // compact because 540 ≤ 620, while 1280x720 dp is not since both limits are exceeded.
        val compactControls = maxHeight <= 620.dp || maxWidth <= 900.dp
        val horizontalPadding = if (compactControls) 28.dp else 40.dp
        val overlayTopPadding = if (compactControls) 20.dp else 28.dp
        val seekButtonSize = if (compactControls) 44.dp else 48.dp
        val playButtonSize = if (compactControls) 58.dp else 64.dp
        val optionButtonWidth = if (compactControls) 82.dp else 92.dp
        val controlGap = if (compactControls) 12.dp else 16.dp
        val optionsGap = if (compactControls) 18.dp else 24.dp
        val topBarVerticalPadding = if (compactControls) 12.dp else 16.dp
        val bottomPadding = if (compactControls) 10.dp else 14.dp

        // TOP BAR
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.82f), Color.Transparent)
                    )
                )
                .padding(horizontal = horizontalPadding, vertical = topBarVerticalPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back only invokes the caller's callback; it does not touch the player or interact.
            PlayerSmallButton(Icons.AutoMirrored.Rounded.ArrowBack, "VOLTAR", onClick = onBack)
            // The weighted spacer absorbs all free width, pushing the quality badge to the far
            // right edge.
            Spacer(Modifier.weight(1f))
            // The badge text is derived from the current video height, so it changes whenever
            // videoHeight is updated by the caller.
            Text(
                qualityBadge(videoHeight.intValue),
                modifier = Modifier
                    .background(nexoraPurple.copy(alpha = 0.72f), RoundedCornerShape(4.dp))
                    .border(1.dp, nexoraCoral.copy(alpha = 0.9f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                color = nexoraWhite,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // BOTTOM OVERLAY
        Column(
            modifier = Modifier.align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.82f),
                            Color.Black.copy(alpha = 0.97f),
                        )
                    )
                )
                .padding(start = horizontalPadding, end = horizontalPadding, top = overlayTopPadding, bottom = bottomPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Title
            Text(
                text = title.uppercase(), color = Color.White,
                fontSize = if (compactControls) 16.sp else 18.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.4.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )

            // Reading the three long states here makes the bar recompose on each position, buffer
            // or duration update.
            PlayerProgressBar(currentPosition.longValue, bufferedPosition.longValue, duration.longValue, modifier = Modifier.padding(top = 6.dp))

            // Shows elapsed and total time as two formatTime results joined by a slash.
            Text(
                formatTime(currentPosition.longValue) + " / " + formatTime(duration.longValue),
                color = nexoraMuted, fontSize = 10.sp, modifier = Modifier.padding(top = 3.dp),
            )

            // CONTROLES CENTRALIZADOS
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Seek Back Button
                PlayerCircleButton(
                    Icons.Rounded.Replay10,
                    "Voltar 10 segundos",
                    sizeDp = seekButtonSize,
                    onClick = { player.seekBack(); interact(controlsVisible, interactionTick) },
                )
                
                // Transport buttons use controlGap, which is 12 dp when compact and 16 dp
                // otherwise.
                Spacer(Modifier.width(controlGap))

                // Play/Pause
                PlayerCircleButton(
                    if (isPlaying.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = if (isPlaying.value) "Pausar" else "Reproduzir",
                    sizeDp = playButtonSize,
                    modifier = Modifier.focusRequester(playFocus),
                    isPrimary = true,
                    onClick = {
                        if (player.isPlaying) player.pause() else player.play()
                        interact(controlsVisible, interactionTick)
                    },
                )
                
                Spacer(Modifier.width(controlGap))

                // Seek Forward Button
                PlayerCircleButton(
                    Icons.Rounded.Forward10,
                    "Avançar 10 segundos",
                    sizeDp = seekButtonSize,
                    onClick = { player.seekForward(); interact(controlsVisible, interactionTick) },
                )
                
                // A wider gap (18 or 24 dp) visually separates the transport group from the option
                // buttons in the same centered row.
                Spacer(Modifier.width(optionsGap))

                // Auxiliares centralizados ao lado
                PlayerOptionButton(
                    Icons.AutoMirrored.Rounded.VolumeUp, "ÁUDIO",
                    selectedAudioLabel(tracks.value), width = optionButtonWidth,
                    onClick = { activePanel.value = TrackPanel.AUDIO; interact(controlsVisible, interactionTick) },
                )
                // Option buttons only set activePanel; the panel itself is drawn further below
                // when that state is non-null, and each label comes from the current Tracks
                // snapshot.
                PlayerOptionButton(
                    Icons.Rounded.Subtitles, "LEGENDAS",
                    selectedSubtitleLabel(tracks.value), width = optionButtonWidth,
                    onClick = { activePanel.value = TrackPanel.SUBTITLES; interact(controlsVisible, interactionTick) },
                )
                // The quality button shows the same text as the top badge, both computed from
                // videoHeight.
                PlayerOptionButton(
                    Icons.Rounded.HighQuality, "QUALIDADE",
                    qualityBadge(videoHeight.intValue), width = optionButtonWidth,
                    onClick = { activePanel.value = TrackPanel.QUALITY; interact(controlsVisible, interactionTick) },
                )
            }
        }

        // BUFFERING SPINNER
        if (isBuffering.value) {
            // Drawn after the bottom overlay so the spinner sits above it in the box center; it is
            // shown only while isBuffering is true.
            CircularProgressIndicator(
                color = nexoraCoral, strokeWidth = 4.dp,
                modifier = Modifier.align(Alignment.Center).size(52.dp),
            )
        }

        // ERROR DIALOG
        playbackFailure.value?.let { failure ->
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(10.dp))
                    .background(nexoraBackground.copy(alpha = 0.92f))
                    .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 28.dp, vertical = 20.dp),
            ) {
                // The card appears only while playbackFailure holds a value and is drawn over the
                // spinner because it comes later in the box.
                Text(failure.message, color = Color.White, fontSize = 15.sp)
                Text(
                    "Código: ${failure.diagnosticCode}",
                    color = nexoraMuted,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
                )
                // Retry clears the failure first so the card disappears, sets isBuffering so the
                // spinner shows before the player reports its own state, then prepare()
                // re-prepares the player, which is needed after a Media3 error before play() can
                // resume.
                PlayerSmallButton(
                    Icons.Rounded.Refresh,
                    "TENTAR NOVAMENTE",
                    modifier = Modifier.focusRequester(retryFocus),
                    onClick = {
                        playbackFailure.value = null
                        isBuffering.value = true
                        player.prepare()
                        player.play()
                        interact(controlsVisible, interactionTick)
                    },
                )
            }
        }

        // TRACK SELECTION PANEL (overlay lateral)
        val panel = activePanel.value
        // The panel value is read once into a local so the onSelect lambda applies the choice to
        // the same panel that was rendered, even if activePanel changes before the callback runs.
        if (panel != null) {
            // Choosing a track applies it, closes the panel and calls interact; closing without a
            // choice only clears activePanel and skips interact. Aligned to the center end, the
            // panel draws last and so covers every other overlay.
            TrackSelectionPanel(
                panel = panel,
                tracks = tracks.value,
                onSelect = { choice ->
                    applyTrackChoice(player, panel, choice)
                    activePanel.value = null
                    interact(controlsVisible, interactionTick)
                },
                onClose = { activePanel.value = null },
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 44.dp),
            )
        }
    }
}
