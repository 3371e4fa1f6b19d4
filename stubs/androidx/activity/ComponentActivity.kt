// Stand-in for androidx.activity.ComponentActivity (androidx.activity:activity), which is not
// served here. Only what this project and its Robolectric hosts use: a LifecycleOwner whose
// registry follows the activity's own callbacks, a ViewModelStoreOwner, the content kept by
// androidx.activity.compose.setContent, the handlers of BackHandler, and the result routing
// behind rememberLauncherForActivityResult.
//
// Threads: a desktop Compose test host composes on the AWT event thread while Robolectric drives
// the activity on its main thread, so the lifecycle, the back handlers and the pending results
// accept calls from both (the lifecycle does not insist on the main thread, and is locked).
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.StateFlow

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {

    /** A LifecycleRegistry that may be observed from any thread; calls are serialized by a lock. */
    private class ActivityLifecycle(owner: LifecycleOwner) : Lifecycle() {
        val registry: LifecycleRegistry = LifecycleRegistry.createUnsafe(owner)

        override fun addObserver(observer: LifecycleObserver) = synchronized(this) { registry.addObserver(observer) }

        override fun removeObserver(observer: LifecycleObserver) = synchronized(this) { registry.removeObserver(observer) }

        override val currentState: State
            get() = registry.currentState

        override val currentStateFlow: StateFlow<State>
            get() = registry.currentStateFlow

        fun handleLifecycleEvent(event: Event) = synchronized(this) { registry.handleLifecycleEvent(event) }
    }

    private val lifecycleRegistry = ActivityLifecycle(this)

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    @Volatile
    private var store: ViewModelStore? = null

    override val viewModelStore: ViewModelStore
        get() {
            checkNotNull(application) {
                "The activity is not attached to the Application yet; view models can't be requested before onCreate."
            }
            store?.let { return it }
            return synchronized(this) { store ?: ViewModelStore().also { store = it } }
        }

    /**
     * The composable given to setContent, already wrapped so that LocalContext is this activity.
     * A test host shows it with `runComposeUiTest { setContent { activity.content!!() } }`.
     */
    @Volatile
    var content: (@Composable () -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        store?.clear()
        backHandlers.clear()
        pendingResults.clear()
        super.onDestroy()
    }

    // ---- Back handling (used by androidx.activity.compose.BackHandler) ----

    internal class BackHandlerEntry(@Volatile var enabled: Boolean, @Volatile var onBack: () -> Unit)

    private val backHandlers = CopyOnWriteArrayList<BackHandlerEntry>()

    internal fun addBackHandler(entry: BackHandlerEntry) {
        backHandlers.add(entry)
    }

    internal fun removeBackHandler(entry: BackHandlerEntry) {
        backHandlers.remove(entry)
    }

    /** Runs the innermost (last registered) enabled BackHandler, else the default Activity behaviour. */
    @Deprecated("Deprecated in Android 13; kept because BackHandler and tests go through it.")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val handler = backHandlers.lastOrNull { it.enabled }
        if (handler != null) {
            handler.onBack()
        } else {
            super.onBackPressed()
        }
    }

    // ---- Activity results (used by androidx.activity.compose.rememberLauncherForActivityResult) ----

    private val nextRequestCode = AtomicInteger(0x4A50)
    private val pendingResults = ConcurrentHashMap<Int, (Int, Intent?) -> Unit>()

    /**
     * Starts [contract] with [input] and delivers the parsed result to [callback] on the thread
     * that answers (onRequestPermissionsResult / onActivityResult). A result known without asking
     * (e.g. all permissions already granted) is delivered at once, on the caller's thread.
     * Permission requests go through requestPermissions/onRequestPermissionsResult, all
     * other contracts through startActivityForResult/onActivityResult.
     */
    internal fun <I, O> launchForResult(contract: ActivityResultContract<I, O>, input: I, callback: (O) -> Unit) {
        val synchronous = contract.getSynchronousResult(this, input)
        if (synchronous != null) {
            callback(synchronous.value)
            return
        }
        val requestCode = nextRequestCode.getAndIncrement()
        val intent = contract.createIntent(this, input)
        pendingResults[requestCode] = { resultCode, data -> callback(contract.parseResult(resultCode, data)) }
        if (intent.action == ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS) {
            val permissions = intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS)
                ?: emptyArray()
            requestPermissions(permissions, requestCode)
        } else {
            try {
                @Suppress("DEPRECATION")
                startActivityForResult(intent, requestCode)
            } catch (e: RuntimeException) {
                pendingResults.remove(requestCode)
                throw e
            }
        }
    }

    @Deprecated("Deprecated in androidx.activity; kept so Robolectric's receiveResult reaches launchers.")
    @Suppress("DEPRECATION")
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val pending = pendingResults.remove(requestCode)
        if (pending != null) {
            pending(resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @Deprecated("Deprecated in androidx.activity; kept so tests can answer permission requests.")
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val pending = pendingResults.remove(requestCode)
        if (pending != null) {
            val data = Intent(ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults)
            pending(RESULT_OK, data)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
