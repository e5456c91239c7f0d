/*
 * Settings-style screen: onCreateView inflates the layout, sizes the status bar placeholder and
 * wires four views to one click handler. The clear row shows a RefreshView dialog and, through
 * mHandler, dismisses it with a completion toast two seconds later; the help row opens
 * OpinBackActivity; the two text links open WebViewActivity on bundled asset pages. onDestroyView
 * cancels the pending message and dismisses the dialog so neither outlives the view.
 */
package com.bralerix.cardj.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bralerix.cardj.R;
import com.bralerix.cardj.activity.OpinBackActivity;
import com.bralerix.cardj.activity.WebViewActivity;
import com.bralerix.cardj.base.BaseFragment;
import com.bralerix.cardj.widget.RefreshView;

public class AboutFragment extends BaseFragment implements View.OnClickListener{

    private RefreshView refreshView;
    private RelativeLayout rlClear;
    private RelativeLayout rlOpin;
    private TextView tvFw;
    private TextView tvYs;
    /**
     * Both pages are read from the app's assets; tv_ys opens ruleUrl and tv_fw opens agreeUrl.
     */
    private final static String ruleUrl = "file:///android_asset/ys.html";
    private final static String agreeUrl = "file:///android_asset/yh.html";
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        //设置沉浸式
        setStatusBarColor(view, R.id.tv_status_bar, Color.TRANSPARENT);
        //初始化控件
        initView(view);
        return view;
    }

    private void initView(View view) {
        // A new dialog is created on each view creation with the CustomDialog style; onClick and
        // the handler rely on initView having run.
        refreshView = new RefreshView(getContext(), R.style.CustomDialog);

        rlClear = view.findViewById(R.id.rl_clear);
        rlOpin = view.findViewById(R.id.rl_help);
        tvFw = view.findViewById(R.id.tv_fw);
        tvYs = view.findViewById(R.id.tv_ys);
        rlOpin.setOnClickListener(this);
        rlClear.setOnClickListener(this);
        tvFw.setOnClickListener(this);
        tvYs.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent i;
        // All four listeners registered in initView arrive here and are told apart by view id.
        switch (v.getId()){
            // No clearing happens in this branch itself: the dialog is shown and message 0 is
            // queued for 2000 ms, and handleMessage only dismisses it and shows the toast.
            case R.id.rl_clear:
                //显示清理进度
                refreshView.show();
                //两秒后提示清理完成
                mHandler.sendEmptyMessageDelayed(0, 2000);

                break;
            case R.id.rl_help:
                //跳转问题反馈界面
                startActivity(new Intent(mActivity, OpinBackActivity.class));
                break;
            case R.id.tv_fw:
                // WebViewActivity receives type 1, the asset URL and a title; this link uses
                // agreeUrl with the service-policy title.
                i = new Intent(getActivity(), WebViewActivity.class);
                i.putExtra("type", 1);
                i.putExtra("url",agreeUrl);
                i.putExtra("title","服务政策");
                startActivity(i);
                break;
            case R.id.tv_ys:
                // Same three extras, here with ruleUrl and the privacy-agreement title.
                i = new Intent(getActivity(), WebViewActivity.class);
                i.putExtra("type", 1);
                i.putExtra("url",ruleUrl);
                i.putExtra("title","隐私协议");
                startActivity(i);
                break;
        }
    }

    /**
     * Bound to the looper of the creating thread. The delayed message is dropped when the view is
     * destroyed, since getContext may be null by then.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Runs after the 2000 ms delay; any message reaching this handler triggers the same
            // dismiss and toast, whatever its what value.
            refreshView.dismiss();
            Toast.makeText(getContext(), "清理完成", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing message 0 before dismissing keeps handleMessage from later touching refreshView
        // or showing a toast after the view is gone.
        mHandler.removeMessages(0);
        refreshView.dismiss();
    }
}
