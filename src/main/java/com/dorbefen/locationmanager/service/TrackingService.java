/*
 * Runs the foreground service that keeps tracking alive and builds its notification from the
 * app.notification config. onStartCommand promotes the service, under a fixed id, with the
 * notification that build returns. build creates the channel on Android O and later, then sets the
 * texts, icons and color, a tap intent, and one broadcast button per configured action. Each
 * button carries its action name in EXTRA_ACTION. Removing the app's task is forwarded to the SDK.
 */
package com.dorbefen.locationmanager.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.NotificationState;

/** The foreground service that keeps tracking alive, shown by the notification of {@code app.notification}. */
public class TrackingService extends Service {
    /**
     * A fixed id, so each startForeground call replaces the same notification.
     */
    public static final int NOTIFICATION_ID = 9942585;
    /** Broadcast by a notification button, with the button's action in {@link #EXTRA_ACTION}. */
    public static final String ACTION_NOTIFICATION_ACTION = "com.dorbefen.locationmanager.NOTIFICATION_ACTION";
    public static final String EXTRA_ACTION = "action";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, so the notification is rebuilt from the current config each
        // time.
        startForeground(NOTIFICATION_ID, build(this));
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        BackgroundGeolocation.getInstance(this).onTaskRemoved();
    }

    /** The tracking notification: channel, title, text, small icon by name (else the app icon), priority, a button per action. */
    public static Notification build(Context context) {
        NotificationState n = TSConfig.getInstance(context).app().notification;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Importance is clamped to 1..4, so 0 becomes 1 and 5 becomes 4. Once a channel id
            // exists, creating it again does not change its importance.
            NotificationChannel channel = new NotificationChannel(n.channelId, n.channelName, Math.max(1, Math.min(n.importance, 4)));
            channel.setDescription(n.channelDescription);
            manager.createNotificationChannel(channel);
        }
        Notification.Builder builder = new Notification.Builder(context, n.channelId)
                .setContentTitle(n.title)
                .setContentText(n.text)
                .setSmallIcon(smallIcon(context, n.smallIcon))
                .setPriority(n.priority)
                .setOngoing(true);
        // Color.parseColor throws on text it cannot parse, e.g. "#FF0000" works but "red!" does
        // not.
        if (n.color != null && !n.color.isEmpty()) builder.setColor(Color.parseColor(n.color));
        int largeIcon = icon(context, n.largeIcon);
        if (largeIcon != 0) builder.setLargeIcon(Icon.createWithResource(context, largeIcon));
        if (n.allowTap) {
            // The tap target is chosen in this order: tapActivity, then app.mainActivityName, then
            // the package's launch intent. A null launch intent leaves the notification with no
            // tap action.
            String activity = n.tapActivity != null && !n.tapActivity.isEmpty() ? n.tapActivity
                    : TSConfig.getInstance(context).app().mainActivityName;
            Intent tap = activity != null && !activity.isEmpty() ? new Intent().setClassName(context, activity)
                    : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (tap != null) builder.setContentIntent(PendingIntent.getActivity(context, 0, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (n.actions != null) {
            int code = 0;
            for (String action : n.actions) {
                // setPackage limits the broadcast to this app's receivers.
                Intent intent = new Intent(ACTION_NOTIFICATION_ACTION).setPackage(context.getPackageName()).putExtra(EXTRA_ACTION, action);
                // The request codes 1, 2, 3… keep each button's PendingIntent distinct. With one
                // shared code the intents would compare equal, since extras are not compared, and
                // FLAG_UPDATE_CURRENT would make every button send the last action.
                PendingIntent pi = PendingIntent.getBroadcast(context, ++code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The action string is both the button's label and the value sent back.
                builder.addAction(new Notification.Action.Builder(null, action, pi).build());
            }
        }
        return builder.build();
    }

    /** The resource of a name such as "mipmap/ic_launcher" (a drawable when no type is given), or 0. */
    private static int icon(Context context, String name) {
        // A null or empty name means no icon; the callers treat 0 as absent.
        if (name == null || name.isEmpty()) return 0;
        String[] parts = name.split("/");
        // Example: "mipmap/ic_launcher" looks up ic_launcher of type mipmap, while "ic_stat" looks
        // up drawable/ic_stat.
        String type = parts.length > 1 ? parts[0] : "drawable";
        // getIdentifier returns 0 when no resource has that name and type.
        return context.getResources().getIdentifier(parts[parts.length - 1], type, context.getPackageName());
    }

    private static int smallIcon(Context context, String name) {
        int id = icon(context, name);
        // The fallbacks go from the named icon to the app icon to a system location drawable, so
        // setSmallIcon always gets a nonzero id.
        if (id == 0) id = context.getApplicationInfo().icon;
        return id != 0 ? id : android.R.drawable.ic_menu_mylocation;
    }
}
