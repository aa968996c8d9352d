package net.talremex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.Locale;

/**
 * A small foreground service held while the app is running, so Android is less likely
 * to reclaim the process mid-session. It carries no work of its own.
 */
public final class KeepAliveService extends Service {

    private static final String CHANNEL = "talremex-running";
    private static final int NOTE_ID = 1;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            boolean pl = "pl".equals(Locale.getDefault().getLanguage());

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                        pl ? "TalreMex działa" : "TalreMex is running", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                getSystemService(NotificationManager.class).createNotificationChannel(ch);
                b = new Notification.Builder(this, CHANNEL);
            } else {
                b = new Notification.Builder(this);
            }

            // Tapping it brings the app back.
            PendingIntent tap = PendingIntent.getActivity(this, 0,
                    getPackageManager().getLaunchIntentForPackage(getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification note = b
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle("TalreMex")
                    .setContentText(pl ? "Aplikacja działa. Dotknij, aby wrócić." : "The app is running. Tap to return.")
                    .setContentIntent(tap)
                    .setOngoing(true)
                    .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTE_ID, note);
            }
        } catch (Exception e) {
            // Best-effort: if the platform refuses, the app simply runs without it.
            Trace.w("keep-alive not started: " + e);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // When the app is swiped out of recents the service goes too.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
