package br.com.oblarel.nexora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import br.com.oblarel.nexora.NexoraUiState
import br.com.oblarel.nexora.NexoraViewModel
import br.com.oblarel.nexora.data.ContentType

/**
 * Reading value during composition subscribes the caller, so a new filter recomposes the list.
 */
internal fun myListFilter(filter: MutableState<String>): String = filter.value

internal fun setMyListFilter(filter: MutableState<String>, value: String) {
    filter.value = value
}

/** The favourites found in the catalog, narrowed by the chip that MyListFilterItem shows. */
@Composable
fun MyListSection(state: NexoraUiState, viewModel: NexoraViewModel) {
    val filter = remember { mutableStateOf("Todos") }
    // Favourites that are missing from catalog.all never show. The filter text must match one of
    // these labels exactly; any other value shows all favourites. "Não assistidos" keeps only
    // items with no watchProgress entry, so a partly watched item counts as watched.
    val items = with(viewModel) {
        state.catalog.all.filter { item ->
            item.key() in state.favorites && when (myListFilter(filter)) {
                "Filmes" -> item.type == ContentType.MOVIE
                "Séries" -> item.type == ContentType.SERIES
                "Não assistidos" -> item.progressKey() !in state.watchProgress
                else -> true
            }
        }
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // MyListFilterItem(filter) returns a function of the lazy item scope, which is invoked
        // here with this scope.
        item { MyListFilterItem(filter)(this) }
        items(items) { MyListScreenItem(it, viewModel::playMovie, viewModel::openItem, viewModel::toggleFavorite) }
    }
}
