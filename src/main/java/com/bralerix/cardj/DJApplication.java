package com.bralerix.cardj;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.bralerix.cardj.ad.ADManager;
import com.bralerix.cardj.util.PreferenceHelper;
import com.umeng.commonsdk.UMConfigure;

/**
 * Counts started activities, so BaseActivity can tell a return from the background, and starts
 * the ads and analytics at launch once the agreement has been accepted.
 */
public class DJApplication extends Application {
    private static DJApplication app;
    /**
     * Started minus stopped activities. Above zero means at least one activity of the app is
     * visible.
     */
    private int startedActivities;

    /**
     * False before onCreate has run, and while every activity is stopped.
     */
    public static boolean isAppInForeground() {
        return app != null && app.startedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counted on start and stop rather than on resume, so moving between two
                // activities never lets the count reach zero.
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Later launches skip the agreement dialog, which is what starts them on the first run.
        if (PreferenceHelper.get(this, "ring_data", "firstRule", false)) {
            // Both use the application, not an activity, so neither holds on to a screen.
            ADManager.getInstance().initAD(this);
            UMConfigure.init(this, "YOUR_UMENG_APP_KEY", Build.BRAND, UMConfigure.DEVICE_TYPE_PHONE, "");
        }
    }
}
