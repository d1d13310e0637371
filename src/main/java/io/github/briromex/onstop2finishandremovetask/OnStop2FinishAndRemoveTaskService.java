/*
 * Runs as a started, unbindable foreground service whose background work lives in one coroutine
 * scope. The constructor builds that scope on the main dispatcher, along with a lazily created
 * notification manager wrapper, a stop receiver, and a state flow. That flow is fed by a
 * channel-backed source, mapped, transformed and then shared in the scope. onCreate registers the
 * receiver for the stop action and launches a coroutine block. onStartCommand makes sure the
 * notification channel exists and calls startForeground with a notification whose single Stop
 * action broadcasts that same action. onDestroy cancels the scope and unregisters the receiver,
 * undoing both onCreate steps.
 */
package io.github.briromex.onstop2finishandremovetask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.ActionBuilderApi37;
import unnamed.ChannelFlowSource;
import unnamed.CoroutineHelpers;
import unnamed.CoroutineLaunch;
import unnamed.EmptyContext;
import unnamed.Failures;
import unnamed.FlowExtensions;
import unnamed.FunctionArity;
import unnamed.LazyValue;
import unnamed.MainDispatcherHolder;
import unnamed.MappedFlow;
import unnamed.NotificationAction;
import unnamed.NotificationBuilderApi36;
import unnamed.NotificationManagerWrapper;
import unnamed.OverflowPolicy;
import unnamed.ParentJob;
import unnamed.ScopeCancellation;
import unnamed.ScopeContext;
import unnamed.ServiceCoroutineBlock;
import unnamed.ServiceLambda;
import unnamed.ServiceScope;
import unnamed.ServiceStateFlow;
import unnamed.SharingStrategies;
import unnamed.StateMapper;
import unnamed.StateProducerBlock;
import unnamed.StateTransformBlock;
import unnamed.StopServiceReceiver;
import unnamed.TransformedFlow;

public final class OnStop2FinishAndRemoveTaskService extends Service {
    public static final int $stable = 0;
    /**
     * Used for serviceState's sharing and for the block launched in onCreate, and cancelled in
     * onDestroy.
     */
    public final ServiceScope scope;
    /**
     * Built on the first getValue from the ServiceLambda factory. onStartCommand casts the value
     * to NotificationManagerWrapper, so a factory producing anything else makes that cast throw
     * ClassCastException.
     */
    public final LazyValue notificationHelper;
    /**
     * There is one instance per service object, so onDestroy unregisters exactly the receiver that
     * onCreate registered; unregisterReceiver needs that same instance.
     */
    public final StopServiceReceiver stopReceiver;
    public final ServiceStateFlow serviceState;

    public OnStop2FinishAndRemoveTaskService() {
        ParentJob job = CoroutineHelpers.supervisorJob();
        // The scope's context combines the job from supervisorJob with the main dispatcher; unlike
        // MainActivity's scope, it uses main rather than main.immediate.
        ScopeContext context = CoroutineHelpers.plus(job, MainDispatcherHolder.main);
        this.scope = new ServiceScope(context);
        ServiceLambda helperFactory = new ServiceLambda(14, this);
        this.notificationHelper = new LazyValue(helperFactory);
        this.stopReceiver = new StopServiceReceiver(this);
        StateProducerBlock producer = new StateProducerBlock(2, null);
        OverflowPolicy overflow = OverflowPolicy.SUSPEND;
        EmptyContext emptyContext = EmptyContext.instance;
        ChannelFlowSource source = new ChannelFlowSource(producer, emptyContext, -2, overflow);
        StateMapper mapper = new StateMapper(24);
        FunctionArity.check(2, mapper);
        MappedFlow mappedFlow = new MappedFlow(source, mapper);
        StateTransformBlock transform = new StateTransformBlock(2, null);
        // Data passes from the channel source through mapper and transform, and stateIn then
        // shares the result in scope with null as the starting value. Because this runs in the
        // constructor, the sharing is set up before onCreate.
        this.serviceState = FlowExtensions.stateIn(new TransformedFlow(10, mappedFlow, transform), this.scope, SharingStrategies.eagerly, null);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        // Must equal the action of the Intent built in onStartCommand, or tapping Stop sends a
        // broadcast this receiver never matches.
        filter.addAction("example.developer.onstop2finishandremovetask.action_service_stop");
        int sdkInt = Build.VERSION.SDK_INT;
        StopServiceReceiver receiver = this.stopReceiver;
        // From API 33, a dynamically registered receiver is given an explicit export flag, here
        // RECEIVER_EXPORTED, while older releases get 0. The null permission means senders need no
        // permission, and the null handler delivers onReceive on the main thread.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, null, null, RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter, null, null, 0);
        }
        ServiceCoroutineBlock removeTasksBlock = new ServiceCoroutineBlock(this, null, 24);
        // Launched in the service scope only after the receiver is registered, so the cancel in
        // onDestroy reaches it.
        CoroutineLaunch.launch(this.scope, null, removeTasksBlock, 3);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate: the scope cancelled here holds the launched block and serviceState's
        // sharing, and the receiver registered there is removed.
        ScopeCancellation.cancel(this.scope, null);
        this.unregisterReceiver(this.stopReceiver);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        LazyValue helper = this.notificationHelper;
        // The channel is created only when missing, so the name, importance and sound below take
        // effect on first creation and are not reapplied to an existing channel.
        if (((NotificationManagerWrapper) helper.getValue()).manager.getNotificationChannel("running_notification_channel_id") == null) {
            Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            AudioAttributes soundAudioAttributes = Notification.AUDIO_ATTRIBUTES_DEFAULT;
            String channelName = getString(R.string.channel_name);
            NotificationManagerWrapper managerWrapper = (NotificationManagerWrapper) helper.getValue();
            // IMPORTANCE_LOW shows the notification without sound, even though a default sound URI
            // is set on the channel.
            NotificationChannel channel = new NotificationChannel("running_notification_channel_id", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(null);
            channel.setGroup(null);
            channel.setShowBadge(true);
            channel.setSound(soundUri, soundAudioAttributes);
            channel.enableLights(false);
            channel.setLightColor(0);
            channel.setVibrationPattern(null);
            channel.enableVibration(false);
            managerWrapper.manager.createNotificationChannel(channel);
        }
        // Only actions receives an element below. personList, invisibleActionList and people stay
        // empty, which decides the branches further down.
        ArrayList actions = new ArrayList<>();
        ArrayList personList = new ArrayList<>();
        ArrayList invisibleActionList = new ArrayList<>();
        // A blank Notification serves as a template: its unset fields supply the defaults copied
        // into the builder, and only when and audioStreamType are set on it.
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        ArrayList people = new ArrayList<>();
        String titleString = getString(R.string.notification_title);
        // Title and text are capped at 5120 characters. A 6000-character title keeps its first
        // 5120, while a null or shorter one passes through unchanged.
        CharSequence title = titleString != null && titleString.length() > 5120 ? titleString.subSequence(0, 5120) : titleString;
        String textString = getString(R.string.notification_text);
        CharSequence text = textString != null && textString.length() > 5120 ? textString.subSequence(0, 5120) : textString;
        notification.icon = R.drawable.ic_notification;
        // Request code 1 with FLAG_UPDATE_CURRENT makes each call return the same PendingIntent
        // for this action, with its contents updated. FLAG_IMMUTABLE stops the sender from filling
        // in the intent, and from API 31 mutability must be stated explicitly.
        PendingIntent stopIntent = PendingIntent.getBroadcast(this, 1,
                new Intent("example.developer.onstop2finishandremovetask.action_service_stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String stopLabel = getString(R.string.stop);
        actions.add(new NotificationAction(stopLabel, stopIntent));
        Bundle extras = new Bundle();
        Notification.Builder builder = new Notification.Builder(this, "running_notification_channel_id");
        // Most builder values are copied from the blank template, so they are zero, null or false;
        // the only real content is the time, icon, title and text.
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView).setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults)
                .setContentTitle(title).setContentText(text).setContentInfo(null).setContentIntent(null)
                .setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setNumber(0).setProgress(0, 0, false);
        builder.setLargeIcon((Icon) null);
        builder.setSubText(null).setUsesChronometer(false).setPriority(0);
        // With the one Stop action, the loop runs once: actionCount is 1, the element at index 0
        // is read, and the index moves to 1, which ends the loop.
        int actionCount = actions.size();
        int actionIndex = 0;
        while (actionIndex < actionCount) {
            Object element = actions.get(actionIndex);
            actionIndex++;
            NotificationAction action = (NotificationAction) element;
            IconCompat iconCompat = action.icon;
            // A missing icon is created from iconResId when that is non-zero, and cached back on
            // the action so later reads reuse it.
            if (iconCompat == null) {
                int iconResId = action.iconResId;
                if (iconResId != 0) {
                    iconCompat = IconCompat.createWithResource(iconResId);
                    action.icon = iconCompat;
                }
            }
            Bundle actionExtras = action.extras;
            Icon platformIcon;
            // Converts the compat icon to a platform icon
            toIcon: {
                if (iconCompat != null) {
                    // Type -1 already wraps a platform Icon and leaves the block directly,
                    // skipping the tint steps. Every other known type builds a new Icon from the
                    // compat fields and then receives the compat tint.
                    int type = iconCompat.mType;
                    switch (type) {
                        case -1:
                            platformIcon = (Icon) iconCompat.mObj1;
                            break toIcon;
                        case 1:
                            platformIcon = Icon.createWithBitmap((Bitmap) iconCompat.mObj1);
                            break;
                        case 2:
                            {
                                String resPackage;
                                // Inside case 2 the type cannot be -1. The package therefore comes
                                // from mString1 when that is non-empty, otherwise from the text
                                // before the first colon of mObj1, as in a:b giving a; with no
                                // colon, the whole string is used.
                                if (type == -1) {
                                    resPackage = ((Icon) iconCompat.mObj1).getResPackage();
                                } else {
                                    if (type != 2) {
                                        String message = "called getResPackage() on " + iconCompat;
                                        throw new IllegalStateException(message);
                                    }
                                    String packageName = iconCompat.mString1;
                                    resPackage = packageName != null && !TextUtils.isEmpty(packageName) ? iconCompat.mString1
                                            : ((String) iconCompat.mObj1).split(":", -1)[0];
                                }
                                platformIcon = Icon.createWithResource(resPackage, iconCompat.mInt1);
                                break;
                            }
                        case 3:
                            platformIcon = Icon.createWithData((byte[]) iconCompat.mObj1, iconCompat.mInt1, iconCompat.mInt2);
                            break;
                        case 4:
                            platformIcon = Icon.createWithContentUri((String) iconCompat.mObj1);
                            break;
                        case 5:
                            platformIcon = Icon.createWithAdaptiveBitmap((Bitmap) iconCompat.mObj1);
                            break;
                        case 6:
                            {
                                Uri uri;
                                // Here the type is 6, so the URI is parsed from the string in
                                // mObj1.
                                if (type == -1) {
                                    uri = ((Icon) iconCompat.mObj1).getUri();
                                } else {
                                    if (type != 4 && type != 6) {
                                        String message = "called getUri() on " + iconCompat;
                                        throw new IllegalStateException(message);
                                    }
                                    uri = Uri.parse((String) iconCompat.mObj1);
                                }
                                platformIcon = Icon.createWithAdaptiveBitmapContentUri(uri);
                                break;
                            }
                        default:
                            // Unknown types go to Failures.failWithMessage; if that call returns,
                            // return 0 ends onStartCommand and no notification is posted.
                            Failures.failWithMessage("Unknown type");
                            return 0;
                    }
                    // The tint list is applied only when present, and the tint mode only when it
                    // differs from IconCompat's default.
                    ColorStateList tintList = iconCompat.mTintList;
                    if (tintList != null) {
                        platformIcon.setTintList(tintList);
                    }
                    PorterDuff.Mode tintMode = iconCompat.mTintMode;
                    if (tintMode != IconCompat.DEFAULT_TINT_MODE) {
                        platformIcon.setTintMode(tintMode);
                    }
                } else {
                    // With no icon, platformIcon stays null, which Notification.Action.Builder
                    // accepts.
                    platformIcon = null;
                }
            }
            CharSequence actionTitle = action.title;
            PendingIntent actionIntent = action.actionIntent;
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(platformIcon, actionTitle, actionIntent);
            // The action's extras are copied so the keys added below leave the action's own bundle
            // unchanged. Each flag is both stored in the copy and set on the builder.
            Bundle actionExtrasCopy = new Bundle(actionExtras);
            actionExtrasCopy.putBoolean("android.support.allowGeneratedReplies", true);
            actionBuilder.setAllowGeneratedReplies(true);
            actionExtrasCopy.putInt("android.support.action.semanticAction", 0);
            actionBuilder.setSemanticAction(0);
            actionBuilder.setContextual(false);
            actionBuilder.setAuthenticationRequired(false);
            // API 37 and later get the extra defaults and overrides from ActionBuilderApi37 before
            // the extras are attached.
            if (Build.VERSION.SDK_INT >= 37) {
                ActionBuilderApi37.applyDefaults(actionBuilder);
                ActionBuilderApi37.applyOverrides(actionBuilder);
            }
            actionExtrasCopy.putBoolean("android.support.action.showsUserInterface", action.showsUserInterface);
            actionBuilder.addExtras(actionExtrasCopy);
            builder.addAction(actionBuilder.build());
        }
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(null);
        builder.setColor(0);
        // 0 is VISIBILITY_PRIVATE.
        builder.setVisibility(0);
        builder.setPublicVersion(null);
        builder.setSound(notification.sound, notification.audioAttributes);
        // people is empty here, so no person is added.
        if (!people.isEmpty()) {
            int personCount = people.size();
            int personIndex = 0;
            while (personIndex < personCount) {
                Object person = people.get(personIndex);
                personIndex++;
                builder.addPerson((String) person);
            }
        }
        Bundle builderExtras;
        // Invisible actions are stored in the car extensions bundle
        if (invisibleActionList.size() > 0) {
            builderExtras = new Bundle();
            Bundle carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleActions = new Bundle();
            for (int i = 0; i < invisibleActionList.size(); i++) {
                String key = Integer.toString(i);
                NotificationAction invisibleAction = (NotificationAction) invisibleActionList.get(i);
                Bundle actionBundle = new Bundle();
                IconCompat iconCompat = invisibleAction.icon;
                if (iconCompat == null) {
                    int iconResId = invisibleAction.iconResId;
                    if (iconResId != 0) {
                        iconCompat = IconCompat.createWithResource(iconResId);
                        invisibleAction.icon = iconCompat;
                    }
                }
                Bundle actionExtras = invisibleAction.extras;
                // An action without an icon stores 0 as its icon resource id.
                actionBundle.putInt("icon", iconCompat != null ? iconCompat.getResId() : 0);
                actionBundle.putCharSequence("title", invisibleAction.title);
                actionBundle.putParcelable("actionIntent", invisibleAction.actionIntent);
                Bundle actionExtrasCopy = new Bundle(actionExtras);
                actionExtrasCopy.putBoolean("android.support.allowGeneratedReplies", true);
                actionBundle.putBundle("extras", actionExtrasCopy);
                actionBundle.putParcelableArray("remoteInputs", null);
                actionBundle.putBoolean("showsUserInterface", invisibleAction.showsUserInterface);
                actionBundle.putInt("semanticAction", 0);
                invisibleActions.putBundle(key, actionBundle);
            }
            carExtensions.putBundle("invisible_actions", invisibleActions);
            carExtensionsCopy.putBundle("invisible_actions", invisibleActions);
            builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
            extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        } else {
            builderExtras = null;
        }
        builder.setExtras(builderExtras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        builder.setBadgeIconType(0);
        builder.setSettingsText(null);
        builder.setShortcutId(null);
        builder.setTimeoutAfter(0L);
        builder.setGroupAlertBehavior(0);
        // The channel id literal is never empty, so this always runs: sound, defaults, lights and
        // vibration are cleared on the builder and left to the channel.
        if (!TextUtils.isEmpty("running_notification_channel_id")) {
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }
        Iterator iterator = personList.iterator();
        // personList is empty, so this branch always runs; an element there would instead reach
        // Failures.failUnexpected.
        if (!iterator.hasNext()) {
            builder.setAllowSystemGeneratedContextualActions(true);
            builder.setBubbleMetadata(null);
            if (Build.VERSION.SDK_INT >= 36) {
                NotificationBuilderApi36.apply(builder);
            }
            Notification builtNotification = builder.build();
            // Id 1 is non-zero, as startForeground requires. Each later start posts under the same
            // id and so replaces the notification.
            startForeground(1, builtNotification);
            // START_NOT_STICKY means that if the process is killed, the system does not recreate
            // the service until it is explicitly started again.
            return START_NOT_STICKY;
        }
        iterator.next().getClass();
        Failures.failUnexpected();
        return 0;
    }
}
