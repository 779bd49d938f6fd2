/*
 * Talks to an Xtream-style player_api.php endpoint over OkHttp and turns its loosely typed JSON
 * into catalog, series and movie models. Every request URL is built by apiUrl from the session's
 * streaming base URL plus credentials and an action, then fetched on the IO dispatcher by
 * fetchJson, which throws IOException on bad status or empty body. The parsing helpers tolerate
 * numbers sent as strings, the literal "null", blank values and missing objects, returning null so
 * callers can fall back to existing item fields. playbackUrl builds stream URLs from the same base
 * URL without any network call.
 */
package br.com.oblarel.nexora.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default client bounds connect at 15s, reads at 30s and the whole call at 45s, and follows
 * both plain and HTTP-to-HTTPS redirects.
 */
class XtreamCatalogClient(
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .followSslRedirects(true)
        .build(),
    internal val json: Json = Json {
        ignoreUnknownKeys = true
    }
) {
    // Matches one or more four-digit year tags in parentheses or brackets at the end of a title,
    // so "Movie (2020) [2020] " loses both tags.
    private val trailingYearTags = Regex("""(\s*[(\[]\d{4}[)\]])+\s*$""")

    // Runs the four requests concurrently inside one scope, so a failure in any of them cancels
    // the rest and is rethrown from here.
    suspend fun loadCatalog(session: UserSession): Catalog = coroutineScope {
        val movies = async { loadItems(session, "get_vod_streams", ContentType.MOVIE) }
        val series = async { loadItems(session, "get_series", ContentType.SERIES) }
        val movieCategories = async { loadCategories(session, "get_vod_categories", ContentType.MOVIE) }
        val seriesCategories = async { loadCategories(session, "get_series_categories", ContentType.SERIES) }
        Catalog(movies.await(), series.await(), movieCategories.await(), seriesCategories.await())
    }

    // Fetches series details and returns the item enriched with them plus a flat episode list;
    // absent info fields keep the item's current values.
    suspend fun loadSeriesInfo(session: UserSession, item: CatalogItem): SeriesInfo {
        val url = apiUrl(session, "get_series_info", "series_id" to item.id.toString())
        val root = fetchJson(url) as? JsonObject ?: throw IOException("Resposta de episódios incompatível")
        // Episodes arrive grouped under season keys; a non-numeric key becomes season 0, and the
        // result is sorted by season then episode number.
        val episodes = (root["episodes"] as? JsonObject)
            ?.flatMap { (seasonKey, value) ->
                val seasonNumber = seasonKey.toIntOrNull() ?: 0
                (value as? JsonArray).orEmpty().mapNotNull { parseEpisode(it as? JsonObject, seasonNumber) }
            }
            ?.sortedWith(compareBy(Episode::season, Episode::number))
            .orEmpty()

        val info = root["info"] as? JsonObject
        // For the age rating this prefers "age" over "mpaa", the opposite order to loadMovieInfo.
        val enrichedSeries = item.copy(
            backdropUrl = info.imageFrom("backdrop_path")?.supportedImageUrl() ?: item.backdropUrl,
            plot = info.text("plot") ?: item.plot,
            rating = info.text("rating") ?: item.rating,
            genre = info.text("genre") ?: item.genre,
            cast = info.text("cast") ?: item.cast,
            director = info.text("director") ?: item.director,
            ageRating = info.text("age") ?: info.text("mpaa") ?: item.ageRating
        )
        return SeriesInfo(enrichedSeries, episodes)
    }

    suspend fun loadMovieInfo(session: UserSession, item: CatalogItem): CatalogItem {
        val url = apiUrl(session, "get_vod_info", "vod_id" to item.id.toString())
        val root = fetchJson(url) as? JsonObject ?: throw IOException("Resposta de filme incompatível")
        val info = root["info"] as? JsonObject
        val movieData = root["movie_data"] as? JsonObject

        return item.copy(
            posterUrl = (info.text("movie_image") ?: movieData.text("stream_icon"))
                ?.supportedImageUrl()
                ?: item.posterUrl,
            backdropUrl = info.imageFrom("backdrop_path")?.supportedImageUrl() ?: item.backdropUrl,
            plot = info.text("plot") ?: item.plot,
            rating = info.text("rating") ?: item.rating,
            year = info.text("releasedate")?.take(4) ?: info.text("year") ?: item.year,
            duration = info.text("duration") ?: info.text("runtime") ?: item.duration,
            ageRating = info.text("mpaa") ?: info.text("age") ?: item.ageRating,
            genre = info.text("genre") ?: item.genre,
            cast = info.text("cast") ?: item.cast,
            director = info.text("director") ?: item.director,
            trailerUrl = info.text("youtube_trailer") ?: info.text("trailer") ?: item.trailerUrl,
            quality = info.text("quality") ?: item.quality,
            containerExtension = movieData.text("container_extension") ?: item.containerExtension
        )
    }

    // Builds base/movie|series/username/password/id.extension, using the episode's id and
    // extension when an episode is given.
    fun playbackUrl(session: UserSession, item: CatalogItem, episode: Episode? = null): String {
        val base = session.streamingBaseUrl()
        val type = if (episode == null) "movie" else "series"
        val streamId = episode?.id ?: item.id
        // Only 1 to 5 ASCII letters or digits are accepted, so "mkv" is kept while a missing value
        // or something like "../x" becomes "mp4".
        val extension = (episode?.containerExtension ?: item.containerExtension)
            ?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,5}")) }
            ?: "mp4"

        return base.newBuilder()
            .addPathSegment(type)
            .addPathSegment(session.username)
            .addPathSegment(session.password)
            .addPathSegment("$streamId.$extension")
            .build()
            .toString()
    }

    // Entries lacking an id or a non-blank name are dropped rather than failing the whole list.
    internal suspend fun loadItems(
        session: UserSession,
        action: String,
        type: ContentType
    ): List<CatalogItem> {
        val url = apiUrl(session, action)
        val response = fetchJson(url) as? JsonArray ?: throw IOException("Resposta de catálogo incompatível")
        return response
            .mapNotNull { parseItem(it as? JsonObject, type) }
            .sortedWith(compareByDescending<CatalogItem> { it.addedAt }.thenBy { it.title })
    }

    internal suspend fun loadCategories(
        session: UserSession,
        action: String,
        type: ContentType
    ): List<CatalogCategory> {
        val response = fetchJson(apiUrl(session, action))
        // A JSON object or primitive here, such as an error payload, is reported as an
        // incompatible response.
        if (response !is JsonArray) throw IOException("Resposta de categorias incompatível")
        return response.parseXtreamCategories(type)
    }

    // The OkHttp execute call blocks, so it is moved to the IO dispatcher; use closes the response
    // even when parsing throws.
    private suspend fun fetchJson(url: HttpUrl): JsonElement = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .get()
            .build()

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Catálogo indisponível (${response.code})")
            json.parseToJsonElement(response.body?.string() ?: throw IOException("Resposta vazia"))
        }
    }

    // Query values go through HttpUrl's builder, which encodes credentials containing reserved
    // characters; at most one extra parameter is supported.
    private fun apiUrl(session: UserSession, action: String, extra: Pair<String, String>? = null): HttpUrl {
        return session.streamingBaseUrl().newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", session.username)
            .addQueryParameter("password", session.password)
            .addQueryParameter("action", action)
            .apply { extra?.let { addQueryParameter(it.first, it.second) } }
            .build()
    }

    // Rejects a base URL that does not parse or uses a scheme other than http or https, before any
    // request is built.
    private fun UserSession.streamingBaseUrl(): HttpUrl {
        val parsed = streamingBaseUrl.toHttpUrlOrNull() ?: throw IOException("Endereço do catálogo inválido")
        if (parsed.scheme != "http" && parsed.scheme != "https") {
            throw IOException("Protocolo do catálogo incompatível")
        }
        return parsed
    }

    private fun parseItem(value: JsonObject?, type: ContentType): CatalogItem? {
        value ?: return null
        // Movies are keyed by stream_id and series by series_id; an entry without the matching id
        // is skipped.
        val id = (if (type == ContentType.MOVIE) value.int("stream_id") else value.int("series_id"))
            ?: return null
        val title = value.text("name")?.takeIf { it.isNotBlank() } ?: return null
        val poster = if (type == ContentType.MOVIE) value.text("stream_icon") else value.text("cover")
        // Year tags are stripped from the display title, for example "Show (2018)" becomes "Show".
        val normalizedTitle = title.withoutTrailingYearTags()

        return CatalogItem(
            id = id,
            type = type,
            title = normalizedTitle,
            posterUrl = poster?.supportedImageUrl(),
            backdropUrl = value.imageFrom("backdrop_path")?.supportedImageUrl(),
            plot = value.text("plot").orEmpty(),
            rating = value.text("rating") ?: value.text(""),
            year = value.text("year") ?: value.text("releaseDate")?.take(4),
            duration = value.text("duration"),
            ageRating = value.text("mpaa"),
            genre = value.text("genre"),
            categoryId = value.text("category_id")?.trim(),
            containerExtension = value.text("container_extension"),
            addedAt = value.long("added") ?: 0L
        )
    }

    private fun parseEpisode(value: JsonObject?, fallbackSeason: Int): Episode? {
        value ?: return null
        // Tries "id" first and then "stream_id", because the playback URL needs a stream id;
        // without either the episode is dropped.
        val id = value.int("id") ?: value.int("stream_id") ?: return null
        val episodeNumber = value.int("episode_num") ?: value.int("episode_number") ?: 0
        val info = value["info"] as? JsonObject
        return Episode(
            id = id,
            season = value.int("season") ?: fallbackSeason,
            number = episodeNumber,
            title = value.text("title") ?: "Episódio $episodeNumber",
            duration = info.text("duration") ?: value.text("duration"),
            posterUrl = (info.text("movie_image") ?: value.text("cover"))?.supportedImageUrl(),
            containerExtension = value.text("container_extension")
        )
    }

    private fun JsonArray.parseXtreamCategories(type: ContentType): List<CatalogCategory> = mapNotNull { element ->
        val value = element as? JsonObject ?: return@mapNotNull null
        val id = value.text("category_id")?.trim() ?: return@mapNotNull null
        // Without a category_name the id doubles as the display name.
        CatalogCategory(id, value.text("category_name") ?: id, type, value.text("parent_id"))
    }

    // Returns the original string unchanged when it parses as an http or https URL, otherwise null
    // so the caller keeps its fallback.
    private fun String.supportedImageUrl(): String? =
        toHttpUrlOrNull()?.scheme?.takeIf { it == "http" || it == "https" }?.let { this }

    // If stripping leaves nothing, as with a title of just "(2020)", the trimmed original is kept.
    private fun String.withoutTrailingYearTags(): String =
        replace(trailingYearTags, "").trim().ifBlank { trim() }

    // Image fields may be a single string or an array; for an array the content of its first
    // primitive element is used.
    private fun JsonObject?.imageFrom(key: String): String? = when (val value = this?.get(key)) {
        is JsonPrimitive -> value.content.takeIf { it.isNotBlank() }
        is JsonArray -> value.firstNotNullOfOrNull { (it as? JsonPrimitive)?.content }
        else -> null
    }

    // Treats blank values and the literal text "null" as absent, so fallbacks in ?: chains take
    // over.
    private fun JsonObject?.text(key: String): String? =
        (this?.get(key) as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() && it != "null" }

    // Accepts both numeric and quoted forms, so 42 and "42" both yield 42; anything non-numeric
    // gives null.
    private fun JsonObject?.int(key: String): Int? {
        val value = this?.get(key) as? JsonPrimitive ?: return null
        return value.intOrNull ?: value.content.toIntOrNull()
    }

    // Same tolerance as int, used for "added" timestamps that can exceed the Int range.
    private fun JsonObject?.long(key: String): Long? {
        val value = this?.get(key) as? JsonPrimitive ?: return null
        return value.longOrNull ?: value.content.toLongOrNull()
    }
}
