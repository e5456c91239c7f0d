package com.bralerix.cardj.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bralerix.cardj.MainActivity;
import com.bralerix.cardj.R;
import com.bralerix.cardj.ad.ADManager;
import com.bralerix.cardj.base.BaseActivity;

/**
 * The launcher. After a short splash it opens MainActivity, unless it was started on a return
 * from the background (BaseActivity.onStop cleared goMain), when it only finishes.
 */
public class SplashActivity extends BaseActivity {
    private static final long SPLASH_MILLIS = 1500;

    @Override
    protected int initLayout() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ADManager manager = ADManager.getInstance();
                // A launch from the launcher (ACTION_MAIN) always opens MainActivity. Any other
                // start opens it only while goMain is set.
                if (manager.goMain || Intent.ACTION_MAIN.equals(getIntent().getAction())) {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }
                // Set back to true so the next splash opens MainActivity unless onStop clears it
                // again.
                manager.goMain = true;
                finish();
            }
        }, SPLASH_MILLIS);
    }
}
