// Stand-in for androidx.activity.compose.setContent (androidx.activity:activity-compose), which is
// not served here. A desktop test host cannot attach a ComposeView to an Android window, so the
// content is only kept (in ComponentActivity.content) for the host to show, e.g.
// runComposeUiTest { setContent { activity.content!!() } }.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = {
        CompositionLocalProvider(LocalContext provides activity) {
            content()
        }
    }
}
