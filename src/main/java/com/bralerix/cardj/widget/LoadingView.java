/*
 * A dialog with the loading layout and a text line, by default the loading word; a tap outside
 * does not close it.
 */
package com.bralerix.cardj.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.bralerix.cardj.R;

/**
 * A spinner with a word, shown while a page loads.
 */
public class LoadingView extends Dialog {

    public LoadingView(Context context, int theme) {
        this(context, theme, "加载中...");
    }

    protected LoadingView(Context context, int theme, String message) {
        super(context, theme);
        setContentView(R.layout.dialog_loading);
        ((TextView) findViewById(R.id.tv_msg)).setText(message);
        // The back key can still cancel it, as a Dialog is cancelable by default.
        setCanceledOnTouchOutside(false);
    }
}
