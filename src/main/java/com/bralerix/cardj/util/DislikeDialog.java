/*
 * Builds its content in code at construction: a vertical LinearLayout with one TextView row per
 * filter word and, when the DislikeInfo holds one, a last row for the personalization prompt. The
 * two callbacks are optional and read only when a row is tapped, so the setters can run after
 * construction.
 */
package com.bralerix.cardj.util;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.PersonalizationPrompt;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;

/**
 * The app's own dislike dialog for an express ad: one row per filter word, then the
 * personalization prompt when the ad has one.
 */
public class DislikeDialog extends TTDislikeDialogAbstract {
    private OnDislikeItemClick onDislikeItemClick;
    private OnPersonalizationPromptClick onPersonalizationPromptClick;

    public interface OnDislikeItemClick {
        void onItemClick(FilterWord filterWord);
    }

    public interface OnPersonalizationPromptClick {
        void onClick(PersonalizationPrompt personalizationPrompt);
    }

    public DislikeDialog(Context context, DislikeInfo dislikeInfo) {
        super(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // One row per word, in the order the SDK returns them; each listener captures its own
        // word.
        for (final FilterWord word : dislikeInfo.getFilterWords()) {
            list.addView(row(context, word.getName(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A filter word row closes the dialog before reporting, so the choice ends the
                    // dialog.
                    dismiss();
                    if (onDislikeItemClick != null) {
                        onDislikeItemClick.onItemClick(word);
                    }
                }
            }));
        }
        final PersonalizationPrompt prompt = dislikeInfo.getPersonalizationPrompt();
        if (prompt != null) {
            // Unlike the filter rows, this row leaves the dialog open when tapped.
            list.addView(row(context, prompt.getName(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onPersonalizationPromptClick != null) {
                        onPersonalizationPromptClick.onClick(prompt);
                    }
                }
            }));
        }
        // Set after all rows are added; with no filter words and no prompt the dialog shows an
        // empty layout.
        setContentView(list);
    }

    private static TextView row(Context context, String text, View.OnClickListener listener) {
        TextView row = new TextView(context);
        row.setText(text);
        // Padding is in raw pixels, so the rows take less room on denser screens.
        row.setPadding(40, 30, 40, 30);
        row.setOnClickListener(listener);
        return row;
    }

    public void setOnDislikeItemClick(OnDislikeItemClick onDislikeItemClick) {
        this.onDislikeItemClick = onDislikeItemClick;
    }

    public void setOnPersonalizationPromptClick(OnPersonalizationPromptClick onPersonalizationPromptClick) {
        this.onPersonalizationPromptClick = onPersonalizationPromptClick;
    }
}
