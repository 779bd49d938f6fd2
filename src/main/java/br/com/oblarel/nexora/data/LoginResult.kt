/*
 * Lets callers branch on every way a sign-in can end with an exhaustive when. Only Success carries
 * data, a UserSession, and each failure has a default Portuguese message; RedmaxAuthClient
 * replaces that message with the server's own text only for InvalidCredentials.
 */
package br.com.oblarel.nexora.data

/** The outcome of a Redmax sign-in; each failure carries the text the sign-in screen shows. */
sealed class LoginResult {
    data class Success(val session: UserSession) : LoginResult()

    data class InvalidCredentials(val message: String = "Usuário ou senha inválidos.") : LoginResult()

    data class RateLimited(
        val message: String = "Muitas tentativas de acesso. Aguarde um pouco e tente novamente."
    ) : LoginResult()

    data class ServiceUnavailable(
        val message: String = "O serviço está indisponível no momento. Tente mais tarde."
    ) : LoginResult()

    data class NetworkError(
        val message: String = "Sem conexão com o serviço. Verifique a rede e tente novamente."
    ) : LoginResult()

    data class ProtocolError(val message: String = "Resposta inesperada do serviço de acesso.") : LoginResult()
}
