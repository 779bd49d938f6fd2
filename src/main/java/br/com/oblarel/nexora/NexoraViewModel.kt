/*
 * Drives the whole app from one immutable UI state held in a StateFlow, where each action replaces
 * it with a copied value. A login, or a session restored at construction, leads into catalog
 * preparation. Preparation shows the profiles screen, then loads the catalog, enriches its
 * featured item and warms artwork before marking the catalog READY. A generation counter and the
 * session check make late results from a replaced or logged-out load leave the state alone.
 * Details, playback and progress tracking read the current session and catalog, and their results
 * are written back into the same state.
 */
package br.com.oblarel.nexora

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.oblarel.nexora.data.Catalog
import br.com.oblarel.nexora.data.CatalogItem
import br.com.oblarel.nexora.data.ContentType
import br.com.oblarel.nexora.data.Episode
import br.com.oblarel.nexora.data.LoginResult
import br.com.oblarel.nexora.data.RedmaxAuthClient
import br.com.oblarel.nexora.data.SecureSessionStore
import br.com.oblarel.nexora.data.UserSession
import br.com.oblarel.nexora.data.XtreamCatalogClient
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * True only on the profiles screen with a session, a READY catalog and no load in progress, so a
 * profile cannot be chosen while the catalog is loading or has failed.
 */
fun NexoraUiState.canSelectProfile(): Boolean =
    screen == AppScreen.PROFILES &&
        session != null &&
        catalogPreparation == CatalogPreparation.READY &&
        !catalogLoading

class NexoraViewModel(application: Application) : AndroidViewModel(application) {
    private val authClient = RedmaxAuthClient()
    internal val catalogClient = XtreamCatalogClient()
    internal val sessionStore = SecureSessionStore(application)
    /**
     * Internal rather than private so the top-level extension functions in this package can update
     * the state.
     */
    internal val _uiState = MutableStateFlow(NexoraUiState())
    /**
     * The running catalog preparation. A new preparation or logout cancels it, and retryCatalog
     * checks whether it is still active.
     */
    private var catalogJob: Job? = null
    /**
     * Bumped by each preparation and by logout. A load captures the value at its start, and its
     * results apply only if the value has not changed since.
     */
    private var catalogLoadGeneration = 0L

    val uiState: StateFlow<NexoraUiState> = _uiState.asStateFlow()

    /**
     * Until the stored session has been read, the screen keeps the default value of NexoraUiState.
     */
    init {
        restoreSession()
    }

    fun login(username: String, password: String) {
        // Blocks a second submit while a login is in flight. The flag is cleared by showLoginError
        // or by beginCatalogPreparation.
        if (_uiState.value.authenticating) return

        _uiState.update { it.copy(authenticating = true, loginError = null) }
        viewModelScope.launch {
            when (val result = authClient.login(username, password)) {
                is LoginResult.Success -> {
                    // Credentials are persisted on the IO dispatcher before the catalog starts
                    // loading.
                    withContext(Dispatchers.IO) {
                        sessionStore.save(
                            username = result.session.username,
                            password = result.session.password,
                            userInfo = result.session.userInfo
                        )
                    }
                    // A fresh login drops the previous profile, catalog and category selections.
                    beginCatalogPreparation(result.session, resetCatalog = true)
                }

                is LoginResult.InvalidCredentials -> showLoginError(result.message)
                is LoginResult.RateLimited -> showLoginError(result.message)
                is LoginResult.ServiceUnavailable -> showLoginError(result.message)
                is LoginResult.NetworkError -> showLoginError(result.message)
                is LoginResult.ProtocolError -> showLoginError(result.message)
            }
        }
    }

    /**
     * Switching section also closes any open item, series info and playback.
     */
    fun selectSection(section: BrowseSection) {
        _uiState.update {
            it.copy(
                screen = AppScreen.BROWSE,
                section = section,
                selectedItem = null,
                selectedSeriesInfo = null,
                playback = null
            )
        }
    }

    fun selectCategory(type: ContentType, categoryId: String?) {
        // An id is stored only if it is among the visible categories of that type. For example, an
        // id that visibleCategories(MOVIE) does not list becomes null, which clears the filter.
        _uiState.update { state ->
            val validCategoryId = categoryId
                ?.takeIf { selected -> state.catalog.visibleCategories(type).any { it.id == selected } }
            when (type) {
                ContentType.MOVIE -> state.copy(selectedMovieCategoryId = validCategoryId)
                ContentType.SERIES -> state.copy(selectedSeriesCategoryId = validCategoryId)
            }
        }
    }

    fun selectProfile(profileName: String) {
        _uiState.update { state ->
            if (!state.canSelectProfile()) return@update state
            state.copy(
                screen = AppScreen.BROWSE,
                section = BrowseSection.HOME,
                activeProfile = profileName
            )
        }
    }

    fun showProfiles() {
        _uiState.update { it.copy(screen = AppScreen.PROFILES) }
    }

    fun openItem(item: CatalogItem) {
        // Movies open DETAILS and every other type opens SERIES_DETAILS. detailsLoading stays true
        // until the matching loader below finishes.
        _uiState.update {
            it.copy(
                screen = if (item.type == ContentType.MOVIE) AppScreen.DETAILS else AppScreen.SERIES_DETAILS,
                selectedItem = item,
                selectedSeriesInfo = null,
                detailsLoading = true,
                errorMessage = null
            )
        }
        if (item.type == ContentType.SERIES) {
            loadSeries(item)
        } else {
            loadMovie(item)
        }
    }

    fun toggleFavorite(item: CatalogItem) {
        val favorite = item.key()
        _uiState.update { state ->
            val updated = state.favorites.toMutableSet().apply {
                // add returns false when the key is already present, so a second toggle of
                // "MOVIE:42" removes it.
                if (!add(favorite)) remove(favorite)
            }
            state.copy(favorites = updated)
        }
    }

    fun playMovie(item: CatalogItem) {
        val session = _uiState.value.session ?: return
        // Prefers the open item when it is the same movie, then the catalog entry with that id,
        // and finally the argument itself.
        val resolved = _uiState.value.selectedItem?.takeIf { selected ->
            selected.type == ContentType.MOVIE && selected.id == item.id
        } ?: _uiState.value.catalog.movies.firstOrNull { it.id == item.id } ?: item
        viewModelScope.launch {
            // Movie info is fetched first. The enriched item then replaces its catalog entry, and
            // the selection too when it matches, before the player opens with the URL built from
            // it.
            runCatching { catalogClient.loadMovieInfo(session, resolved) }
                .onSuccess { playableItem ->
                    _uiState.update { state ->
                        state.copy(
                            catalog = state.catalog.copy(
                                movies = state.catalog.movies.map { current ->
                                    if (current.id == playableItem.id) playableItem else current
                                }
                            ),
                            selectedItem = if (state.selectedItem?.id == playableItem.id) {
                                playableItem
                            } else {
                                state.selectedItem
                            }
                        )
                    }
                    openPlayer(playableItem.title, catalogClient.playbackUrl(session, playableItem), playableItem.progressKey())
                }
                .onFailure {
                    _uiState.update { state -> state.copy(errorMessage = userMessage(it)) }
                }
        }
    }

    fun playEpisode(item: CatalogItem, episode: Episode) {
        val session = _uiState.value.session ?: return
        // Runs synchronously without network info. A failure while building the URL only sets
        // errorMessage. Progress is keyed as "episode:<episode id>".
        runCatching { catalogClient.playbackUrl(session, item, episode) }
            .onSuccess { openPlayer("${item.title} • ${episode.title}", it, "episode:${episode.id}") }
            .onFailure { _uiState.update { state -> state.copy(errorMessage = userMessage(it)) } }
    }

    fun retryCatalog() {
        val session = _uiState.value.session ?: return
        // Does nothing while a preparation is still running. resetCatalog false keeps the profile,
        // catalog and category choices.
        if (catalogJob?.isActive == true) return
        beginCatalogPreparation(session, resetCatalog = false)
    }

    fun updatePlaybackProgress(positionMs: Long, durationMs: Long) {
        val progressKey = _uiState.value.playback?.progressKey ?: return
        // Ignored when nothing is playing, when the duration is zero or unknown, or when the
        // position is negative.
        if (durationMs <= 0 || positionMs < 0) return
        _uiState.update { state ->
            state.copy(
                watchProgress = state.watchProgress + (
                    progressKey to PlaybackProgress(
                        positionMs = positionMs.coerceAtMost(durationMs),
                        durationMs = durationMs
                    )
                )
            )
        }
    }

    fun goBack() {
        _uiState.update { state ->
            when (state.screen) {
                // Returns to the details screen that matches the open item's type, so a series
                // goes back to SERIES_DETAILS.
                AppScreen.PLAYER -> state.copy(
                    screen = if (state.selectedItem?.type == ContentType.SERIES) AppScreen.SERIES_DETAILS else AppScreen.DETAILS,
                    playback = null
                )
                AppScreen.DETAILS,
                AppScreen.SERIES_DETAILS -> state.copy(
                    screen = AppScreen.BROWSE,
                    selectedItem = null,
                    selectedSeriesInfo = null
                )
                else -> state
            }
        }
    }

    fun logout() {
        // The generation is bumped before cancelling, so an update already past its cancellation
        // point is still discarded by the generation check.
        catalogLoadGeneration += 1
        catalogJob?.cancel()
        catalogJob = null
        // Clearing runs on IO without being awaited. The state is then replaced outright, dropping
        // favorites and watch progress along with the session.
        viewModelScope.launch(Dispatchers.IO) { sessionStore.clear() }
        _uiState.value = NexoraUiState(screen = AppScreen.LOGIN)
    }

    private fun restoreSession() {
        viewModelScope.launch {
            val savedAccess = withContext(Dispatchers.IO) { sessionStore.load() }
            if (savedAccess == null) {
                _uiState.update { it.copy(screen = AppScreen.LOGIN) }
                return@launch
            }

            _uiState.update {
                it.copy(
                    authenticating = true
                )
            }
            // Stored credentials are revalidated against the server before the catalog is loaded.
            when (val result = authClient.login(savedAccess.username, savedAccess.password)) {
                is LoginResult.Success -> beginCatalogPreparation(result.session, resetCatalog = true)
                is LoginResult.InvalidCredentials -> {
                    // Rejected credentials are erased so the next start goes straight to login,
                    // and the state is reset with only the error kept.
                    withContext(Dispatchers.IO) { sessionStore.clear() }
                    _uiState.update {
                        NexoraUiState(
                            screen = AppScreen.LOGIN,
                            loginError = result.message
                        )
                    }
                }
                else -> _uiState.update {
                    it.copy(
                        screen = AppScreen.LOGIN,
                        authenticating = false,
                        loginError = when (result) {
                            is LoginResult.NetworkError -> result.message
                            is LoginResult.RateLimited -> result.message
                            is LoginResult.ServiceUnavailable -> result.message
                            is LoginResult.ProtocolError -> result.message
                            else -> "Não foi possível revalidar o acesso."
                        }
                    )
                }
            }
        }
    }

    private fun beginCatalogPreparation(session: UserSession, resetCatalog: Boolean) {
        // Any earlier preparation is cancelled, and the new generation is taken before the state
        // changes.
        catalogJob?.cancel()
        val generation = ++catalogLoadGeneration
        _uiState.update { state ->
            state.copy(
                screen = AppScreen.PROFILES,
                section = BrowseSection.HOME,
                session = session,
                activeProfile = if (resetCatalog) null else state.activeProfile,
                catalog = if (resetCatalog) Catalog(emptyList(), emptyList()) else state.catalog,
                selectedMovieCategoryId = if (resetCatalog) null else state.selectedMovieCategoryId,
                selectedSeriesCategoryId = if (resetCatalog) null else state.selectedSeriesCategoryId,
                selectedItem = null,
                selectedSeriesInfo = null,
                playback = null,
                authenticating = false,
                catalogLoading = true,
                catalogPreparation = CatalogPreparation.LOADING,
                detailsLoading = false,
                loginError = null,
                errorMessage = null
            )
        }

        catalogJob = viewModelScope.launch {
            try {
                val fullCatalog = catalogClient.loadCatalog(session)
                val catalog = prepareFeaturedItem(session, fullCatalog)
                preloadInitialArtwork(catalog)
                _uiState.update { state ->
                    // Ignore results of a superseded load or of another session.
                    if (generation != catalogLoadGeneration || state.session != session) return@update state
                    state.copy(
                        catalog = catalog,
                        selectedMovieCategoryId = state.selectedMovieCategoryId
                            ?.takeIf { selected -> catalog.visibleCategories(ContentType.MOVIE).any { it.id == selected } },
                        selectedSeriesCategoryId = state.selectedSeriesCategoryId
                            ?.takeIf { selected -> catalog.visibleCategories(ContentType.SERIES).any { it.id == selected } },
                        catalogLoading = false,
                        catalogPreparation = CatalogPreparation.READY,
                        errorMessage = null
                    )
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that a replaced or logged-out load is not reported
                // as a catalog error.
                throw exception
            } catch (exception: Exception) {
                _uiState.update { state ->
                    if (generation != catalogLoadGeneration || state.session != session) return@update state
                    state.copy(
                        catalogLoading = false,
                        catalogPreparation = CatalogPreparation.ERROR,
                        errorMessage = userMessage(exception)
                    )
                }
            }
        }
    }

    /**
     * Only one item is enriched: the first movie, or the first series when there are no movies. If
     * the info call fails, the original item stays in place.
     */
    private suspend fun prepareFeaturedItem(session: UserSession, catalog: Catalog): Catalog {
        catalog.movies.firstOrNull()?.let { movie ->
            val updated = bestEffort { catalogClient.loadMovieInfo(session, movie) } ?: movie
            return catalog.copy(movies = catalog.movies.map { item -> if (item.id == updated.id) updated else item })
        }
        catalog.series.firstOrNull()?.let { series ->
            val updated = bestEffort { catalogClient.loadSeriesInfo(session, series).item } ?: series
            return catalog.copy(series = catalog.series.map { item -> if (item.id == updated.id) updated else item })
        }
        return catalog
    }

    /**
     * Rethrows cancellation so callers still stop, and turns any other exception into null.
     */
    internal suspend fun <T> bestEffort(block: suspend () -> T): T? = try {
        block()
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        null
    }

    private suspend fun preloadInitialArtwork(catalog: Catalog) {
        // Collects the featured image plus the first 6 movies and 4 series, preferring backdrops.
        // With 8 movies and 5 series, the featured item repeats the first movie, so 11 candidates
        // become 10 distinct URLs, and the cap is also 10.
        val urls = buildList {
            val featured = catalog.movies.firstOrNull() ?: catalog.series.firstOrNull()
            add(featured?.backdropUrl ?: featured?.posterUrl)
            catalog.movies.take(6).forEach { add(it.backdropUrl ?: it.posterUrl) }
            catalog.series.take(4).forEach { add(it.backdropUrl ?: it.posterUrl) }
        }.filterNotNull().distinct().take(10)
        if (urls.isEmpty()) return

        val application = getApplication<Application>()
        val imageLoader = Coil.imageLoader(application)
        // The whole warm-up gives up after 6 seconds and returns normally, so catalog preparation
        // is never held longer than that.
        withTimeoutOrNull(6_000) {
            withContext(Dispatchers.IO) {
                coroutineScope {
                    urls.map { url ->
                        async {
                            val request = ImageRequest.Builder(application)
                                .data(url)
                                .memoryCachePolicy(CachePolicy.ENABLED)
                                .diskCachePolicy(CachePolicy.ENABLED)
                                .networkCachePolicy(CachePolicy.ENABLED)
                                .build()
                            // Each fetch is wrapped, so one failed image does not cancel its
                            // siblings in the coroutineScope.
                            bestEffort { imageLoader.execute(request) }
                        }
                    }.awaitAll()
                }
            }
        }
    }

    /**
     * On success the selection is replaced by the server's item, and the episode data is stored
     * alongside it.
     */
    private fun loadSeries(item: CatalogItem) {
        val session = _uiState.value.session ?: return
        viewModelScope.launch {
            runCatching { catalogClient.loadSeriesInfo(session, item) }
                .onSuccess { detail ->
                    _uiState.update {
                        it.copy(
                            selectedItem = detail.item,
                            selectedSeriesInfo = detail,
                            detailsLoading = false
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update { it.copy(detailsLoading = false, errorMessage = userMessage(throwable)) }
                }
        }
    }

    private fun loadMovie(item: CatalogItem) {
        val session = _uiState.value.session ?: return
        viewModelScope.launch {
            // On success the movie's catalog entry and the selection are replaced. A failure only
            // ends the loading flag and sets no message.
            runCatching { catalogClient.loadMovieInfo(session, item) }
                .onSuccess { detail ->
                    _uiState.update { state ->
                        val updatedMovies = state.catalog.movies.map { current ->
                            if (current.id == detail.id) detail else current
                        }
                        state.copy(
                            catalog = state.catalog.copy(movies = updatedMovies),
                            selectedItem = detail,
                            detailsLoading = false
                        )
                    }
                }
                .onFailure { _uiState.update { state -> state.copy(detailsLoading = false) } }
        }
    }

    private fun showLoginError(message: String) {
        _uiState.update { it.copy(authenticating = false, loginError = message) }
    }

    internal fun openPlayer(title: String, url: String, progressKey: String?) {
        // Resumes from the saved position for this key, or from 0 when the key is null or has no
        // saved progress.
        val savedPosition = progressKey
            ?.let { _uiState.value.watchProgress[it] }
            ?.positionMs
            ?: 0L
        _uiState.update {
            it.copy(
                screen = AppScreen.PLAYER,
                playback = PlaybackState(title, url, progressKey, savedPosition)
            )
        }
    }

    /**
     * Favorites key such as "MOVIE:42". The movie progress key "movie:42" uses a separate
     * lowercase form.
     */
    internal fun CatalogItem.key(): String = "${type.name}:$id"

    internal fun CatalogItem.progressKey(): String = "movie:$id"

    internal fun userMessage(throwable: Throwable): String {
        // Network I/O failures get a retry message, and every other error gets a generic one.
        return if (throwable is IOException) {
            "Não foi possível carregar o catálogo. Tente novamente."
        } else {
            "Ocorreu um erro ao preparar o conteúdo."
        }
    }
}
