// Stand-in for androidx.activity.result.ActivityResultLauncher (androidx.activity:activity), which
// is not served here. Only launch(input) is provided.
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
