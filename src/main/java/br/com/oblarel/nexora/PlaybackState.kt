/*
 * A titled URL to play, with an optional progress key and a resume position defaulting to 0.
 */
package br.com.oblarel.nexora

data class PlaybackState(
    val title: String,
    val url: String,
    val progressKey: String?,
    val resumePositionMs: Long = 0L,
)
