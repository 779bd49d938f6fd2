/*
 * Draws a header row for a lazy list: a bold title, then four filter chips. The chosen filter
 * lives in a caller-supplied MutableState, read through myListFilter and written through
 * setMyListFilter, so observers of that state recompose when a chip is picked.
 */
package br.com.oblarel.nexora.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.oblarel.nexora.ui.theme.nexoraWhite

internal class MyListFilterItem(private val filter: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 48.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Minha Lista", color = nexoraWhite, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(24.dp))
            // Each label is both the text shown and the value stored in the filter state, so
            // renaming a label also changes the stored value.
            listOf("Todos", "Filmes", "Séries", "Não assistidos").forEach { label ->
                val selected = myListFilter(filter) == label
                FocusChip(
                    label,
                    selected = selected,
                    onSelected = { setMyListFilter(filter, label) }
                )
                // The 8dp gap also follows the last chip.
                Spacer(Modifier.width(8.dp))
            }
        }
    }
}
