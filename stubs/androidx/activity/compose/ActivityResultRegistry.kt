// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult
// (androidx.activity:activity-compose), which is not served here. The launcher finds its
// ComponentActivity through LocalContext.current; results arrive through the activity's
// onRequestPermissionsResult / onActivityResult (as Robolectric's shadows deliver them).
package androidx.activity.compose

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val context = LocalContext.current
    val launcher = remember { ManagedActivityResultLauncher(context, contract, onResult) }
    // Like rememberUpdatedState: the newest contract and callback are the ones used.
    launcher.context = context
    launcher.contract = contract
    launcher.onResult = onResult
    DisposableEffect(launcher) {
        launcher.active = true
        onDispose { launcher.active = false }
    }
    return launcher
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    @Volatile internal var context: Context,
    @Volatile internal var contract: ActivityResultContract<I, O>,
    @Volatile internal var onResult: (O) -> Unit,
) : ActivityResultLauncher<I>() {
    @Volatile internal var active = false

    override fun launch(input: I) {
        val activity = context.findComponentActivity()
            ?: throw IllegalStateException("Launching an activity result contract needs a ComponentActivity in LocalContext")
        // A result that arrives after the launcher has left the composition is dropped.
        activity.launchForResult(contract, input) { result -> if (active) onResult(result) }
    }
}
