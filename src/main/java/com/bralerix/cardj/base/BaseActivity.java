/*
 * Shared base for the app's activities: onCreate registers the activity with ActivityCollector,
 * sets the layout and orientation, then calls the subclass hooks initLayout, initView and initData
 * in that order, and onDestroy unregisters it. Subclasses also get helpers: sizing a status-bar
 * placeholder view, swapping fragments by hide and show in a container, debounced click listeners,
 * a reused toast and soft-keyboard toggles. onRestart may relaunch SplashActivity and keeps the
 * ADManager instance that onStop later resets. getResources is overridden so resource lookups run
 * against a default configuration.
 */
package com.bralerix.cardj.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralerix.cardj.DJApplication;
import com.bralerix.cardj.activity.SplashActivity;
import com.bralerix.cardj.ad.ADManager;
import com.bralerix.cardj.util.DateUtil;
import com.bralerix.cardj.util.StatusBarCompat;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Computed per instance from the runtime class, so each subclass logs under its own simple
     * name.
     */
    protected final String TAG = getClass().getSimpleName();
    public Context mContext;
    public Activity mActivity;
    protected Fragment mCurrFragment;
    private ADManager manager;
    /**
     * Read only inside onCreate, so setAllowScreenRoate takes effect only if a subclass calls it
     * before super.onCreate; the default true requests portrait and false requests landscape.
     */
    private boolean isAllowScreenRoate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        this.mActivity = this;
        //将Activity添加到集合中
        ActivityCollector.addActivity(this);

        //设置加载布局
        setContentView(initLayout());
        // Orientation is requested after setContentView but before initView, so subclass setup
        // runs with the orientation already requested.
        if (!isAllowScreenRoate) {
            //设置横屏
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            //设置竖屏
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //初始化View
        initView();
        //初始化相关数据
        initData();
    }

    /**
     * Has no effect once this class's onCreate has run, since the flag is not read again.
     */
    public void setAllowScreenRoate(boolean isAllowScreenRoate) {
        this.isAllowScreenRoate = isAllowScreenRoate;
    }

    /**
     * 初始化布局文件
     */
    protected abstract int initLayout();

    /**
     * 初始化VIew控件
     */
    protected abstract void initView();

    /**
     * 初始化相关数据
     */
    protected abstract void initData();


    /**
     * 设置沉浸式状态栏
     * 设置@tvId 和 @colorId 具有覆盖父布局使用，需要根据不同布局深度改变
     *
     * @param tvId
     * @param colorId
     */
    protected void setStatusBarColor(int tvId, int colorId) {
        //开启沉浸式
        StatusBarCompat.compat(this, colorId);
        //设置沉浸式响应的控件
        TextView tvStatusBar = findViewById(tvId);
        // The view found by tvId is resized to full width and exactly the status bar height,
        // reserving the space the immersive bar draws over; tvId must exist in the current content
        // view.
        ViewGroup.LayoutParams layoutParams = tvStatusBar.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = StatusBarCompat.getStatusBarHeight(this);
        tvStatusBar.setLayoutParams(layoutParams);
    }

    /**
     * 切换碎片
     *
     * @param nextFragment fragment
     * @param containerId
     */
    protected void switchContent(Fragment nextFragment, int containerId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // With no current fragment, or the same fragment requested again, nothing is committed:
        // the first call only records nextFragment as current without adding or showing it.
        if (mCurrFragment == null || mCurrFragment == nextFragment) {
            mCurrFragment = nextFragment;
            return;
        }
        // A fragment is added once and later only shown, so visited fragments stay alive while
        // hidden; commitAllowingStateLoss lets the switch go through even after state has been
        // saved.
        if (!nextFragment.isAdded()) {
            transaction.hide(mCurrFragment).add(containerId, nextFragment).commitAllowingStateLoss();
        } else {
            transaction.hide(mCurrFragment).show(nextFragment).commitAllowingStateLoss();
        }
        mCurrFragment = nextFragment;
    }

    /**
     * Drops clicks arriving within 1000 ms of the last accepted one, with state kept per listener
     * instance. Example: clicks at 0, 400 and 1000 ms run onSingleClick at 0 and 1000 only,
     * because the check uses greater-or-equal.
     */
    public abstract class OnSingleClickListener implements View.OnClickListener {

        private static final int MIN_CLICK_DELAY_TIME = 1000;
        /**
         * Starts at 0, so the first click compared with the wall clock always passes.
         */
        private long lastClickTime;

        public OnSingleClickListener() {

        }

        @Override
        public void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onSingleClick(v);
            }
        }

        public abstract void onSingleClick(View v);
    }

    /**
     * Forwards every click straight to onMultiClick without any delay check.
     */
    public abstract class OnMultiClickListener implements View.OnClickListener {
        public OnMultiClickListener() {

        }

        @Override
        public void onClick(View v) {
            onMultiClick(v);
        }

        public abstract void onMultiClick(View v);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("devlog", "onRestart");
        // Kept in a field so onStop can reset its goMain flag.
        manager = ADManager.getInstance();
        String time = "2023-02-15";
        // The parsed value is multiplied by 1000 to compare against milliseconds, so it is treated
        // as seconds; SplashActivity is started only past that fixed point and only when
        // DJApplication.isAppInForeground() returns false.
        if (System.currentTimeMillis() > DateUtil.commonChangeUnixDate("yyyy-MM-dd", time) * 1000L && !DJApplication.isAppInForeground()) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // manager stays null until the first onRestart, so earlier stops leave goMain untouched.
        if (manager != null) {
            manager.goMain = false;
        }

    }

    @Override
    public Resources getResources() { // 禁止app字体大小跟随系统字体大小调节
        Resources resources = super.getResources();
        // A fresh Configuration reset with setToDefaults is applied on every call, so font scale
        // stays at its default whatever the system setting.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }


    //Toast提示
    private static Toast toast;

    /**
     * The static toast is built once with the first caller's context; later calls only replace its
     * text, so a new message replaces the one showing instead of queueing. Showing is posted to
     * the UI thread so callers on other threads can use it.
     */
    public void showToast(final String msg) {
        try {
            if (toast == null) {
                toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
            } else {
                toast.setText(msg);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Prepares a Looper on the calling thread so a Toast can be created there, then
            // Looper.loop runs that thread's message loop.
            Looper.prepare();
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            Looper.loop();
        }
    }

    //隐藏键盘
    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Skips silently when no view has focus or the service is unavailable.
        if (getCurrentFocus() != null && imm != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    //显示键盘
    public void showSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null && imm != null) {
            // The focused view is passed as the target that receives input.
            imm.showSoftInput(getCurrentFocus(), 0); // 显示键盘
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with addActivity in onCreate so ActivityCollector holds only activities not yet
        // destroyed.
        super.onDestroy();
        //将要销毁的Activity从集合中移除
        ActivityCollector.removeActivity(this);
    }

    /**
     * 退出应用程序
     */
    public void finishAll() {
        // Reaches the activities registered in onCreate and not yet removed in onDestroy.
        ActivityCollector.finishAll();
    }


}
