/*
 * Plays a movie by fetching movie info only when the container extension is missing, then opening
 * the player or setting an error message.
 */
package br.com.oblarel.nexora

import br.com.oblarel.nexora.data.CatalogItem
import br.com.oblarel.nexora.data.UserSession

import kotlinx.coroutines.flow.update

private suspend fun NexoraViewModel.playMovie(currentItem: CatalogItem, session: UserSession) {
    val playbackItem = if (currentItem.containerExtension.isNullOrBlank()) {
        // If the info fetch fails, the item as given is still used to build the playback URL.
        runCatching { catalogClient.loadMovieInfo(session, currentItem) }.getOrDefault(currentItem)
    } else {
        currentItem
    }
    runCatching { catalogClient.playbackUrl(session, playbackItem) }
        .onSuccess { url -> openPlayer(playbackItem.title, url, playbackItem.progressKey()) }
        .onFailure { error -> _uiState.update { it.copy(errorMessage = userMessage(error)) } }
}
