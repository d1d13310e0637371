/*
 * Stand-in for androidx.activity and lifecycle-runtime (AARs, not on a Maven class path): the activity
 * base that reports its lifecycle, the lifecycle scope, the view-tree owner lookups and edge to edge.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.github.briromex.onstop2finishandremovetask.R
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

open class BaseActivity : Activity(), LifecycleOwner {
    @JvmField val lifecycleRegistry = ActivityLifecycle(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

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
        super.onDestroy()
    }
}

class ActivityLifecycle(private val owner: LifecycleOwner) : Lifecycle() {
    @JvmField val scopeHolder = ScopeHolder()
    private val observers = LinkedHashSet<LifecycleEventObserver>()
    override var currentState = State.INITIALIZED
        private set

    /**
     * Unlike LifecycleRegistry, which adapts any LifecycleObserver and brings a new observer up to
     * the current state by sending it the events it missed, this takes only
     * LifecycleEventObserver, failing the cast otherwise, and sends nothing on adding.
     */
    override fun addObserver(observer: LifecycleObserver) {
        observers += observer as LifecycleEventObserver
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers -= observer as LifecycleEventObserver
    }

    /**
     * LifecycleRegistry checks that this runs on the main thread; this stub doesn't.
     */
    fun handleLifecycleEvent(event: Event) {
        currentState = event.targetState
        // A copy, so that an observer may remove itself
        for (observer in observers.toList()) observer.onStateChanged(owner, event)
    }
}

class ScopeHolder {
    @JvmField val scopeRef = AtomicReference<LifecycleScope?>()
}

/** Cancels itself when its lifecycle is destroyed. */
class LifecycleScope(val lifecycle: Lifecycle, context: ScopeContext) : CoroutineScope, LifecycleEventObserver {
    override val coroutineContext = context.context

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (lifecycle.currentState <= Lifecycle.State.DESTROYED) {
            lifecycle.removeObserver(this)
            coroutineContext.cancel()
        }
    }
}

class ScopeStartBlock(private val scope: LifecycleScope, completion: Continuation<*>?, id: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launched: CoroutineScope) {
        if (scope.lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
            scope.lifecycle.addObserver(scope)
        } else {
            scope.coroutineContext.cancel()
        }
    }
}

/** The tag under [id] on the view or its nearest parent that has one. */
private fun findTag(view: View, id: Int): Any? =
    generateSequence(view) { it.parent as? View }.firstNotNullOfOrNull { it.getTag(id) }

object LifecycleOwnerLookup {
    @JvmStatic fun find(view: View) = findTag(view, R.id.view_tree_lifecycle_owner)
}

object ViewModelStoreOwnerLookup {
    @JvmStatic fun find(view: View) = findTag(view, R.id.view_tree_view_model_store_owner)
}

object SavedStateOwnerLookup {
    @JvmStatic fun find(view: View) = findTag(view, R.id.view_tree_saved_state_registry_owner)
}

interface EdgeToEdgeApplier {
    fun apply(statusBarStyle: BarStyle, navigationBarStyle: BarStyle, window: Window, statusBarIsDark: Boolean, navigationBarIsDark: Boolean)

    fun applyToWindow(window: Window)
}

open class DefaultEdgeToEdgeApplier : EdgeToEdgeApplier {
    override fun apply(statusBarStyle: BarStyle, navigationBarStyle: BarStyle, window: Window, statusBarIsDark: Boolean, navigationBarIsDark: Boolean) {
        window.statusBarColor = if (statusBarIsDark) statusBarStyle.darkScrim else statusBarStyle.lightScrim
        window.navigationBarColor = if (navigationBarIsDark) navigationBarStyle.darkScrim else navigationBarStyle.lightScrim
        // Dark icons on light bars
        val appearance = (if (statusBarIsDark) 0 else APPEARANCE_LIGHT_STATUS_BARS) or
            (if (navigationBarIsDark) 0 else APPEARANCE_LIGHT_NAVIGATION_BARS)
        window.insetsController?.setSystemBarsAppearance(appearance, APPEARANCE_LIGHT_STATUS_BARS or APPEARANCE_LIGHT_NAVIGATION_BARS)
    }

    /** Lays the window out behind the system bars. */
    override fun applyToWindow(window: Window) = window.setDecorFitsSystemWindows(false)
}

/** From API 35 the window reaches into the display cutout on every side as well. */
class Api35EdgeToEdgeApplier : DefaultEdgeToEdgeApplier() {
    override fun applyToWindow(window: Window) {
        super.applyToWindow(window)
        window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS }
    }
}

object EdgeToEdgeDefaults {
    @JvmField val lightScrim = Color.argb(0xe6, 0xff, 0xff, 0xff)
    @JvmField val darkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b)
    @JvmField var impl: DefaultEdgeToEdgeApplier? = null
}

/** Whether night mode is on for the given resources. */
class DarkModeDetector(id: Int) : (Resources) -> Boolean {
    override fun invoke(resources: Resources) =
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

class BarStyle(val lightScrim: Int, val darkScrim: Int, val detectDarkMode: (Resources) -> Boolean)

class UpdateBarsRunnable(
    private val applier: EdgeToEdgeApplier,
    private val statusBarStyle: BarStyle,
    private val navigationBarStyle: BarStyle,
    private val activity: Activity,
    private val decorView: View,
    id: Int,
) : Runnable {
    override fun run() {
        val resources = decorView.resources
        applier.apply(statusBarStyle, navigationBarStyle, activity.window,
            statusBarStyle.detectDarkMode(resources), navigationBarStyle.detectDarkMode(resources))
    }
}

/** A hidden view that updates the bars on each configuration change. */
class EdgeToEdgeListenerView(private val updateBars: Runnable, context: Context) : View(context) {
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateBars.run()
    }
}
