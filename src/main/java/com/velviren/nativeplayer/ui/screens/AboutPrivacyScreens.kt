/*
 * Two static Jetpack Compose screens, About and Privacy, show fixed app information inside the
 * same layout. Each screen is a Scaffold whose top app bar has a back arrow that only calls the
 * caller's onBack lambda, so navigation belongs to the caller. Content sits in a vertically
 * scrollable column, and text colors come from the palette provided through LocalPalette. The only
 * state either screen keeps is the remembered scroll position.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.ui.theme.LocalPalette

/**
 * The opt-in is required because Material3's TopAppBar is marked experimental, and without it the
 * call fails to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // Reads the palette provided higher in the composition, so these colors recompose whenever the
    // surrounding theme supplies a different palette.
    val palette = LocalPalette.current
    // The modifier order on the Column matters. Scaffold's padding comes first so content starts
    // below the top bar. Scrolling is applied next, and the inner 20.dp padding comes last so it
    // sits inside the scrollable area and scrolls along with the text instead of staying fixed at
    // the viewport edge.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("About JPlayer", fontWeight = FontWeight.ExtraBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, null) }
                },
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the lines that pass a palette color use the theme palette. Lines such as the
            // version and developer text fall back to the content color the Scaffold supplies.
            Text("JPlayer", style = MaterialTheme.typography.headlineMedium, color = palette.textPrimary)
            Text("Your Music, Your Way.", color = palette.accent)
            // The spacer heights group the text. 12.dp keeps the version close to the tagline, and
            // 20.dp separates each of the larger blocks.
            Spacer(Modifier.height(12.dp))
            Text("Version 1.0.0 - native Android build", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(20.dp))
            // The description is built from concatenated literals into a single Text, so it wraps
            // as one paragraph.
            Text(
                "A free, ad-free, offline-first music player for Android. JPlayer plays the audio already on your " +
                    "device: no account, no streaming, no analytics and no INTERNET permission.",
                color = palette.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(20.dp))
            Text("Developed by Example Studio", style = MaterialTheme.typography.titleSmall)
            Text("example-studio.example", color = palette.accent, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(20.dp))
            Text(
                "Built with Kotlin, Jetpack Compose, Media3/ExoPlayer, SQLite and Android MediaStore.",
                color = palette.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The same experimental opt-in is needed for TopAppBar on this screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    val palette = LocalPalette.current
    // This uses the same Scaffold and Column modifier chain as AboutScreen, so both screens keep
    // identical insets and scrolling.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Privacy", fontWeight = FontWeight.ExtraBold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, null) } },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each entry is a section title paired with its body text.
            listOf(
                "Your music stays yours." to "JPlayer is a local music player. No account, no ads, nothing uploaded.",
                "Local media access" to
                    "READ_MEDIA_AUDIO / READ_MEDIA_VIDEO on Android 13+, READ_EXTERNAL_STORAGE below. " +
                    "Never MANAGE_EXTERNAL_STORAGE.",
                "No internet permission" to
                    "The release build does not request INTERNET. Artwork, lyrics and playback all happen on-device.",
                "What is stored" to
                    "A small SQLite database with metadata, favorites, playlists, history, queue state and " +
                    "preferences. Original files are never copied or modified.",
                "Removing your data" to
                    "Uninstalling or clearing app storage removes the database and cache. Your audio files " +
                    "are not affected.",
            ).forEach { (title, body) ->
                Text(title, color = palette.textPrimary, style = MaterialTheme.typography.titleSmall)
                // The 4.dp spacer ties each title to its body, and the 16.dp spacer separates one
                // section from the next. The last section also emits its 16.dp spacer, which
                // leaves a gap at the bottom of the scroll.
                Spacer(Modifier.height(4.dp))
                Text(body, color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
