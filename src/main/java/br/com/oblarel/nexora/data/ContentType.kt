/*
 * Lists the two kinds a catalog entry can be.
 */
package br.com.oblarel.nexora.data

enum class ContentType { MOVIE, SERIES }
