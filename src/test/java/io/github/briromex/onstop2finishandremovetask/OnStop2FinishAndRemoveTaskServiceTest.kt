/*
 * Tests the foreground service under Robolectric, with ActivityTaskManager shadowed by a proxy
 * that records the task-stack listener and every removed task id. It checks the foreground
 * notification and that an existing channel is kept. It checks that the stop action stops the
 * service, while destroy cancels its scope and drops the stop receiver. It checks that a task
 * moved to the back is removed unless it is a home task.
 */
package io.github.briromex.onstop2finishandremovetask

import android.app.ActivityManager.RunningTaskInfo
import android.app.ActivityTaskManager
import android.app.IActivityTaskManager
import android.app.ITaskStackListener
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.WindowConfiguration
import android.os.Looper
import java.lang.reflect.Proxy
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import unnamed.StopServiceReceiver

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OnStop2FinishAndRemoveTaskServiceTest.ShadowTasks::class])
class OnStop2FinishAndRemoveTaskServiceTest {
    /** The system's task service: records the listener and the removed tasks. */
    @Implements(value = ActivityTaskManager::class, isInAndroidSdk = false)
    class ShadowTasks {
        /**
         * Companion fields are static, so the proxy and the tests share them.
         */
        companion object {
            var listener: ITaskStackListener? = null
            val removed = ArrayList<Int>()

            @JvmStatic
            @Implementation
            fun getService() = Proxy.newProxyInstance(IActivityTaskManager::class.java.classLoader, arrayOf(IActivityTaskManager::class.java)) { _, method, args ->
                when (method.name) {
                    "registerTaskStackListener" -> listener = args[0] as ITaskStackListener
                    "unregisterTaskStackListener" -> if (listener === args[0]) listener = null
                    "removeTask" -> return@newProxyInstance removed.add(args[0] as Int)
                }
                // Any other call answers null.
                null
            } as IActivityTaskManager
        }
    }

    private val controller = Robolectric.buildService(OnStop2FinishAndRemoveTaskService::class.java).create()
    private val service = controller.get()

    /**
     * Coroutines on the main dispatcher and the stop broadcast run only when the main looper
     * idles, so tests idle after each step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startCommandPostsNotification() {
        // 2 is START_NOT_STICKY: the system won't recreate the service after killing it.
        assertEquals(2, service.onStartCommand(null, 0, 1))
        val manager = service.getSystemService(NotificationManager::class.java)!!
        // A channel that is there already (here renamed) is kept
        manager.createNotificationChannel(NotificationChannel("running_notification_channel_id", "renamed", 2))
        assertEquals(2, service.onStartCommand(null, 0, 2))
        // The name set here survived the second start command.
        assertEquals("renamed", manager.getNotificationChannel("running_notification_channel_id").name)
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(service.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(service.getString(R.string.notification_text), notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        val action = notification.actions.single()
        assertEquals(service.getString(R.string.stop), action.title)
        assertEquals("example.developer.onstop2finishandremovetask.action_service_stop", shadowOf(action.actionIntent).savedIntent.action)
    }

    @Test
    fun stopActionStopsService() {
        controller.startCommand(0, 1)
        // send() only queues the broadcast; idle() delivers it to the receiver.
        shadowOf(service).lastForegroundNotification.actions.single().actionIntent.send()
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertFalse(service.scope.isActive)
        assertTrue(shadowOf(service.application).registeredReceivers.none { it.broadcastReceiver is StopServiceReceiver })
    }

    @Test
    fun taskMovedToBackIsRemovedButNotHome() {
        // Idling first lets the service's collection start, so the listener is registered before
        // the test uses it.
        idle()
        fun movedToBack(taskId: Int, activityType: Int) {
            ShadowTasks.listener!!.onTaskMovedToBack(RunningTaskInfo().apply {
                this.taskId = taskId
                configuration.windowConfiguration.activityType = activityType
            })
            idle()
        }
        movedToBack(7, WindowConfiguration.ACTIVITY_TYPE_STANDARD)
        movedToBack(8, WindowConfiguration.ACTIVITY_TYPE_HOME)
        // 8 is absent because a home task maps to null and is filtered out.
        assertEquals(listOf(7), ShadowTasks.removed)
        controller.destroy()
        idle()
        // Destroy ends the collection, so awaitClose unregisters the listener and the proxy clears
        // it.
        assertNull(ShadowTasks.listener)
    }
}
