/*
 * Keeps the app running as a foreground service with an ongoing low-priority notification, and
 * asks the system to restart it if it is killed. Callers use the static start and stop helpers,
 * which both build the same explicit intent. onCreate registers the notification channel before
 * onStartCommand posts the notification that uses it. Failures while starting, stopping or going
 * to the foreground are logged and not rethrown.
 */
package com.gizwits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class PumpIslandKeepAliveService extends Service {
  private static final String TAG = "PumpIsland";
  private static final String CHANNEL_ID = "pump_island_keepalive";
  private static final int NOTIFICATION_ID = 91001;

  /**
   * A null context is ignored. From Android O on, startForegroundService is used, which requires
   * the service to call startForeground soon afterwards, as onStartCommand does.
   */
  static void start(Context context) {
    if (context == null) {
      return;
    }
    try {
      Intent intent = new Intent(context, PumpIslandKeepAliveService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
      Log.d(TAG, "KeepAliveService start requested");
    } catch (Exception e) {
      Log.e(TAG, "KeepAliveService start failed: " + e.getMessage(), e);
    }
  }

  static void stop(Context context) {
    if (context == null) {
      return;
    }
    try {
      Intent intent = new Intent(context, PumpIslandKeepAliveService.class);
      context.stopService(intent);
      Log.d(TAG, "KeepAliveService stop requested");
    } catch (Exception e) {
      Log.w(TAG, "KeepAliveService stop failed: " + e.getMessage());
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    createChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      // Runs on every start command, so repeated start calls re-post the notification under the
      // same id rather than adding new ones.
      startForeground(NOTIFICATION_ID, buildNotification());
    } catch (Exception e) {
      Log.e(TAG, "KeepAliveService foreground failed: " + e.getMessage(), e);
    }
    // START_STICKY asks the system to recreate the service after it is killed; the intent may then
    // be null, but this method never reads it.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null refuses binding, so the service runs only through start and stop.
    return null;
  }

  private void createChannel() {
    // Channels exist only from API 26; on earlier versions the builder's priority setting applies
    // instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "吸奶器后台控制",
        NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("保持吸奶器蓝牙连接以便悬浮窗控制");
    channel.setShowBadge(false);
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) {
      manager.createNotificationChannel(channel);
    }
  }

  private Notification buildNotification() {
    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // FLAG_IMMUTABLE exists from API 23, so earlier versions pass 0.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ? PendingIntent.FLAG_IMMUTABLE
        : 0;
    PendingIntent pendingIntent = PendingIntent.getActivity(
        this,
        0,
        launchIntent,
        flags
    );
    // Tapping the notification opens the app's launch activity, and setOngoing keeps the user from
    // swiping it away while the service runs.
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("吸奶器运行中")
        .setContentText("悬浮窗可控制开关机")
        .setSmallIcon(R.mipmap.icon)
        .setContentIntent(pendingIntent)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
  }
}
