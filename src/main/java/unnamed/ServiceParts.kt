/*
 * Builds the service's task pipeline and helpers: a producer sends every task the system reports
 * as moved to the back, a mapper turns each task into its id or null for a home task, a filter
 * drops the nulls, and a collector passes each id in the service's state to the system's
 * removeTask. The types chain in that order, RunningTaskInfo to Int? to Int. The notification
 * helper is made on demand, and the stop receiver stops the service whatever broadcast reaches it.
 */
package unnamed

import android.app.ActivityManager.RunningTaskInfo
import android.app.ActivityTaskManager
import android.app.Service
import android.app.TaskStackListener
import android.app.WindowConfiguration
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.github.briromex.onstop2finishandremovetask.OnStop2FinishAndRemoveTaskService
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.FlowCollector

/** Makes the service's notification helper on first use. */
class ServiceLambda(id: Int, private val service: Service) : () -> NotificationManagerWrapper {
    override fun invoke() = NotificationManagerWrapper(service)
}

/** Stops the service on its stop action. */
class StopServiceReceiver(private val service: Service) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = service.stopSelf()
}

/** Sends each task that moves to the back, while the flow is collected. */
class StateProducerBlock(id: Int, completion: Continuation<*>?) : suspend (ProducerScope<RunningTaskInfo>) -> Unit {
    override suspend fun invoke(producer: ProducerScope<RunningTaskInfo>) {
        val listener = object : TaskStackListener() {
            override fun onTaskMovedToBack(taskInfo: RunningTaskInfo) {
                // trySend, because this callback is not a coroutine and can't suspend.
                producer.trySend(taskInfo)
            }
        }
        val tasks = ActivityTaskManager.getService()
        tasks.registerTaskStackListener(listener)
        // awaitClose suspends until the collector stops or the channel closes, then unregisters,
        // so the listener lives exactly as long as the flow is collected.
        producer.awaitClose { tasks.unregisterTaskStackListener(listener) }
    }
}

/** The task's id, or null for the home task, which is never removed. */
class StateMapper(id: Int) : suspend (RunningTaskInfo) -> Int? {
    /**
     * For example, a standard task with id 7 gives 7, and a home task with id 8 gives null.
     */
    override suspend fun invoke(taskInfo: RunningTaskInfo) =
        if (taskInfo.activityType == WindowConfiguration.ACTIVITY_TYPE_HOME) null else taskInfo.taskId
}

/** Passes on the task ids that are not null. */
class StateTransformBlock(id: Int, completion: Continuation<*>?) : suspend (FlowCollector<Int>, Int?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Int>, taskId: Int?) {
        if (taskId != null) collector.emit(taskId)
    }
}

/** Finishes and removes each task that the service's state names. */
class ServiceCoroutineBlock(private val service: OnStop2FinishAndRemoveTaskService, completion: Continuation<*>?, id: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.serviceState.collect { taskId ->
            if (taskId is Int) ActivityTaskManager.getService().removeTask(taskId)
        }
    }
}
