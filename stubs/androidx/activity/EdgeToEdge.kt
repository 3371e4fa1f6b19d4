// Stand-in for androidx.activity's enableEdgeToEdge() (androidx.activity:activity), which is not
// served here. It only lets the window draw behind the system bars.
package androidx.activity

import android.os.Build

@Suppress("DEPRECATION")
fun ComponentActivity.enableEdgeToEdge() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        runCatching { window?.setDecorFitsSystemWindows(false) }
    }
}
