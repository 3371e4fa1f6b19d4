// Stand-in for androidx.core.content.ContextCompat (androidx.core:core), which is not served here.
// Only checkSelfPermission and getMainExecutor.
package androidx.core.content

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.util.concurrent.Executor

object ContextCompat {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())

    /** An Executor that runs tasks on the main thread. */
    @JvmStatic
    fun getMainExecutor(context: Context): Executor {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return context.mainExecutor
        val handler = Handler(context.mainLooper ?: Looper.getMainLooper())
        return Executor { command ->
            if (!handler.post(command)) throw java.util.concurrent.RejectedExecutionException("$handler is shutting down")
        }
    }
}
