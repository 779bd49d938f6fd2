/*
 * Clears every stored session value through the view model's session store.
 */
package br.com.oblarel.nexora

private fun NexoraViewModel.clearStoredSession() {
    sessionStore.clear()
}
