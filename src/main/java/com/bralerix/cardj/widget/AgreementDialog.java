/*
 * Shows the agreement layout as a dialog that the back key cannot close, so only its two buttons
 * end it. Each button dismisses the dialog and then passes it to the listener given at
 * construction; the policy links work only after setUrlAndTitle.
 */
package com.bralerix.cardj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bralerix.cardj.R;
import com.bralerix.cardj.activity.WebViewActivity;

/**
 * The first-run agreement: its two links open the bundled policy pages, and the user must agree
 * or leave.
 */
public class AgreementDialog extends Dialog {
    /**
     * Called without a null check, so a listener must be supplied.
     */
    private final DialogListener listener;

    public interface DialogListener {
        void onConfirmClick(Dialog dialog);

        void onCancelClick(Dialog dialog);
    }

    public AgreementDialog(Context context, DialogListener listener) {
        super(context, R.style.CustomDialog);
        this.listener = listener;
        setContentView(R.layout.dialog_agreement);
        setCancelable(false);
        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the callback, so the listener does not need to close it.
                dismiss();
                AgreementDialog.this.listener.onConfirmClick(AgreementDialog.this);
            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                AgreementDialog.this.listener.onCancelClick(AgreementDialog.this);
            }
        });
    }

    public void setUrlAndTitle(String ruleUrl, String agreeUrl) {
        // Each call replaces the earlier click listeners, so calling it again changes the links.
        link(R.id.tv_rule, ruleUrl, "隐私政策");
        link(R.id.tv_agree, agreeUrl, "用户协议");
    }

    private void link(int viewId, final String url, final String title) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's context starts the page; WebViewActivity reads the url and title
                // extras.
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                getContext().startActivity(intent);
            }
        });
    }
}
