package br.com.oblarel.nexora.data

/** A series enriched by get_series_info, with its episodes sorted by season and number. */
data class SeriesInfo(
    val item: CatalogItem,
    val episodes: List<Episode>,
)
