/*
 * Defines the screen, section and catalog-loading states, and the single immutable snapshot that
 * every Compose screen reads. Screens switch on screen and section, and the other fields hold what
 * the current screen shows; the defaults describe the app before anything has been loaded.
 */
package br.com.oblarel.nexora

import br.com.oblarel.nexora.data.Catalog
import br.com.oblarel.nexora.data.CatalogItem
import br.com.oblarel.nexora.data.SeriesInfo
import br.com.oblarel.nexora.data.UserSession

/** SPLASH is shown while the stored session is read. */
enum class AppScreen { SPLASH, LOGIN, PROFILES, BROWSE, DETAILS, SERIES_DETAILS, PLAYER }

/**
 * The tabs of the browse screen; BrowseScreen picks which section composable to draw from this
 * value.
 */
enum class BrowseSection { HOME, MOVIES, SERIES, MY_LIST }

/** IDLE until the first catalog load starts. */
enum class CatalogPreparation { IDLE, LOADING, READY, ERROR }

/**
 * favorites holds the values that the view model's item.key() yields, and watchProgress is keyed
 * by item.progressKey(), which is how MyListSection and the details screens look them up. The
 * defaults give the splash screen with an empty catalog and no session.
 */
data class NexoraUiState(
    val screen: AppScreen = AppScreen.SPLASH,
    val section: BrowseSection = BrowseSection.HOME,
    val session: UserSession? = null,
    val activeProfile: String? = null,
    val catalog: Catalog = Catalog(emptyList(), emptyList()),
    val selectedMovieCategoryId: String? = null,
    val selectedSeriesCategoryId: String? = null,
    val selectedItem: CatalogItem? = null,
    val selectedSeriesInfo: SeriesInfo? = null,
    val playback: PlaybackState? = null,
    val favorites: Set<String> = emptySet(),
    val watchProgress: Map<String, PlaybackProgress> = emptyMap(),
    val authenticating: Boolean = false,
    val catalogLoading: Boolean = false,
    val catalogPreparation: CatalogPreparation = CatalogPreparation.IDLE,
    val detailsLoading: Boolean = false,
    val loginError: String? = null,
    val errorMessage: String? = null,
)
