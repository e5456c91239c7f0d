/*
 * Reads its page and heading from the starting intent once the views are bound: initView finds the
 * views and initData then fills them, so that order matters.
 */
package com.bralerix.cardj.activity;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bralerix.cardj.R;
import com.bralerix.cardj.base.BaseActivity;

/**
 * Shows the page given by the "url" extra under the "title" extra.
 */
public class WebViewActivity extends BaseActivity {
    private WebView webView;
    private TextView tvTitle;

    @Override
    protected int initLayout() {
        return R.layout.activity_webview;
    }

    @Override
    protected void initView() {
        setStatusBarColor(R.id.tv_status_bar, Color.TRANSPARENT);
        tvTitle = findViewById(R.id.tv_title);
        webView = findViewById(R.id.web_view);
        // A plain WebViewClient keeps links the page follows inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon only closes the page; the WebView's own history is not walked
                // back.
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        tvTitle.setText(getIntent().getStringExtra("title"));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
