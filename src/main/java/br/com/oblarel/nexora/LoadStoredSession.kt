/*
 * Reads the stored session from the view model's store, or null when none exists.
 */
package br.com.oblarel.nexora

import br.com.oblarel.nexora.data.UserSession

private fun NexoraViewModel.loadStoredSession(): UserSession? {
    return sessionStore.load()
}
