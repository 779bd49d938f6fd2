// Stand-in for the Redmax sign-in service and the Xtream panel it hands over, on one local
// MockWebServer. Every answer is computed from the request and redmax-data.json (accounts and a
// catalog); the streams it serves are placeholder bytes, not playable media.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Serves sign-in and panel answers from one MockWebServer, each built per request from the bundled
 * JSON data. A POST to the login path checks the account and returns its user info with this
 * server's host, port and scheme. player_api.php needs a valid username and password in the query,
 * then answers categories, lists or details by action. Movie and series stream paths return
 * placeholder bytes when the account and id exist, and anything else gets 404; start() must run
 * before the address is used.
 */
class RedmaxStandIn(private val loginPath: String) : Dispatcher() {
    val server = MockWebServer()
    private val data = Json.parseToJsonElement(
        javaClass.getResource("/redmax-data.json")!!.readText()
    ).jsonObject

    /** Starts the server and gives its base address, e.g. http://127.0.0.1:41234/. */
    fun start(): String {
        server.dispatcher = this
        server.start()
        return server.url("/").toString()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val segments = url.pathSegments
        return when {
            request.method == "POST" && url.encodedPath == "/$loginPath" -> login(request)
            segments.firstOrNull() == "player_api.php" -> {
                if (account(url.queryParameter("username"), url.queryParameter("password")) == null) {
                    return json(401, buildJsonObject { put("user_info", buildJsonObject { put("auth", 0) }) })
                }
                panel(url.queryParameter("action"), url.queryParameter("vod_id"), url.queryParameter("series_id"))
                    ?.let { json(200, it) } ?: MockResponse().setResponseCode(404)
            }
            segments.size == 4 && segments[0] in setOf("movie", "series") && account(segments[1], segments[2]) != null &&
                streamExists(segments[0], segments[3].substringBefore('.')) ->
                MockResponse().setHeader("Content-Type", "video/mp4").setBody("Nexora stand-in stream ${segments[3]}")
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun login(request: RecordedRequest): MockResponse {
        val body = runCatching { Json.parseToJsonElement(request.body.readUtf8()).jsonObject }.getOrNull()
            ?: return json(400, buildJsonObject { put("success", false); put("message", "Requisição inválida.") })
        val username = (body["username"] as? JsonPrimitive)?.content
        val account = account(username, (body["password"] as? JsonPrimitive)?.content)
            ?: return json(401, buildJsonObject { put("success", false); put("message", "Usuário ou senha incorretos.") })
        val url = request.requestUrl!!
        return json(200, buildJsonObject {
            put("success", true)
            put("message", "Acesso liberado.")
            put("xtream", buildJsonObject {
                put("user_info", JsonObject(account + ("auth" to JsonPrimitive(1))))
                put("server_info", buildJsonObject {
                    put("url", url.host)
                    put("port", url.port.toString())
                    put("server_protocol", url.scheme)
                })
            })
        })
    }

    private fun panel(action: String?, vodId: String?, seriesId: String?): JsonElement? = when (action) {
        "get_vod_categories" -> data["vod_categories"]
        "get_series_categories" -> data["series_categories"]
        "get_vod_streams" -> JsonArray(list("movies").map { JsonObject(it - "info" + ("stream_type" to JsonPrimitive("movie"))) })
        "get_series" -> JsonArray(list("series").map { JsonObject(it - "info" - "episodes" + ("plot" to it.info()["plot"]!!)) })
        "get_vod_info" -> find("movies", "stream_id", vodId)?.let { movie ->
            buildJsonObject {
                put("info", movie.info())
                put("movie_data", JsonObject(movie - "info"))
            }
        }
        "get_series_info" -> find("series", "series_id", seriesId)?.let { series ->
            buildJsonObject {
                put("info", series.info())
                put("episodes", series["episodes"]!!)
            }
        }
        else -> null
    }

    private fun streamExists(type: String, id: String): Boolean = if (type == "movie") {
        find("movies", "stream_id", id) != null
    } else {
        list("series").any { series ->
            series["episodes"]!!.jsonObject.values.any { season -> season.jsonArray.any { it.jsonObject["id"]!!.jsonPrimitive.content == id } }
        }
    }

    private fun account(username: String?, password: String?): JsonObject? =
        list("accounts").firstOrNull { it["username"]!!.jsonPrimitive.content == username }
            ?.takeIf { it["password"]!!.jsonPrimitive.content == password }

    private fun list(key: String) = data[key]!!.jsonArray.map { it.jsonObject }

    private fun find(key: String, idKey: String, id: String?) = list(key).firstOrNull { it[idKey]!!.jsonPrimitive.content == id }

    /** Artwork addresses in the data name "{server}", this server's address. */
    private fun JsonObject.info(): JsonObject = Json.parseToJsonElement(
        this["info"].toString().replace("{server}", server.url("/").toString().removeSuffix("/"))
    ).jsonObject

    private fun json(code: Int, body: JsonElement) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
}
