/*
 * Sends one JSON sign-in request and maps the HTTP status and body to a LoginResult. The status is
 * checked before the body, so a throttled or failing server never reaches the credential checks. A
 * successful answer must carry an "xtream" object with server_info, which becomes the
 * UserSession's userInfo. Only IOException is turned into NetworkError.
 */
package br.com.oblarel.nexora.data

import br.com.oblarel.nexora.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Signs in to the Redmax service, which answers with the Xtream panel access ("xtream": user_info
 * and server_info). The JVM property redmax.api.base.url, when set, replaces the built-in address.
 */
class RedmaxAuthClient(
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Runs on Dispatchers.IO because execute() blocks the calling thread until the response
    // arrives or the 30-second call timeout ends it.
    suspend fun login(username: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        // The property is read on every call, so setting it takes effect from the next sign-in
        // without building a new client.
        val baseUrl = System.getProperty("redmax.api.base.url") ?: BuildConfig.REDMAX_API_BASE_URL
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
        }.toString().toRequestBody("application/json".toMediaType())
        // resolve follows relative-URL rules. A login path that starts with "/" replaces any path
        // in the base address, while one without it is resolved against the base's last path
        // segment.
        val request = Request.Builder()
            .url(baseUrl.toHttpUrl().resolve(BuildConfig.REDMAX_LOGIN_PATH)!!)
            .header("Accept", "application/json")
            .post(body)
            .build()
        try {
            httpClient.newCall(request).execute().use { response ->
                val code = response.code
                // A missing body, unreadable text, or a top-level value that is not an object all
                // give a null root instead of an exception.
                val root = runCatching { json.parseToJsonElement(response.body!!.string()) as JsonObject }.getOrNull()
                val message = (root?.get("message") as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }
                when {
                    // Branch order decides the result. Status 401 is InvalidCredentials whatever
                    // the body holds. Status 200 with a body that is not JSON leaves root null,
                    // skips the credential branch and falls to ProtocolError. A blank "message"
                    // falls back to the default text.
                    code == 429 -> LoginResult.RateLimited()
                    code >= 500 -> LoginResult.ServiceUnavailable()
                    code == 401 || code == 403 || root != null && !LoginDecision.isAuthenticated(code, root) ->
                        message?.let { LoginResult.InvalidCredentials(it) } ?: LoginResult.InvalidCredentials()
                    (root?.get("xtream") as? JsonObject)?.get("server_info") !is JsonObject -> LoginResult.ProtocolError()
                    else -> LoginResult.Success(UserSession(username, password, root!!["xtream"] as JsonObject))
                }
            }
        } catch (_: IOException) {
            LoginResult.NetworkError()
        }
    }
}
