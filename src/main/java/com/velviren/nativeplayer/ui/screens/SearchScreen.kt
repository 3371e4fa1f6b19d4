package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.data.model.Song
import com.velviren.nativeplayer.ui.JPlayerViewModel
import com.velviren.nativeplayer.ui.components.EmptyState
import com.velviren.nativeplayer.ui.components.SectionTitle
import com.velviren.nativeplayer.ui.theme.LocalPalette

/**
 * Library search. Every edit goes to the view model, which debounces it; submitting from the
 * keyboard also stores the query in the history. With a blank query the history is shown instead
 * of results.
 */
@Composable
fun SearchScreen(viewModel: JPlayerViewModel, onBack: () -> Unit, onSongActions: (Song) -> Unit) {
    val palette = LocalPalette.current
    val results by viewModel.searchResults.collectAsState()
    val history by viewModel.searchHistory.collectAsState()
    val searching by viewModel.searching.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    val keyboard = LocalSoftwareKeyboardController.current
    var query by rememberSaveable { mutableStateOf("") }
    val search: (String) -> Unit = { q ->
        query = q
        viewModel.onSearchQueryChanged(q)
    }

    Column(Modifier.fillMaxSize().background(palette.background)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back", tint = palette.textPrimary)
            }
            OutlinedTextField(
                value = query,
                onValueChange = search,
                modifier = Modifier.weight(1f),
                placeholder = { Text("Songs, artists, albums") },
                leadingIcon = { Icon(Icons.Rounded.Search, null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        IconButton(onClick = { search("") }) { Icon(Icons.Rounded.Close, "Clear search") }
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    if (query.isNotBlank()) viewModel.rememberSearch(query.trim())
                    keyboard?.hide()
                }),
            )
        }
        if (searching) {
            LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color = palette.accent)
        }

        when {
            query.isBlank() && history.isEmpty() ->
                EmptyState(Icons.Rounded.Search, "Search your library", "Find songs by title, artist or album.")
            query.isBlank() -> LazyColumn(Modifier.fillMaxSize()) {
                item { SectionTitle("Recent searches", action = "Clear", onAction = { viewModel.clearSearchHistory() }) }
                // Tapping an entry runs that search again.
                items(history) { entry ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { search(entry) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.History, null, tint = palette.textSecondary)
                        Spacer(Modifier.width(16.dp))
                        Text(
                            entry,
                            color = palette.textPrimary,
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            results.isEmpty() && !searching ->
                EmptyState(Icons.Rounded.SearchOff, "No results", "Nothing in your library matches \"${query.trim()}\".")
            // Tapping a result plays the results from that song.
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(
                    count = results.size,
                    key = SongsListItemKey(results) { it.id },
                    itemContent = SongsListItemContent(results, favorites, viewModel, results, onSongActions),
                )
            }
        }
    }
}
