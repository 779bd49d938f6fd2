/*
 * Helpers and controls for the player screen. The Tracks helpers turn ExoPlayer track groups into
 * labelled TrackChoice lines, TrackSelectionPanel lists those lines, and applyTrackChoice writes
 * the chosen one back into the player's track selection parameters. The small, circle and option
 * buttons use focusFrame for remote focus. formatTime, qualityBadge and PlayerProgressBar turn
 * player times and sizes into text and bars.
 */
package br.com.oblarel.nexora.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import br.com.oblarel.nexora.ui.theme.nexoraBackground
import br.com.oblarel.nexora.ui.theme.nexoraCoral
import br.com.oblarel.nexora.ui.theme.nexoraMuted
import br.com.oblarel.nexora.ui.theme.nexoraPurple
import br.com.oblarel.nexora.ui.theme.nexoraWhite

enum class TrackPanel { AUDIO, SUBTITLES, QUALITY }

class PlayerFailure(val message: String, val diagnosticCode: String)

/** One line of a track panel; a null override is "off" for subtitles and "auto" for quality. */
class TrackChoice(val label: String, val override: TrackSelectionOverride?)

/**
 * Sets the controls visible even when they are already shown, and always bumps the counter, so
 * code that watches the counter sees every press as a new interaction.
 */
fun interact(controlsVisible: MutableState<Boolean>, interactionTick: MutableIntState) {
    controlsVisible.value = true
    interactionTick.intValue += 1
}

/**
 * Thresholds go by pixel height. 1080 and 1440 both give "FULL HD", 720 gives "HD" and 480 gives
 * "SD"; zero, or the negative value for an unknown height, gives "AUTO".
 */
fun qualityBadge(height: Int): String = when {
    height >= 2160 -> "4K"
    height >= 1080 -> "FULL HD"
    height >= 720 -> "HD"
    height > 0 -> "SD"
    else -> "AUTO"
}

/**
 * Negative times clamp to zero. 3,725,000 ms is 3725 s and gives "1:02:05", while 65,000 ms gives
 * "01:05".
 */
fun formatTime(ms: Long): String {
    val seconds = ms.coerceAtLeast(0) / 1000
    val hours = seconds / 3600
    return if (hours > 0) "%d:%02d:%02d".format(hours, seconds / 60 % 60, seconds % 60)
    else "%02d:%02d".format(seconds / 60, seconds % 60)
}

/**
 * With selectedOnly set, only selected tracks count; otherwise every supported track does. Each
 * choice overrides its group to that single track index.
 */
private fun Tracks.choices(type: Int, selectedOnly: Boolean = false): List<TrackChoice> =
    groups.filter { it.type == type }.flatMap { group ->
        (0 until group.length).filter { if (selectedOnly) group.isTrackSelected(it) else group.isTrackSupported(it) }.map { index ->
            val format = group.getTrackFormat(index)
            // Video lines are named by height. Other lines use the format label, then the
            // language, then a 1-based position within the group, so two groups can both produce
            // "Faixa 1".
            val label = if (type == C.TRACK_TYPE_VIDEO) "${format.height}p" else format.label ?: format.language ?: "Faixa ${index + 1}"
            TrackChoice(label, TrackSelectionOverride(group.mediaTrackGroup, index))
        }
    }

/**
 * The first selected audio track names the current choice; "Padrão" is shown when none is selected
 * yet.
 */
fun selectedAudioLabel(tracks: Tracks): String = tracks.choices(C.TRACK_TYPE_AUDIO, true).firstOrNull()?.label ?: "Padrão"

fun selectedSubtitleLabel(tracks: Tracks): String = tracks.choices(C.TRACK_TYPE_TEXT, true).firstOrNull()?.label ?: "Desligado"

private fun TrackPanel.trackType() = when (this) {
    TrackPanel.AUDIO -> C.TRACK_TYPE_AUDIO
    TrackPanel.SUBTITLES -> C.TRACK_TYPE_TEXT
    TrackPanel.QUALITY -> C.TRACK_TYPE_VIDEO
}

/**
 * Rebuilds the parameters in one step. The type is disabled only for subtitles set to off and is
 * enabled again in every other case. Earlier overrides of the type are cleared, so one on another
 * group of the same type cannot linger, and then the new one is added. A null override for quality
 * leaves only the cleared state, which returns selection to automatic.
 */
fun applyTrackChoice(player: ExoPlayer, panel: TrackPanel, choice: TrackChoice) {
    val type = panel.trackType()
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(type, panel == TrackPanel.SUBTITLES && choice.override == null)
        .clearOverridesOfType(type)
        .apply { choice.override?.let(::addOverride) }
        .build()
}

/**
 * focusFrame comes before clickable so the frame tracks the focus that clickable creates.
 */
@Composable
fun PlayerSmallButton(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(
        modifier.focusFrame(RoundedCornerShape(6.dp), Color.White.copy(alpha = 0.12f)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = nexoraWhite)
        Text(label, Modifier.padding(start = 6.dp), color = nexoraWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun PlayerCircleButton(
    icon: ImageVector,
    contentDescription: String,
    sizeDp: Dp,
    modifier: Modifier = Modifier,
    isPrimary: Boolean = false,
    onClick: () -> Unit,
) {
    Box(
        modifier.size(sizeDp).focusFrame(CircleShape, if (isPrimary) nexoraCoral else Color.White.copy(alpha = 0.14f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon is half the button's size, so a 64 dp button holds a 32 dp icon.
        Icon(icon, contentDescription, Modifier.size(sizeDp / 2), tint = nexoraWhite)
    }
}

/**
 * A fixed-width column with icon, name and current value. Its transparent background means a fill
 * appears only under focus.
 */
@Composable
fun PlayerOptionButton(icon: ImageVector, label: String, value: String, width: Dp, onClick: () -> Unit) {
    Column(
        Modifier.width(width).focusFrame(RoundedCornerShape(6.dp), Color.Transparent).clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = nexoraWhite)
        Text(label, color = nexoraWhite, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(value, color = nexoraMuted, fontSize = 9.sp, maxLines = 1)
    }
}

/** The played part in coral over the buffered part, over the whole length. */
@Composable
fun PlayerProgressBar(position: Long, buffered: Long, duration: Long, modifier: Modifier = Modifier) {
    // An unknown or zero duration gives empty bars. A position of 30,000 out of 120,000 fills 0.25
    // of the width, and values past the end clamp to full.
    fun fraction(value: Long) = if (duration > 0) (value.toFloat() / duration).coerceIn(0f, 1f) else 0f
    Box(modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.2f))) {
        // The buffered bar is drawn first, so the played part covers it.
        Box(Modifier.fillMaxWidth(fraction(buffered)).height(4.dp).background(Color.White.copy(alpha = 0.35f)))
        Box(Modifier.fillMaxWidth(fraction(position)).height(4.dp).background(nexoraCoral))
    }
}

@Composable
fun TrackSelectionPanel(
    panel: TrackPanel,
    tracks: Tracks,
    onSelect: (TrackChoice) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val type = panel.trackType()
    // Audio has no off or automatic line, so its list holds only the tracks. distinctBy keeps the
    // first track for each label, so two 1080p renditions show once, and choosing that line
    // overrides to the first of them.
    val choices = when (panel) {
        TrackPanel.AUDIO -> emptyList()
        TrackPanel.SUBTITLES -> listOf(TrackChoice("Desligado", null))
        TrackPanel.QUALITY -> listOf(TrackChoice("Automático", null))
    } + tracks.choices(type).distinctBy { it.label }
    Column(
        modifier.width(260.dp).clip(RoundedCornerShape(10.dp)).background(nexoraBackground.copy(alpha = 0.95f))
            .border(1.dp, nexoraPurple, RoundedCornerShape(10.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            when (panel) {
                TrackPanel.AUDIO -> "ÁUDIO"
                TrackPanel.SUBTITLES -> "LEGENDAS"
                TrackPanel.QUALITY -> "QUALIDADE"
            },
            color = nexoraCoral, fontSize = 13.sp, fontWeight = FontWeight.Bold
        )
        choices.forEach { choice ->
            Text(
                choice.label,
                Modifier.fillMaxWidth().focusFrame(RoundedCornerShape(6.dp), Color.Transparent)
                    .clickable { onSelect(choice) }.padding(8.dp),
                color = nexoraWhite, fontSize = 12.sp
            )
        }
        // Closing is left to the caller; the panel holds no open or closed state of its own.
        PlayerSmallButton(Icons.Rounded.Close, "FECHAR", onClick = onClose)
    }
}
