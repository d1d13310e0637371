/*
 * Stand-in for Jetpack Compose (a renderer, not rebuilt): the compose view is a FrameLayout whose
 * content lambda builds plain views into it.
 */
package unnamed

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

fun interface ContentLambda {
    fun build(view: ContentComposeView)
}

class ContentComposeView(context: Context) : FrameLayout(context) {
    /** No composition runs here, so there is no parent composition to keep. */
    fun setParentCompositionContext(parent: Any?) {}

    fun setContent(content: ContentLambda) {
        // Builds at once, whereas Compose's view composes only once it is attached to a window.
        removeAllViews()
        content.build(this)
    }
}

object ContentViewDefaults {
    @JvmField val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
