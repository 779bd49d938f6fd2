/*
 * Builds a dark Material 3 scheme from five fixed colours, with coral as primary and purple as
 * secondary. NexoraTheme wraps composables in it.
 */
package br.com.oblarel.nexora.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val nexoraBackground = Color(0xFF0E0B16)
val nexoraCoral = Color(0xFFFF5E57)
val nexoraMuted = Color(0xFFA59EB5)
val nexoraPurple = Color(0xFF7C4DFF)
val nexoraWhite = Color(0xFFF7F5FA)

@Composable
fun NexoraTheme(content: @Composable () -> Unit) {
    // Background and surface share one colour, and the white tone is used for text on both.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = nexoraCoral,
            secondary = nexoraPurple,
            background = nexoraBackground,
            surface = nexoraBackground,
            onBackground = nexoraWhite,
            onSurface = nexoraWhite
        ),
        content = content
    )
}
