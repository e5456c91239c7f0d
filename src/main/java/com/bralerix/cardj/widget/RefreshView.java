package com.bralerix.cardj.widget;

import android.content.Context;

/**
 * The spinner shown while the cache is being cleared.
 */
public class RefreshView extends LoadingView {

    /**
     * The message text is fixed here; callers choose only the theme, which goes straight to
     * LoadingView.
     */
    public RefreshView(Context context, int theme) {
        super(context, theme, "正在清理...");
    }
}
