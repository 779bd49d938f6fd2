/*
 * A named category of one content type, with an optional parent id.
 */
package br.com.oblarel.nexora.data

data class CatalogCategory(
    val id: String,
    val name: String,
    val type: ContentType,
    val parentId: String? = null,
)
