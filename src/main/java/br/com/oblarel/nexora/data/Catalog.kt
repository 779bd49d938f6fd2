/*
 * Holds movie and series items with their categories and picks one side by ContentType.
 * filteredItems narrows a side to one category, and visibleCategories drops categories that no
 * item of that type uses.
 */
package br.com.oblarel.nexora.data

data class Catalog(
    val movies: List<CatalogItem>,
    val series: List<CatalogItem>,
    val movieCategories: List<CatalogCategory> = emptyList(),
    val seriesCategories: List<CatalogCategory> = emptyList(),
) {
    /**
     * Builds a new list on every access, with movies first.
     */
    val all: List<CatalogItem> get() = movies + series

    fun itemsFor(type: ContentType): List<CatalogItem> {
        return when (type) {
            ContentType.MOVIE -> movies
            ContentType.SERIES -> series
        }
    }

    fun categoriesFor(type: ContentType): List<CatalogCategory> {
        return when (type) {
            ContentType.MOVIE -> movieCategories
            ContentType.SERIES -> seriesCategories
        }
    }

    fun filteredItems(
        type: ContentType,
        categoryId: String?,
    ): List<CatalogItem> {
        val items = itemsFor(type)
        // A null category id returns every item of the type, unfiltered.
        return if (categoryId == null) items else items.filter { it.categoryId == categoryId }
    }

    fun visibleCategories(type: ContentType): List<CatalogCategory> {
        // Items without a category id are skipped, so only categories that some item references
        // survive.
        val populatedIds = itemsFor(type).mapNotNull { it.categoryId }.toSet()
        return categoriesFor(type).filter { it.id in populatedIds }
    }
}
