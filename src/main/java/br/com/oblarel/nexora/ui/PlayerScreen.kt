/*
 * Plays one PlaybackState in an ExoPlayer drawn on a SurfaceView and lays PlayerScreenBoxContent
 * over it while the controls are visible. Player callbacks and a one-second poll write into state
 * holders that the overlay also reads and writes, so the overlay always sees live values. Two
 * timed effects then react to those holders: one hides the controls after a quiet spell, and the
 * other moves focus to whichever control should receive the remote's keys.
 */
package br.com.oblarel.nexora.ui

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import br.com.oblarel.nexora.PlaybackState
import br.com.oblarel.nexora.NexoraViewModel
import kotlinx.coroutines.delay

/**
 * ExoPlayer on playback.url from the saved position, with PlayerScreenBoxContent over the video.
 * The controls hide after 5 s without interaction and come back on any key or click.
 */
@Composable
fun PlayerScreen(playback: PlaybackState, viewModel: NexoraViewModel) {
    val context = LocalContext.current
    // A new player is built whenever playback changes. It starts at resumePositionMs and plays as
    // soon as it is ready, and its seek back and forward steps are 10 s.
    val player = remember(playback) {
        ExoPlayer.Builder(context).setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(10_000).build().apply {
            setMediaItem(MediaItem.fromUri(playback.url), playback.resumePositionMs)
            prepare()
            playWhenReady = true
        }
    }
    val videoHeight = remember { mutableIntStateOf(0) }
    val currentPosition = remember { mutableLongStateOf(playback.resumePositionMs) }
    val bufferedPosition = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    val controlsVisible = remember { mutableStateOf(true) }
    val interactionTick = remember { mutableIntStateOf(0) }
    val isPlaying = remember { mutableStateOf(false) }
    val tracks = remember { mutableStateOf(Tracks.EMPTY) }
    val activePanel = remember { mutableStateOf<TrackPanel?>(null) }
    // Starts true so a spinner can show before the first state callback arrives.
    val isBuffering = remember { mutableStateOf(true) }
    val playbackFailure = remember { mutableStateOf<PlayerFailure?>(null) }
    val playFocus = remember { FocusRequester() }
    val retryFocus = remember { FocusRequester() }
    val screenFocus = remember { FocusRequester() }

    // Keyed on the same player, so replacing the player removes the listener and releases the old
    // instance. Leaving the screen does the same.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying.value = playing
            }

            override fun onPlaybackStateChanged(state: Int) {
                // True only in STATE_BUFFERING, so ready, ended and idle all clear it.
                isBuffering.value = state == Player.STATE_BUFFERING
            }

            override fun onTracksChanged(value: Tracks) {
                tracks.value = value
            }

            override fun onVideoSizeChanged(size: VideoSize) {
                videoHeight.intValue = size.height
            }

            override fun onPlayerError(error: PlaybackException) {
                isBuffering.value = false
                // Keeps the error's code name alongside the message and brings the controls back,
                // so the failure panel is shown.
                playbackFailure.value = PlayerFailure("Não foi possível reproduzir este conteúdo.", error.errorCodeName)
                interact(controlsVisible, interactionTick)
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    // Polls once a second until the player changes or the screen leaves. ExoPlayer reports a
    // negative duration while it is unknown, so the displayed duration is clamped to 0. The view
    // model receives the raw values.
    LaunchedEffect(player) {
        while (true) {
            currentPosition.longValue = player.currentPosition
            bufferedPosition.longValue = player.bufferedPosition
            duration.longValue = player.duration.coerceAtLeast(0L)
            viewModel.updatePlaybackProgress(player.currentPosition, player.duration)
            delay(1_000)
        }
    }
    // Any change to either key cancels the running wait and starts a fresh 5 s. For example, a key
    // press at 3 s pushes hiding out to 8 s. The controls stay up while a track panel is open or a
    // failure is shown.
    LaunchedEffect(controlsVisible.value, interactionTick.intValue) {
        if (controlsVisible.value) {
            delay(5_000)
            if (activePanel.value == null && playbackFailure.value == null) controlsVisible.value = false
        }
    }
    LaunchedEffect(controlsVisible.value, playbackFailure.value) {
        // When the controls are hidden, focus goes to the outer box so its key handler still
        // receives presses. requestFocus throws if the target is not yet attached, hence
        // runCatching.
        val target = if (playbackFailure.value != null) retryFocus else if (controlsVisible.value) playFocus else screenFocus
        runCatching { target.requestFocus() }
    }

    // Built once per player. It is handed the holders themselves rather than their values.
    val content = remember(player) {
        PlayerScreenBoxContent(
            viewModel::goBack, videoHeight, playback.title, currentPosition, bufferedPosition, duration, player,
            playFocus, controlsVisible, interactionTick, isPlaying, tracks, activePanel, isBuffering,
            playbackFailure, retryFocus
        )
    }
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent {
                // Returning true only for the key-down that wakes hidden controls swallows that
                // press, so it does not also act on a control. When the controls are visible, keys
                // pass through to the focused control.
                val wake = !controlsVisible.value && it.type == KeyEventType.KeyDown
                if (wake) interact(controlsVisible, interactionTick)
                wake
            }
            .clickable { interact(controlsVisible, interactionTick) }
            .focusRequester(screenFocus)
            .focusable()
    ) {
        // The factory runs once, handing its SurfaceView to the player as the video output.
        AndroidView({ SurfaceView(it).also(player::setVideoSurfaceView) }, Modifier.fillMaxSize())
        if (controlsVisible.value) with(content) { Content() }
    }
}
