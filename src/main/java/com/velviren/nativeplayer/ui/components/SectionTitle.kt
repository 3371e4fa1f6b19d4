package com.velviren.nativeplayer.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.ui.theme.LocalPalette

/** Section heading with an optional text action at the end, such as "See all". */
@Composable
fun SectionTitle(title: String, action: String? = null, onAction: () -> Unit = {}) {
    val p = LocalPalette.current
    // The minimum height keeps headings with and without an action the same height.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(start = 16.dp, end = 4.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = p.textPrimary, style = MaterialTheme.typography.titleMedium)
        if (action != null) {
            TextButton(onClick = onAction) { Text(action, color = p.accent) }
        }
    }
}
