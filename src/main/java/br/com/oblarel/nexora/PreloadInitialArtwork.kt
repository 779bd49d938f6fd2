/*
 * Warms Coil's cache for the given URLs in batches of three at 640x360, so the network is never
 * hit by more than three requests at once.
 */
package br.com.oblarel.nexora

import android.app.Application

import coil.ImageLoader
import coil.request.ImageRequest

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun NexoraViewModel.preloadInitialArtwork(
    urls: List<String>,
    imageLoader: ImageLoader,
    application: Application
) {
    // Aquece poucas capas por vez.
    urls.chunked(3).forEach { chunk ->
        coroutineScope {
            // The three requests in a chunk run in parallel, and the next chunk starts only after
            // all of them finish. bestEffort stops one failure from cancelling the others.
            chunk.map { url ->
                async {
                    bestEffort {
                        val request = ImageRequest.Builder(application)
                            .data(url)
                            .size(640, 360)
                            .build()
                        imageLoader.execute(request)
                    }
                }
            }.awaitAll()
        }
    }
}
