/*
 * Playback position and duration in milliseconds.
 */
package br.com.oblarel.nexora

data class PlaybackProgress(
    val positionMs: Long,
    val durationMs: Long,
) {
    /**
     * Clamped to 0..1 (1500 of 1000 ms gives 1); a non-positive duration gives 0.
     */
    val fraction: Float
        get() = if (durationMs > 0L) {
            (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
}
