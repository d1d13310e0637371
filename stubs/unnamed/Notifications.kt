/*
 * Stand-in for androidx.core's notification helpers (an AAR, not on a Maven class path): the action
 * and manager holders that the service reads, and the API 36/37 builder steps.
 */
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import androidx.core.graphics.drawable.IconCompat

class NotificationAction(@JvmField val title: CharSequence?, @JvmField val actionIntent: PendingIntent?) {
    @JvmField var icon: IconCompat? = null
    /**
     * iconResId always stays 0 and showsUserInterface always true in this stub, whereas androidx
     * NotificationCompat.Action takes both from its constructor or builder.
     */
    @JvmField val iconResId = 0
    @JvmField val extras = Bundle()
    @JvmField val showsUserInterface = true
}

class NotificationManagerWrapper(context: Context) {
    @JvmField val manager: NotificationManager = context.getSystemService(NotificationManager::class.java)!!
}

/** Reached only on API 36, whose builder calls android-all 15 lacks: nothing to set here. */
object NotificationBuilderApi36 {
    @JvmStatic fun apply(builder: Notification.Builder) {}
}

/** Reached only on API 37, whose builder calls android-all 15 lacks: nothing to set here. */
object ActionBuilderApi37 {
    @JvmStatic fun applyDefaults(builder: Notification.Action.Builder) {}

    @JvmStatic fun applyOverrides(builder: Notification.Action.Builder) {}
}
