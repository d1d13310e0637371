/*
 * Gives the main screen its content, one TextView with the app name added to the given compose
 * view, and the block each start runs to start the foreground service.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import io.github.briromex.onstop2finishandremovetask.OnStop2FinishAndRemoveTaskService
import io.github.briromex.onstop2finishandremovetask.R
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

object MainActivityContent {
    /** The screen: the app's name. */
    @JvmField val content = ContentLambda { view ->
        view.addView(TextView(view.context).apply { setText(R.string.app_name) })
    }
}

/** Launched on each start: starts the service, which takes repeated start commands. */
class ActivityStartBlock(private val activity: Activity, completion: Continuation<*>?, id: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Android expects a service started this way to call startForeground within a few seconds.
        activity.startForegroundService(Intent(activity, OnStop2FinishAndRemoveTaskService::class.java))
    }
}
