/*
 * Hosts the app's four-tab main screen. initView wires the four tab buttons and builds the
 * fragment list, placing the first fragment in R.id.content. initData then checks a saved consent
 * flag and shows an agreement dialog until the user agrees. Ad and analytics setup run from that
 * dialog's confirm callback, and cancelling closes the app through finishAll. Each tab click swaps
 * the fragment at a fixed list index into the same container and unchecks the other three tabs.
 */
package com.bralerix.cardj;

import android.app.Dialog;
import android.os.Build;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralerix.cardj.ad.ADManager;
import com.bralerix.cardj.base.BaseActivity;
import com.bralerix.cardj.fragment.AboutFragment;
import com.bralerix.cardj.fragment.ClassesByTypeFragment;
import com.bralerix.cardj.fragment.DjFragment;
import com.bralerix.cardj.fragment.RingFragment;
import com.bralerix.cardj.util.PreferenceHelper;
import com.bralerix.cardj.widget.AgreementDialog;
import com.bralerix.cardj.widget.TabRadioButton;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {


    private TabRadioButton rbClass;
    private TabRadioButton rbDesign;
    private TabRadioButton rbMine;
    private TabRadioButton rbRing;

    private RingFragment designFragment;
    private DjFragment djFragment;
    private ClassesByTypeFragment classesFragment;
    private AboutFragment aboutFragment;
    private static final String ruleUrl = "file:///android_asset/ys.html";
    private static final String agreeUrl = "file:///android_asset/yh.html";

    @Override
    protected int initLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        rbRing = findViewById(R.id.rb_ring);
        rbDesign = findViewById(R.id.rb_design);
        rbMine = findViewById(R.id.rb_mine);
        rbClass = findViewById(R.id.rb_class);
        rbRing.setOnClickListener(this);
        rbDesign.setOnClickListener(this);
        rbMine.setOnClickListener(this);
        rbClass.setOnClickListener(this);
        initFragment();

    }

    /**
     * Index order is fixed by initFragment and read by onClick: 0 DjFragment (rb_ring), 1
     * ClassesByTypeFragment (rb_class), 2 RingFragment (rb_design), 3 AboutFragment (rb_mine). It
     * is filled from initView, so it exists before any tab can be clicked.
     */
    private List<Fragment> fragments;

    private void initFragment() {
        fragments = new ArrayList<>();
        //蹦迪铃声
        djFragment = new DjFragment();
        //分类
        classesFragment = new ClassesByTypeFragment();
        //铃声
        designFragment = new RingFragment();
        //关于软件
        aboutFragment = new AboutFragment();
        fragments.add(djFragment);
        fragments.add(classesFragment);
        fragments.add(designFragment);
        fragments.add(aboutFragment);
        // mCurrFragment, inherited from BaseActivity, starts as DjFragment, the same fragment the
        // rb_ring tab selects.
        mCurrFragment = fragments.get(0);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        //默认加载第一个
        transaction.replace(R.id.content, mCurrFragment);
        // Lets the commit go through even after the activity's state has been saved, at the cost
        // that the transaction may be lost if that state is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void initData() {
        showRule();
    }

    private void showRule() {
        // Defaults to false, so a fresh install or cleared data shows the dialog again.
        Boolean rule = PreferenceHelper.get(mContext, "ring_data", "firstRule", false);
        //尚未同意协议
        if (!rule) {
            AgreementDialog agreementDialog = new AgreementDialog(mContext, new AgreementDialog.DialogListener() {
                @Override
                public void onConfirmClick(Dialog dialog) {
                    //初始化广告
                    ADManager.getInstance().initAD(mContext);
                    //获取设备品牌
                    String brand = Build.BRAND;
                    //初始化友盟
                    UMConfigure.init(mContext, "YOUR_UMENG_APP_KEY", brand, UMConfigure.DEVICE_TYPE_PHONE, "");
                    // The flag is saved only after confirming, so a cancelled dialog appears again
                    // on the next launch; in this class ad and analytics setup run only from this
                    // callback.
                    PreferenceHelper.put(mContext, "ring_data", "firstRule", true);
                }

                @Override
                public void onCancelClick(Dialog dialog) {
                    // Declining ends the app through finishAll, inherited from BaseActivity.
                    finishAll();
                }
            });
            agreementDialog.show();
            agreementDialog.setUrlAndTitle(ruleUrl,agreeUrl);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_ring:
                switchContent(fragments.get(0), R.id.content);
                // The clicked tab's own state is left untouched; clearing the other three by hand
                // leaves only it selected.
                rbDesign.setChecked(false);
                rbMine.setChecked(false);
                rbClass.setChecked(false);
                break;
            case R.id.rb_class:
                switchContent(fragments.get(1), R.id.content);
                rbRing.setChecked(false);
                rbDesign.setChecked(false);
                rbMine.setChecked(false);
                break;
            case R.id.rb_design:
                switchContent(fragments.get(2), R.id.content);
                rbRing.setChecked(false);
                rbMine.setChecked(false);
                rbClass.setChecked(false);
                break;

            case R.id.rb_mine:
                switchContent(fragments.get(3), R.id.content);
                rbRing.setChecked(false);
                rbDesign.setChecked(false);
                rbClass.setChecked(false);
                break;
        }

    }
}
