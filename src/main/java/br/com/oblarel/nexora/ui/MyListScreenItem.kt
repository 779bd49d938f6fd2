/*
 * Draws one row of the "my list" screen inside a lazy list, with the poster on the left and a
 * column holding the title, a metadata line, an optional plot and two buttons. The row keeps no
 * state of its own. Every user action goes back to the caller through the three callbacks, and the
 * caller chooses what happens.
 */
package br.com.oblarel.nexora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.oblarel.nexora.data.CatalogItem
import br.com.oblarel.nexora.data.ContentType
import br.com.oblarel.nexora.ui.theme.nexoraMuted
import br.com.oblarel.nexora.ui.theme.nexoraWhite

@Composable
internal fun LazyItemScope.MyListScreenItem(
    item: CatalogItem,
    onPlayMovie: (CatalogItem) -> Unit,
    onItemSelected: (CatalogItem) -> Unit,
    onFavoriteToggle: (CatalogItem) -> Unit
) {
    // The 214dp height is fixed, and the poster's fillMaxHeight fills all of it, so a long plot
    // can never make the row taller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(214.dp)
            .padding(horizontal = 48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Poster(item, Modifier.width(142.dp).fillMaxHeight())
        // weight(1f) gives this column whatever width is left after the 142dp poster and the 48dp
        // padding on each side.
        Column(
            modifier = Modifier.fillMaxHeight().weight(1f).padding(start = 24.dp, top = 14.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Text(
                item.title,
                color = nexoraWhite,
                fontSize = 25.sp,
                fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // listOfNotNull leaves out a null year or rating. For example, year 2020, a movie and
            // rating 7.5 give "2020  •  Filme  •  ★ 7.5", while a non-movie with no year and no
            // rating shows just "Série". Any type other than MOVIE is labelled "Série".
            Text(
                listOfNotNull(
                    item.year,
                    if (item.type == ContentType.MOVIE) "Filme" else "Série",
                    item.rating?.let { "★ $it" }).joinToString("  •  "),
                Modifier.padding(top = 5.dp),
                color = nexoraMuted,
                fontSize = 11.sp
            )
            // A blank plot skips this Text completely, so the button row moves up and sits right
            // under the metadata line.
            if (item.plot.isNotBlank()) Text(
                item.plot,
                Modifier.fillMaxWidth(0.72f).padding(top = 9.dp),
                color = nexoraWhite.copy(alpha = .84f),
                fontSize = 12.sp,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )
            Row(
                Modifier.padding(top = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Movies start playing directly; series open their detail screen
                FocusButton(
                    "ASSISTIR",
                    Icons.Rounded.PlayArrow,
                    { if (item.type == ContentType.MOVIE) onPlayMovie(item) else onItemSelected(item) },
                    Modifier.width(150.dp).height(42.dp)
                )
                // This button only passes the item to onFavoriteToggle. Removing the row from the
                // list depends on the caller updating the list it renders.
                FocusButton(
                    "REMOVER DA LISTA",
                    null,
                    { onFavoriteToggle(item) },
                    Modifier.width(190.dp).height(42.dp),
                    false
                )
            }
        }
    }
}
