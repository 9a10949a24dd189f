/*
 * Counts down remaining usage time toward an absolute end timestamp persisted through
 * TimeSettings, redrawing a TextView every second. Adding time or restarting caps the end at now
 * plus the configured quota, saves it and restarts the single countdown. That countdown also runs
 * TimerService with the same duration. On finish, when enabled, it posts a notification and calls
 * the TimeListener.
 */
package app.timer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.vpn.render.R;

import java.util.Locale;

public class UsageTimer {

  public interface TimeListener {
    void onTimeUp();
  }

  private final SharedPreferences prefs;
  /**
   * Static, so one countdown runs across all instances; starting another cancels the previous one.
   */
  private static CountDownTimer countDownTimer;
  private final TimeListener listener;
  private TimeSettings quota;
  private Activity activity;
  /**
   * Wall-clock milliseconds at which usage runs out, first taken from the value saved in
   * TimeSettings.
   */
  private long endTime;
  private long startTime;
  private TextView textView;
  private boolean running = false;

  public UsageTimer(Activity host, TimeListener listener) {
    this.listener = listener;
    this.prefs = PreferenceManager.getDefaultSharedPreferences(host.getApplicationContext());
    this.activity = host;
    quota = TimeSettings.getInstance(host);
    endTime = quota.getSavedTime();
    startTime = endTime;
  }

  private void showNotification() {
    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification.Builder builder = new Notification.Builder(activity.getApplicationContext());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Android O and later need a channel for notifications; recreating an existing channel id
      // adds no second channel.
      builder.setChannelId(activity.getPackageName() + ".Icode");
      createNotificationChannel(notificationManager, activity.getPackageName() + ".Icode");
    }
    builder
      .setContentTitle("หมดเวลาใช้งาน")
      .setContentText("กรุณากดเพิ่มเวลาเพื่อใช้งานใหม่อีกครั้ง")
      .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.notification))
      .setDefaults(Notification.DEFAULT_ALL)
      .setPriority(Notification.PRIORITY_HIGH)
      .setShowWhen(true)
      .setSmallIcon(R.drawable.main_icon);
    // The fixed id makes each new notification replace the previous one.
    notificationManager.notify(4130, builder.getNotification());
  }

  private NotificationChannel createNotificationChannel(NotificationManager notificationManager, String id) {
    CharSequence name = "Developer";
    int importance = NotificationManager.IMPORTANCE_HIGH;
    NotificationChannel mChannel = new NotificationChannel(id, name, importance);
    mChannel.setShowBadge(true);
    notificationManager.createNotificationChannel(mChannel);
    return mChannel;
  }

  private static String formatTime(long time) {
    // Splits milliseconds into whole days, then hours, minutes and seconds within their unit:
    // 90061000 ms gives 1, the day label, then :01:01:01.
    return String.format(Locale.ENGLISH, "%d" + "วัน" + ":%02d:%02d:%02d", time / 86400000, time / 3600000 % 24, time / 60000 % 60, (time / 1000) % 60);
  }

  private long refillAndGetTime() {
    // Resets the stored end time to 0 before deriving the fresh allowance from it.
    quota.setEndTime(0);
    long time = TimeCalculator.dailyLimit(getRemainingQuota());
    return time;
  }

  private void updateTimeView(){
    if (textView != null)
    {
      textView.setText(formatTime(TimeCalculator.dailyLimit(getRemainingQuota())));
    }
  }

  private void startService(long time) {
    Intent intent = new Intent(activity, TimerService.class);
    intent.putExtra("EXTRA_TIME", time);
    activity.startService(intent);
  }

  private void stopService() {
    Intent intent = new Intent(activity, TimerService.class);
    activity.stopService(intent);
  }

  public void start2(final TextView textView, boolean notifyOnFinish) {
    // When the remaining time exceeds the quota, the end is clamped to now plus the quota.
    if (TimeCalculator.toMillis(getQuotaValue()) < getRemaining()) {
      endTime = now() + TimeCalculator.toMillis(getQuotaValue());
      quota.setEndTime(endTime);
      // running decides whether onFinish notifies; addTime keeps whatever value was last set here.
      running = notifyOnFinish;
      textView.setText(formatTime(getRemaining()));
      startCountdown(textView);
    }else {
      running = notifyOnFinish;
      startCountdown(textView);
    }
  }

  public void addTime(long time, boolean hours, final TextView textView) {
    long now = now();
    // An expired end moves to now, so added time counts from the present.
    if (endTime < now) {
      endTime = now;
    }
    endTime += time;
    // With a 5-hour quota, adding 3 hours to 4 left gives 5 hours, not 7; hours set to true skips
    // this cap.
    if (!hours) {
      long quotaEnd = now + TimeCalculator.toMillis(getQuotaValue());
      if (endTime >= quotaEnd) {
        endTime = quotaEnd;
      }
    }
    quota.setEndTime(endTime);
    textView.setText(formatTime(getRemaining()));
    startCountdown(textView);
  }

  public void startCountdown(final TextView textView) {
    this.textView = textView;
    stopCountdown(countDownTimer);
    long timeLeft = getRemaining();
    // An expired remaining time falls back to what TimeCalculator.dailyLimit derives from the
    // stored end time. A value above the quota is replaced through refillAndGetTime.
    if (timeLeft <= 0) {
      timeLeft = getDefaultTime();
    }

    if (timeLeft > TimeCalculator.toMillis(getQuotaValue())) {
      timeLeft = refillAndGetTime();
    }
    countDownTimer = new CountDownTimer(timeLeft, 1000) {
      public void onTick(long millisUntilFinished) {
        textView.setText(formatTime(millisUntilFinished));
      }

      public void onFinish() {
        if (running) {
          showNotification();
        }
        // Cleared before stopCountdown, which then only stops TimerService; updateTimeView redraws
        // the stored view.
        countDownTimer = null;
        if (running){
          notifyFinished();
        }
        updateTimeView();
        stopCountdown(countDownTimer);
      }
    }.start();
    startService(timeLeft);
  }

  public void stopCountdown(final CountDownTimer timer) {
    if (timer != null) timer.cancel();
    countDownTimer = null;
    stopService();
  }

  private long getRemainingQuota() {
    return quota.getEndTime();
  }

  private long getDefaultTime() {
    return TimeCalculator.dailyLimit(getRemainingQuota());
  }

  private long now() {
    return System.currentTimeMillis();
  }

  private long getQuotaValue() {
    return quota.getQuota();
  }

  private long getRemaining() {
    return (endTime - now());
  }

  public void addHours(int hours, final TextView textView) {
    // Passing false makes addTime cap the new end at now plus the quota.
    final long millis = hours * 60 * 60 * 1000;
    addTime(millis, false, textView);
  }

  public void setQuotaHours(int hours) {
    quota.setQuota(hours);
  }
  public void setUsedHours(int hours) {
    quota.setUsed(hours);
  }

  public void notifyFinished() {
    listener.onTimeUp();
  }
}
