// Stand-in for androidx.activity's `viewModels()` extension (androidx.activity:activity-ktx),
// which is not served here. View models live in the activity's ViewModelStore and are cleared on
// its final destroy.
package androidx.activity

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/**
 * Lazily gets (or creates) the activity's view model of type [VM]. AndroidViewModel subclasses
 * are built with their (Application) constructor, all others with their no-argument one.
 */
inline fun <reified VM : ViewModel> ComponentActivity.viewModels(): Lazy<VM> {
    val activity = this
    return lazy { activity.obtainViewModel(VM::class) }
}

@PublishedApi
internal fun <VM : ViewModel> ComponentActivity.obtainViewModel(modelClass: KClass<VM>): VM {
    val app: Application = application
    val factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            val type = modelClass.java
            return if (AndroidViewModel::class.java.isAssignableFrom(type)) {
                type.getConstructor(Application::class.java).newInstance(app)
            } else {
                type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            }
        }
    }
    return ViewModelProvider.create(viewModelStore, factory).get(modelClass)
}
