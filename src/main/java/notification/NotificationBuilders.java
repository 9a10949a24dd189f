/*
 * Single helper that returns a Notification.Builder and, on API 26 and later, first registers the
 * channel it will post to, mapping the old priority value to a channel importance.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Builds notification builders, creating their channel on Android O and later.
 */
public class NotificationBuilders {

    public static Notification.Builder createBuilder(Context context, NotificationManager manager,
            boolean enableLights, boolean enableVibration, int priority,
            String channelId, String title, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance;
            // Example: PRIORITY_MAX (2) maps to IMPORTANCE_HIGH, PRIORITY_MIN (-2) to
            // IMPORTANCE_MIN; values between named levels fall to MIN.
            if (priority >= Notification.PRIORITY_HIGH) importance = NotificationManager.IMPORTANCE_HIGH;
            else if (priority == Notification.PRIORITY_DEFAULT) importance = NotificationManager.IMPORTANCE_DEFAULT;
            else if (priority == Notification.PRIORITY_LOW) importance = NotificationManager.IMPORTANCE_LOW;
            else importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel(channelId, title, importance);
            channel.setDescription(description);
            channel.enableLights(enableLights);
            channel.enableVibration(enableVibration);
            // Registering an existing channel id again does not change its importance, so later
            // priority changes have no effect for that id.
            manager.createNotificationChannel(channel);
            return new Notification.Builder(context, channelId);
        }
        // Below API 26 there are no channels, so the channel arguments are not used.
        return new Notification.Builder(context);
    }
}
