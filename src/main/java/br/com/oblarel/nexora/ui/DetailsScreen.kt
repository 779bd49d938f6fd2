/*
 * Renders the movie and series detail screens from selectedItem, each with a back button wired to
 * goBack, and checks favourites through the view model's key(). The movie screen hands loading,
 * error and callbacks to DetailsScreenItemContent. The series screen lists the episodes from
 * selectedSeriesInfo grouped by season, and each episode calls playEpisode. openTrailer starts an
 * external viewer for a trailer address.
 */
package br.com.oblarel.nexora.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.oblarel.nexora.NexoraUiState
import br.com.oblarel.nexora.NexoraViewModel
import br.com.oblarel.nexora.ui.theme.nexoraCoral
import br.com.oblarel.nexora.ui.theme.nexoraMuted
import br.com.oblarel.nexora.ui.theme.nexoraWhite
import coil.compose.AsyncImage

/** Opens the trailer's address in another app. */
fun openTrailer(context: Context, url: String) {
    // The new-task flag lets this start from any Context, not only from an activity. startActivity
    // throws ActivityNotFoundException when no installed app can view the address.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Draws a dimmed backdrop behind a scrolling column that holds the back button and the item body.
 */
@Composable
fun DetailsScreen(state: NexoraUiState, viewModel: NexoraViewModel) {
    // Renders nothing while no item is selected, which covers the moment between state changes.
    val item = state.selectedItem ?: return
    val context = LocalContext.current
    Box(Modifier.fillMaxSize()) {
        AsyncImage(item.backdropUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.35f)
        LazyColumn(Modifier.fillMaxSize()) {
            // The trailing false is the primary parameter, which gives the back button the
            // secondary style.
            item { FocusButton("VOLTAR", Icons.AutoMirrored.Rounded.ArrowBack, viewModel::goBack, Modifier.padding(48.dp, 24.dp, 48.dp, 0.dp), false) }
            item {
                // The favourite flag is recomputed from state.favorites on each recomposition, so
                // it follows toggleFavorite once the new state arrives.
                DetailsScreenItemContent(
                    item,
                    loading = state.detailsLoading,
                    error = state.errorMessage,
                    onPlay = { viewModel.playMovie(item) },
                    context = context,
                    isFavorite = with(viewModel) { item.key() } in state.favorites,
                    onFavoriteToggle = { viewModel.toggleFavorite(item) }
                )
            }
        }
    }
}

/** A series: its meta and plot, then its episodes by season. */
@Composable
fun SeriesDetailsScreen(state: NexoraUiState, viewModel: NexoraViewModel) {
    val item = state.selectedItem ?: return
    // key() is a member extension of the view model, so it can only be called with the view model
    // in scope; its result is looked up in state.favorites.
    val favorite = with(viewModel) { item.key() } in state.favorites
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 48.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { FocusButton("VOLTAR", Icons.AutoMirrored.Rounded.ArrowBack, viewModel::goBack, Modifier.padding(top = 24.dp), false) }
        item { Text(item.title.uppercase(), color = nexoraWhite, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold) }
        // Missing fields are dropped rather than left as gaps. Year "2019" and rating "8.1" with
        // no age rating or genre give "2019  •  ★ 8.1".
        item {
            Text(
                listOfNotNull(item.year, item.ageRating, item.rating?.let { "★ $it" }, item.genre).joinToString("  •  "),
                color = nexoraMuted,
                fontSize = 12.sp
            )
        }
        item { Text(item.plot, color = nexoraWhite, fontSize = 13.sp) }
        item {
            FocusButton(
                if (favorite) "NA MINHA LISTA" else "MINHA LISTA",
                if (favorite) Icons.Rounded.Check else Icons.Rounded.Add,
                { viewModel.toggleFavorite(item) },
                primary = false
            )
        }
        // The spinner and any error appear above the episode list, which stays empty until
        // selectedSeriesInfo is set.
        if (state.detailsLoading) item { CircularProgressIndicator(color = nexoraCoral) }
        state.errorMessage?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // groupBy keeps the order in which seasons first appear. With episodes sorted as
        // SeriesInfo describes, the seasons come out ascending and each season keeps its episode
        // order.
        state.selectedSeriesInfo?.episodes.orEmpty().groupBy { it.season }.forEach { (season, episodes) ->
            item { Text("Temporada $season", color = nexoraCoral, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            items(episodes) { episode ->
                FocusButton(
                    "${episode.number}. ${episode.title}",
                    Icons.Rounded.PlayArrow,
                    { viewModel.playEpisode(item, episode) },
                    primary = false
                )
            }
        }
    }
}
