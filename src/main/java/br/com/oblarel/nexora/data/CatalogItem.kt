/*
 * Immutable value holding one catalog entry, a movie or series as set by type; only id, type and
 * title must be supplied.
 */
package br.com.oblarel.nexora.data

/**
 * Other fields default to null, except plot to empty and addedAt to zero.
 */
data class CatalogItem(
    val id: Int,
    val type: ContentType,
    val title: String,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val plot: String = "",
    val rating: String? = null,
    val year: String? = null,
    val duration: String? = null,
    val ageRating: String? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val trailerUrl: String? = null,
    val quality: String? = null,
    val categoryId: String? = null,
    val containerExtension: String? = null,
    val addedAt: Long = 0L,
)
