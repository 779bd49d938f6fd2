/*
 * Shared controls for navigating with a remote. Each control keeps a remembered focused flag, fed
 * by onFocusChanged, and redraws its colours or border from it. FocusButton wraps a Material
 * button, while FocusChip and the player controls build on the focusFrame modifier. focusFrame
 * must sit before clickable in the modifier chain so it sees the focus that clickable creates.
 * Poster layers an image over a title tile.
 */
package br.com.oblarel.nexora.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.oblarel.nexora.data.CatalogItem
import br.com.oblarel.nexora.ui.theme.nexoraBackground
import br.com.oblarel.nexora.ui.theme.nexoraCoral
import br.com.oblarel.nexora.ui.theme.nexoraPurple
import br.com.oblarel.nexora.ui.theme.nexoraWhite
import coil.compose.AsyncImage

/** A button that turns white while it has focus, as a TV remote moves over it. */
@Composable
fun FocusButton(
    label: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
) {
    // Remembered per call site, so each button tracks its own focus and starts unfocused.
    var focused by remember { mutableStateOf(false) }
    // Focus overrides the primary setting: a focused button is always white with
    // background-coloured text. Unfocused, primary buttons are coral and the others are
    // translucent purple.
    Button(
        onClick,
        modifier.onFocusChanged { focused = it.isFocused },
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (focused) nexoraWhite else if (primary) nexoraCoral else nexoraPurple.copy(alpha = 0.35f),
            contentColor = if (focused) nexoraBackground else nexoraWhite
        )
    ) {
        // Without an icon the label stands alone, with no leading gap.
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(label, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * A selectable text pill for section and category tabs, made focusable and clickable by its own
 * modifiers rather than by a Material button.
 */
@Composable
fun FocusChip(label: String, selected: Boolean, onSelected: () -> Unit) {
    // Passed as both the normal and the focused background, so focus changes only the white border
    // and never the fill, and the selected colour stays visible while focused.
    val background = if (selected) nexoraCoral else nexoraPurple.copy(alpha = 0.28f)
    Text(
        label,
        color = if (selected) nexoraBackground else nexoraWhite,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .focusFrame(RoundedCornerShape(16.dp), background, background)
            .clickable(onClick = onSelected)
            .padding(horizontal = 14.dp, vertical = 6.dp)
    )
}

/** Background and border that show the focused control. */
@Composable
internal fun Modifier.focusFrame(
    shape: Shape,
    background: Color,
    focusedBackground: Color = nexoraWhite.copy(alpha = 0.25f),
): Modifier {
    // Each use of the modifier remembers its own flag, so it must be applied during composition,
    // once per control.
    var focused by remember { mutableStateOf(false) }
    // clip comes first so the background is cut to the shape. onFocusChanged comes last, so a
    // clickable that the caller appends afterwards is the focus target it reports on.
    return clip(shape)
        .background(if (focused) focusedBackground else background)
        .border(2.dp, if (focused) nexoraWhite else Color.Transparent, shape)
        .onFocusChanged { focused = it.isFocused }
}

/** The poster image over a plain tile with the title, which shows while there is no image. */
@Composable
fun Poster(item: CatalogItem, modifier: Modifier = Modifier) {
    Box(
        modifier.clip(RoundedCornerShape(8.dp)).background(nexoraPurple.copy(alpha = 0.35f)),
        contentAlignment = Alignment.Center
    ) {
        // Children are drawn in order, so the image paints over this text; the padding keeps long
        // titles off the rounded edges.
        Text(item.title, color = nexoraWhite, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(8.dp))
        if (item.posterUrl != null) {
            AsyncImage(item.posterUrl, item.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}
