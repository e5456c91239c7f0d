package com.bralerix.cardj.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * A bottom tab of the main screen.
 */
public class TabRadioButton extends AppCompatRadioButton {

    /**
     * Only the inflation constructor exists, so this tab can be built from layout XML but not from
     * code without an AttributeSet.
     */
    public TabRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
