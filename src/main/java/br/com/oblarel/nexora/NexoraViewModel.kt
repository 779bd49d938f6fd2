package br.com.oblarel.nexora

/**
 * Profiles stay unselectable until a session exists, the catalog is READY and no catalog load is
 * running.
 */
fun NexoraUiState.canSelectProfile(): Boolean =
    screen == AppScreen.PROFILES &&
        session != null &&
        catalogPreparation == CatalogPreparation.READY &&
        !loadingCatalog
