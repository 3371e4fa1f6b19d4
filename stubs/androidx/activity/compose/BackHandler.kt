// Stand-in for androidx.activity.compose.BackHandler (androidx.activity:activity-compose), which
// is not served here. While composed and enabled it takes ComponentActivity.onBackPressed(); the
// innermost (last registered) enabled handler wins, else the Activity's default runs.
package androidx.activity.compose

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current.findComponentActivity()
    val entry = remember { ComponentActivity.BackHandlerEntry(enabled, onBack) }
    SideEffect {
        entry.enabled = enabled
        entry.onBack = onBack
    }
    DisposableEffect(activity, entry) {
        activity?.addBackHandler(entry)
        onDispose { activity?.removeBackHandler(entry) }
    }
}

internal tailrec fun Context.findComponentActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext?.findComponentActivity()
    else -> null
}
