/*
 * Builds process-wide shared objects in onCreate and hands them out through static getters, so
 * every getter returns null until onCreate has run. The application registers itself for activity
 * callbacks to remember the last started activity. It also observes the process lifecycle so that
 * each time the app comes to the foreground, onStart tries to show an app-open ad when the
 * "statusText" preference is "FREE". The inner AppOpenAdManager holds at most one ad and uses its
 * isLoading and isShowing flags to block duplicate loads and overlapping shows. Loads happen only
 * on demand, so the first foreground start finds no ad and just starts a load, if consent allows.
 * After an ad is dismissed or fails to show, the manager requests the next one.
 */
package michael.code.dev.sshsslopenvpn;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.ads.ConsentManager;
import app.config.ConfigSelector;
import app.file.ConfigSelectorImpl;
import app.file.FilePrefs;
import app.file.NetworkUtil;
import app.storage.ConfigStore;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.vpn.render.R;

import java.util.Date;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    /**
     * These are filled once in onCreate and read by the static getters below.
     */
    private static Context appContext;
    private static SharedPreferences defaultPrefs, dataPrefs;
    private static ConfigStore connectData;
    private static ConfigSelectorImpl settings;

    private class AppOpenAdManager {

        /**
         * A null loadedAd means there is no ad; loadTime is in epoch milliseconds and stays 0
         * until the first successful load.
         */
        private AppOpenAd loadedAd = null;
        private boolean isLoading = false;
        private boolean isShowing = false;
        private final ConsentManager consentManager;

        private long loadTime = 0;

        public AppOpenAdManager() {
            consentManager = ConsentManager.getInstance(MainApplication.this.getApplicationContext());
        }

        private void loadAd(Context context) {

            // Returning early keeps at most one request in flight and keeps a still-fresh ad from
            // being replaced.
            if(isLoading || isAdAvailable()) return;

            isLoading = true;
            AdRequest request = new AdRequest.Builder().build();

            // The ad unit id comes from dataPrefs key "OpenApp", falling back to a string resource
            // when the key is absent. Both callbacks clear isLoading; if one did not, every later
            // loadAd call would return at once.
            AppOpenAd.load(context, dataPrefs.getString("OpenApp", getString(R.string.admonOpen)), request, new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd ad) {

                    loadedAd = ad;
                    isLoading = false;
                    // This timestamp starts the window that wasLoadedWithin checks.
                    loadTime = (new Date()).getTime();

                    Log.d("AppOpenAdManager", "onAdLoaded.");

                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {

                    isLoading = false;

                    Log.d("AppOpenAdManager", "onAdFailedToLoad: " + loadAdError.getMessage());
                }
            });

        }

        private void showAd(final Activity activity, final AdCompletionCallback callback) {

            // A second request while an ad is up is dropped, and its callback is never invoked.
            if(isShowing) {
                Log.d("AppOpenAdManager", "The app open ad is already showing.");
                return;
            }

            if(!isAdAvailable()) {

                Log.d("AppOpenAdManager", "The app open ad is not ready yet.");

                // The caller is released at once when there is nothing to show, and the reload
                // then targets the tracked currentActivity rather than the activity passed in.
                callback.onComplete();

                if(consentManager.canRequestAds()){ loadAd(currentActivity);}

                return;
            }
            Log.d("AppOpenAdManager", "Will show ad.");

            loadedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {

                    // Clearing loadedAd makes isAdAvailable false, so the loadAd call below is not
                    // skipped; failure to show takes the same cleanup path.
                    loadedAd = null;
                    isShowing = false;

                    Log.d("AppOpenAdManager", "onAdDismissedFullScreenContent.");

                    callback.onComplete();

                    if(consentManager.canRequestAds()){ loadAd(activity);}


                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {

                    loadedAd = null;
                    isShowing = false;

                    Log.d("AppOpenAdManager", "onAdFailedToShowFullScreenContent: " + adError.getMessage());

                    callback.onComplete();

                    if(consentManager.canRequestAds()){ loadAd(activity);}
                }

                @Override
                public void onAdShowedFullScreenContent() {

                    Log.d("AppOpenAdManager", "onAdShowedFullScreenContent.");
                }

            });

            // The flag is set before show so that activities started while the ad is up do not
            // replace currentActivity in onActivityStarted.
            isShowing = true;
            loadedAd.show(activity);
        }

        private boolean isAdAvailable() {

            // An ad loaded 90 minutes ago counts as available, one loaded 2.5 hours ago does not,
            // and in that case loadAd may replace it even though loadedAd is still set.
            return loadedAd != null && wasLoadedWithin(2);
        }

        private void showAdIfAvailable(Activity activity) {

            // Uses a no-op callback because a foreground start has nothing to resume after the ad.
            showAd(activity, new AdCompletionCallback() {
                @Override
                public void onComplete() {

                }
            });
        }

        // A loaded ad counts as expired after the given number of hours
        private boolean wasLoadedWithin(long hour) {
            // A 2-hour limit gives 7,200,000 ms, so a dateDiff of 7,300,000 returns false.
            long dateDiff = (new Date()).getTime() - loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDiff < (numMilliSecondsPerHour * hour));
        }
    }

    private Activity currentActivity;
    private AppOpenAdManager openAdManager;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // appContext is set first because each object built below takes it.
        appContext = getApplicationContext();
        dataPrefs = new FilePrefs(appContext);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        connectData = new ConfigStore(appContext, "ConnectData");
        settings = new ConfigSelectorImpl();
        // The new NetworkUtil is not stored in any field.
        new NetworkUtil(appContext);

        this.registerActivityLifecycleCallbacks(this);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // The manager is created last, yet both onActivityStarted and onStart dereference it.
        openAdManager = new AppOpenAdManager();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }


    @Override
    public void onActivityStarted(Activity activity) {

        // While an ad is showing, currentActivity keeps pointing at the activity the ad was shown
        // over.
        if(!openAdManager.isShowing) { currentActivity = activity; }
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onStart(LifecycleOwner lifecycleOwner) {
        DefaultLifecycleObserver.super.onStart(lifecycleOwner);
        // With "FREE" as the default, a missing key counts as free, and any other stored value
        // skips ads.
        if(defaultPrefs.getString("statusText", "FREE").equals("FREE")){
            openAdManager.showAdIfAvailable(currentActivity);
        }
    }

    /**
     * Each getter returns the static set in onCreate, or null before it runs.
     */
    public static ConfigStore getConnectData() {return connectData;}

    public static Context getAppContext() {return appContext;}

    public static SharedPreferences getDefaultPrefs() {return defaultPrefs;}

    public static SharedPreferences getDataPrefs() {return dataPrefs;}

    public static ConfigSelector getSettings() {return settings;}

    public interface AdCompletionCallback { void onComplete(); }

    @Override
    public void onCreate(LifecycleOwner owner) { DefaultLifecycleObserver.super.onCreate(owner); }

    @Override
    public void onResume(LifecycleOwner owner) { DefaultLifecycleObserver.super.onResume(owner); }

    @Override
    public void onPause(LifecycleOwner owner) { DefaultLifecycleObserver.super.onPause(owner); }

    @Override
    public void onStop(LifecycleOwner owner) { DefaultLifecycleObserver.super.onStop(owner); }

    @Override
    public void onDestroy(LifecycleOwner owner) { DefaultLifecycleObserver.super.onDestroy(owner); }

    /**
     * Resolves through the static appContext, not this instance.
     */
    public String getAppString(int resId){ return appContext.getString(resId);}

}
