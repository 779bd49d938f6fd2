/*
 * Draws the browse screen. A top bar of chips switches the section in NexoraViewModel, an optional
 * error line follows, and then comes the body that state.section chooses. Each body reads only the
 * catalog and the selection from the state, and calls back into the view model to open an item or
 * change the category. The screen keeps no data of its own beyond per-poster focus.
 */
package br.com.oblarel.nexora.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.oblarel.nexora.BrowseSection
import br.com.oblarel.nexora.NexoraUiState
import br.com.oblarel.nexora.NexoraViewModel
import br.com.oblarel.nexora.data.Catalog
import br.com.oblarel.nexora.data.CatalogItem
import br.com.oblarel.nexora.data.ContentType
import br.com.oblarel.nexora.ui.theme.nexoraCoral
import br.com.oblarel.nexora.ui.theme.nexoraMuted
import br.com.oblarel.nexora.ui.theme.nexoraWhite
import coil.compose.AsyncImage

/**
 * Every change of section, profile or session goes through the view model and comes back as a new
 * state; nothing here is updated directly.
 */
@Composable
fun BrowseScreen(state: NexoraUiState, viewModel: NexoraViewModel) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 48.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("NEXORA", color = nexoraCoral, fontSize = 22.sp, fontWeight = FontWeight.Black)
            // The chip whose section equals state.section is drawn selected. A new BrowseSection
            // must be paired with a label here as well as added to the when below, where the
            // compiler enforces it.
            listOf(
                BrowseSection.HOME to "Início",
                BrowseSection.MOVIES to "Filmes",
                BrowseSection.SERIES to "Séries",
                BrowseSection.MY_LIST to "Minha Lista"
            ).forEach { (section, label) ->
                FocusChip(label, state.section == section) { viewModel.selectSection(section) }
            }
            // Pushes the profile name and the PERFIS and SAIR buttons to the right end of the bar.
            Spacer(Modifier.weight(1f))
            Text(state.activeProfile.orEmpty(), color = nexoraMuted)
            FocusButton("PERFIS", null, viewModel::showProfiles, primary = false)
            FocusButton("SAIR", null, viewModel::logout, primary = false)
        }
        // Shown above whichever section is active, whatever action set the message.
        state.errorMessage?.let { Text(it, Modifier.padding(horizontal = 48.dp), color = MaterialTheme.colorScheme.error) }
        when (state.section) {
            // HOME gets only the catalog and the open callback. The movie and series sections also
            // get the category id remembered for their own type, so each tab keeps its own choice.
            BrowseSection.HOME -> HomeSection(state.catalog, viewModel::openItem)
            BrowseSection.MOVIES -> CategorySection(state.catalog, ContentType.MOVIE, state.selectedMovieCategoryId, viewModel)
            BrowseSection.SERIES -> CategorySection(state.catalog, ContentType.SERIES, state.selectedSeriesCategoryId, viewModel)
            BrowseSection.MY_LIST -> MyListSection(state, viewModel)
        }
    }
}

/** The featured item (first movie, else first series), then a row of movies and one of series. */
@Composable
private fun HomeSection(catalog: Catalog, onOpen: (CatalogItem) -> Unit) {
    // Null only when both lists are empty; then no banner is drawn and both rows stay empty.
    val featured = catalog.movies.firstOrNull() ?: catalog.series.firstOrNull()
    LazyColumn(contentPadding = PaddingValues(bottom = 32.dp)) {
        if (featured != null) item {
            Box(Modifier.fillMaxWidth().height(300.dp)) {
                // Uses the backdrop first and the poster as a fallback, dimmed to 45% so the white
                // text on top stays readable.
                AsyncImage(featured.backdropUrl ?: featured.posterUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.45f)
                Column(Modifier.align(Alignment.BottomStart).padding(48.dp, 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(featured.title.uppercase(), color = nexoraWhite, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                    Text(featured.plot, Modifier.fillMaxWidth(0.55f), color = nexoraWhite, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    FocusButton("DETALHES", null, { onOpen(featured) })
                }
            }
        }
        // Adds a heading item and a horizontal row for each list, always in this order, even when
        // a list is empty.
        listOf("Filmes" to catalog.movies, "Séries" to catalog.series).forEach { (title, items) ->
            item { Text(title, Modifier.padding(48.dp, 16.dp, 48.dp, 8.dp), color = nexoraWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 48.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(items) { PosterButton(it, onOpen) }
                }
            }
        }
    }
}

/** "Todos" and the categories that hold items, then the items of the chosen one. */
@Composable
private fun CategorySection(catalog: Catalog, type: ContentType, selectedId: String?, viewModel: NexoraViewModel) {
    LazyRow(contentPadding = PaddingValues(horizontal = 48.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item { FocusChip("Todos", selectedId == null) { viewModel.selectCategory(type, null) } }
        items(catalog.visibleCategories(type)) { category ->
            FocusChip(category.name, selectedId == category.id) { viewModel.selectCategory(type, category.id) }
        }
    }
    LazyVerticalGrid(
        GridCells.Adaptive(140.dp),
        contentPadding = PaddingValues(48.dp, 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The grid shows whatever Catalog.filteredItems returns for the type and the selected id;
        // a null id is passed straight through.
        items(catalog.filteredItems(type, selectedId)) { PosterButton(it, viewModel::openItem) }
    }
}

/**
 * A fixed 140 by 210 dp poster tile that opens its item on click.
 */
@Composable
private fun PosterButton(item: CatalogItem, onOpen: (CatalogItem) -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // The border is always 3 dp wide and only its colour changes, so moving focus along a row
    // never shifts the layout. onFocusChanged comes before clickable so it observes the focus
    // target that clickable adds.
    Poster(
        item,
        Modifier.size(140.dp, 210.dp)
            .border(3.dp, if (focused) nexoraWhite else Color.Transparent, RoundedCornerShape(8.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable { onOpen(item) }
    )
}
