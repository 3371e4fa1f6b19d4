// Stand-in for androidx.lifecycle.AndroidViewModel (androidx.lifecycle:lifecycle-viewmodel for
// Android), which is not served here. ViewModel itself is the real one from
// lifecycle-viewmodel-desktop.
package androidx.lifecycle

import android.app.Application

open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    open fun <T : Application> getApplication(): T = application as T
}
