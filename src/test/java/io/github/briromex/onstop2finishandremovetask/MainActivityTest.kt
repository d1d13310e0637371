/*
 * Runs MainActivity under Robolectric and checks what setup leaves: the compose view holding the
 * app-name text, one edge-to-edge listener view in the decor view, the three view-tree owner tags
 * pointing at the activity, and the bar colours, with the navigation bar turning to the dark scrim
 * after a night-mode configuration change. It also checks that each start asks for the service
 * again, that a restart keeps the one lifecycle scope, and that destroy cancels it.
 */
package io.github.briromex.onstop2finishandremovetask

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ApiExemptionSet
import unnamed.ContentComposeView
import unnamed.EdgeToEdgeDefaults
import unnamed.EdgeToEdgeListenerView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A fresh controller per test, as JUnit makes a new instance for each test method.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    @Test
    fun screenOpens() {
        val activity = controller.setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ContentComposeView
        assertEquals("OnStop2FinishAndRemoveTask", (content.getChildAt(0) as TextView).text)
        val decorView = activity.window.decorView as ViewGroup
        // Counting, not just finding, also fails if a second listener view is added.
        assertEquals(1, (0 until decorView.childCount).count { decorView.getChildAt(it) is EdgeToEdgeListenerView })
        assertTrue("" in ApiExemptionSet.prefixes)
        for (id in intArrayOf(R.id.view_tree_lifecycle_owner, R.id.view_tree_saved_state_registry_owner, R.id.view_tree_view_model_store_owner)) assertSame(activity, decorView.getTag(id))
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertEquals(EdgeToEdgeDefaults.lightScrim, activity.window.navigationBarColor)
    }

    @Test
    fun nightModeChangeUpdatesBars() {
        controller.setup()
        RuntimeEnvironment.setQualifiers("+night")
        controller.configurationChange()
        assertEquals(EdgeToEdgeDefaults.darkScrim, controller.get().window.navigationBarColor)
    }

    @Test
    fun everyStartStartsServiceInOneScope() {
        val activity = controller.setup().get()
        val started = shadowOf(activity).nextStartedService
        assertEquals(OnStop2FinishAndRemoveTaskService::class.java.name, started.component!!.className)
        val scope = activity.lifecycleRegistry.scopeHolder.scopeRef.get()!!
        controller.pause().stop().start()
        assertSame(scope, activity.lifecycleRegistry.scopeHolder.scopeRef.get())
        // nextStartedService consumes the latest recorded start, so this one comes from the
        // restart.
        assertEquals(started.component, shadowOf(activity).nextStartedService.component)
        controller.stop().destroy()
        assertFalse(scope.isActive)
    }
}
