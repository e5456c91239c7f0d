/*
 * Base fragment that captures the hosting activity as both mContext and mActivity in onCreate and
 * lets subclasses size a status-bar placeholder inside their inflated view.
 */
package com.bralerix.cardj.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bralerix.cardj.util.StatusBarCompat;

public class BaseFragment extends Fragment {
    //上下文
    protected Context mContext;
    protected Activity mActivity;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields hold the same hosting activity and are set in onCreate, so they are ready by
        // onCreateView but not before onCreate.
        mContext = getActivity();
        mActivity = getActivity();
    }

    /**
     * 设置沉浸式状态栏
     * 设置@tvId 和 @colorId 具有覆盖父布局使用，需要根据不同布局深度改变
     * @param tvId
     * @param colorId
     */
    protected void setStatusBarColor(View view, int tvId, int colorId){
        //开启沉浸式
        StatusBarCompat.compat(mActivity, colorId);
        //设置沉浸式响应的控件
        TextView tvStatusBar = view.findViewById(tvId);
        // The placeholder is looked up in the passed view rather than the activity, so subclasses
        // call this with the freshly inflated root in onCreateView; width fills the parent and
        // height becomes the status bar height.
        ViewGroup.LayoutParams layoutParams = tvStatusBar.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = StatusBarCompat.getStatusBarHeight(mContext);
        tvStatusBar.setLayoutParams(layoutParams);
    }
}
