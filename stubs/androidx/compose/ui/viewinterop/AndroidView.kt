// Stand-in for the Android-only androidx.compose.ui.viewinterop.AndroidView (compose-ui for
// Android), which Compose Desktop does not have. The view is created once and updated, but a
// desktop host cannot draw Android views, so it lays out as an empty Box with the modifier.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    SideEffect { update(view) }
    Box(modifier)
}
