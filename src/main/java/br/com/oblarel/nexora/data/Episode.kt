/*
 * Immutable value for one episode, placed by season and number.
 */
package br.com.oblarel.nexora.data

data class Episode(
    val id: Int,
    val season: Int,
    val number: Int,
    val title: String,
    val duration: String? = null,
    val posterUrl: String? = null,
    val containerExtension: String? = null,
)
