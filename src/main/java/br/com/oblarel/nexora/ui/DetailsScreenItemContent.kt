/*
 * Renders the details panel for one catalog item inside a lazy list item: a fixed label, the
 * title, a metadata line, optional genre chips, plot, cast and director, then a row of three
 * action buttons, with an optional spinner and error text below. Everything shown comes from the
 * parameters, and the composable keeps no state of its own beyond one remembered lambda. Play and
 * favorite actions go to the caller's callbacks, while the trailer button calls openTrailer itself
 * with the supplied context.
 */
package br.com.oblarel.nexora.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.oblarel.nexora.data.CatalogItem
import br.com.oblarel.nexora.ui.theme.nexoraCoral
import br.com.oblarel.nexora.ui.theme.nexoraMuted
import br.com.oblarel.nexora.ui.theme.nexoraPurple
import br.com.oblarel.nexora.ui.theme.nexoraWhite

/**
 * The LazyItemScope receiver means this can only be called inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.DetailsScreenItemContent(
    item: CatalogItem,
    loading: Boolean,
    error: String?,
    onPlay: () -> Unit,
    context: Context,
    isFavorite: Boolean,
    onFavoriteToggle: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 300.dp)
            .padding(start = 48.dp, top = 16.dp, end = 48.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "FILME NEXORA",
            color = nexoraCoral,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )

        Text(
            item.title.uppercase(),
            color = nexoraWhite,
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(0.54f)
        )

        // listOfNotNull drops missing fields, so no doubled separators appear; year "2020",
        // duration null, ageRating "14", quality "HD" gives "2020  •  14  •  HD". If all four are
        // null the text is empty but still takes its top padding.
        val meta =
            listOfNotNull(item.year, item.duration, item.ageRating, item.quality)
                .joinToString("  •  ")

        Text(
            meta,
            color = nexoraMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp)
        )

        if (!item.genre.isNullOrBlank()) {
            Row(
                Modifier.padding(top = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                // At most three genre chips
                item.genre.split(',').take(3).forEach {
                    // Trimming removes the spaces left after each comma, so "Ação, Drama" becomes
                    // chips "Ação" and "Drama".
                    Text(
                        it.trim(),
                        color = nexoraWhite,
                        fontSize = 10.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(nexoraPurple.copy(alpha = 0.28f))
                            .padding(
                                horizontal = 11.dp,
                                vertical = 5.dp
                            )
                    )
                }
            }
        }

        // plot is checked without a null test, unlike genre, cast and director, so a blank plot
        // simply hides this text.
        if (item.plot.isNotBlank()) {
            Text(
                item.plot,
                color = nexoraWhite.copy(alpha = 0.9f),
                fontSize = 12.sp,
                lineHeight = 17.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth(0.48f)
                    .padding(top = 10.dp)
            )
        }

        if (!item.cast.isNullOrBlank()) {
            // take(90) caps the characters before layout, and maxLines = 1 then clips whatever
            // still does not fit on one line.
            Text(
                "Elenco: ${item.cast.take(90)}",
                color = nexoraMuted,
                fontSize = 10.sp,
                maxLines = 1
            )
        }

        if (!item.director.isNullOrBlank()) {
            Text(
                "Direção: ${item.director.take(70)}",
                color = nexoraMuted,
                fontSize = 10.sp,
                maxLines = 1
            )
        }

        // The row is capped at 528dp and the buttons share the width left after two 14dp gaps by
        // weight; at full width 500dp split over weights 1, 0.95 and 1.2 (sum 3.15) gives about
        // 158.7, 150.8 and 190.5dp.
        Row(
            modifier = Modifier
                .padding(top = 13.dp)
                .widthIn(max = 528.dp)
                .fillMaxWidth()
                .height(44.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            FocusButton(
                "ASSISTIR",
                Icons.Rounded.PlayArrow,
                onPlay,
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
            )
            // remember keyed on item and context keeps the same lambda across recompositions until
            // either changes. The button is disabled when trailerUrl is null or blank, and the let
            // still guards the null case.
            FocusButton(
                "TRAILER",
                Icons.Rounded.PlayArrow,
                remember(item, context) {
                    {
                        item.trailerUrl?.let { openTrailer(context, it) }
                    }
                },
                Modifier
                    .weight(0.95f)
                    .fillMaxHeight(),
                false,
                enabled = !item.trailerUrl.isNullOrBlank()
            )
            // Label and icon follow isFavorite, which only changes when the caller passes a new
            // value after onFavoriteToggle runs.
            FocusButton(
                if (isFavorite) "NA MINHA LISTA" else "MINHA LISTA",
                if (isFavorite) Icons.Rounded.Check else Icons.Rounded.Add,
                onFavoriteToggle,
                Modifier
                    .weight(1.2f)
                    .fillMaxHeight(),
                false
            )
        }

        // The spinner is added below the buttons rather than replacing them, so the actions stay
        // usable while loading.
        if (loading) {
            CircularProgressIndicator(
                Modifier
                    .padding(top = 8.dp)
                    .size(20.dp),
                color = nexoraCoral,
                strokeWidth = 2.dp
            )
        }

        // The error string is shown as given and can appear together with the spinner when both
        // loading and error are set.
        if (error != null) {
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 14.dp)
            )
        }
    }
}
