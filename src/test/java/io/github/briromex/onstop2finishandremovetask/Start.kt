/*
 * Opens MainActivity under Robolectric and prints its screen text, then builds the service from
 * the intent the activity sent, starts it and prints the foreground notification's title, text and
 * action label.
 */
package io.github.briromex.onstop2finishandremovetask

import android.app.Notification
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's example (not a test): opens the app as Android does and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        println("Screen: " + (screen.getChildAt(0) as TextView).text)
        // The screen's start asked for the service; Robolectric leaves starting it to the caller
        val started = shadowOf(activity).nextStartedService
        // Building from the recorded intent gives the service the intent a system start would;
        // create and startCommand then post the notification.
        val service = Robolectric.buildService(OnStop2FinishAndRemoveTaskService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / " +
            notification.extras.getString(Notification.EXTRA_TEXT) + " / action: " + notification.actions.single().title)
    }
}
