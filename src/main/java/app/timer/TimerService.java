package app.timer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Runs alongside UsageTimer's countdown: started with EXTRA_TIME (the countdown's length in
 * milliseconds) each time a countdown starts, it stops itself when that time has passed, unless
 * UsageTimer stops it first.
 */
public class TimerService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long time = intent != null ? intent.getLongExtra("EXTRA_TIME", 0) : 0;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::stopSelf, time);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
