/*
 * Saves the session of a successful login result to the store.
 */
package br.com.oblarel.nexora

import br.com.oblarel.nexora.data.LoginResult

private fun NexoraViewModel.saveLoginSession(result: LoginResult) {
    // The result must be a Success, because the cast throws for any other subtype.
    sessionStore.save((result as LoginResult.Success).session)
}
