// Stand-in for androidx.media3 (androidx.media3.ui.PlayerView), which is not served here. Part of
// a plain player engine that decodes nothing: the view shows no picture and no controls; it only
// holds its player and accepts its settings.
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.media3.common.Player

/** A view that would show [player]'s video and playback controls. */
class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /** The player shown, or null. The view never releases it. */
    var player: Player? = null

    /** Whether the playback controls are enabled. */
    var useController: Boolean = true

    /** No controls are drawn, so the next and previous buttons' settings are only accepted. */
    fun setShowNextButton(showNextButton: Boolean) {}

    fun setShowPreviousButton(showPreviousButton: Boolean) {}
}
