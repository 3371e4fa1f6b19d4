// Stand-in for the Android-only androidx.compose.ui.platform.LocalContext (compose-ui for Android),
// which Compose Desktop does not have. androidx.activity.compose.setContent provides the activity.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext: ProvidableCompositionLocal<Context> = staticCompositionLocalOf {
    error("CompositionLocal LocalContext not present")
}
