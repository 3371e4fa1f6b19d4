package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.velviren.nativeplayer.ui.theme.LocalPalette
import java.util.Locale

/** Icons used by name across screens. */
object AppIcons {
    val Back: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
}

/** An icon in the ambient content colour. */
@Composable
fun AppIcon(icon: ImageVector, contentDescription: String?) {
    Icon(icon, contentDescription)
}

/**
 * A labelled slider from [min] to [max], laid out like the equalizer band rows. The value shown is
 * signed with one decimal, e.g. "+2.5".
 */
@Composable
fun EqSlider(label: String, value: Float, min: Float, max: Float, onChange: (Float) -> Unit) {
    val palette = LocalPalette.current
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Row {
            Text(label, color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.weight(1f))
            Text("%+.1f".format(Locale.US, value), color = palette.accent, style = MaterialTheme.typography.labelSmall)
        }
        // A stored value outside the range is drawn at the nearest end.
        Slider(value = value.coerceIn(min, max), onValueChange = onChange, valueRange = min..max)
    }
}
