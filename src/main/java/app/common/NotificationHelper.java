package app.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brarovex.qshare.MainActivity;
import com.brarovex.qshare.R;

/**
 * Posts the app's notifications while it is in the background: one notification per type, so a
 * new one of the same type replaces the old. A tap brings the app back through MainActivity.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "qshare_channel";
    private static NotificationHelper instance;
    private final Context context;

    public enum NotificationType {
        HOST_REQUEST, CAST_REQUEST, DO_NOT_DISTURB, CASTING
    }

    private NotificationHelper(Context context) {
        this.context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    this.context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            this.context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    /**
     * Does nothing when the user has turned the app's notifications off.
     */
    @SuppressWarnings("MissingPermission")
    public void show(String title, String text, NotificationType type) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        Intent intent = new Intent(context, MainActivity.class);
        // As the launcher's intent, so MainActivity hands back to a running session's task.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, type.ordinal(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        manager.notify(type.ordinal(), builder.build());
    }

    public void cancelNotification(NotificationType type) {
        NotificationManagerCompat.from(context).cancel(type.ordinal());
    }
}
