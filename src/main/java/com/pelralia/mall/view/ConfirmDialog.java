/*
 * Builds a two-button question dialog entirely in code, with no layout file. It holds a centred
 * message, a one-pixel divider and a row with cancel and confirm buttons of equal width. The look
 * comes from the theme passed in and the app's colour resources. Both buttons are styled by the
 * shared button helper, so a change there affects both.
 */
package com.pelralia.mall.view;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelralia.mall.R;
import com.pelralia.mall.util.DensityUtils;

/**
 * A question with a cancel button and a confirm button. Cancel closes the dialog; confirm runs the
 * caller's listener, which closes it itself.
 */
public class ConfirmDialog extends Dialog {

    public ConfirmDialog(Context context, int themeResId, CharSequence message, String confirmText,
                         View.OnClickListener onConfirm) {
        super(context, themeResId);
        int pad = DensityUtils.dp2px(context, 20f);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextSize(16f);
        messageView.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
        messageView.setGravity(Gravity.CENTER);
        // The message gets 20dp of padding at the sides and twice that above and below, converted
        // to pixels for this screen.
        messageView.setPadding(pad, pad * 2, pad, pad * 2);
        content.addView(messageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
        // The height of 1 is in pixels, not dp, so the line stays one pixel thin at every density.
        content.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // The cancel label is fixed, while confirmText comes from the caller.
        TextView cancel = button(context, "取消", R.color.text_middle);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView confirm = button(context, confirmText, R.color.colorPrimary);
        confirm.setOnClickListener(onConfirm);
        // Width 0 with weight 1 on each button splits the row into two equal halves, whatever the
        // label lengths.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(buttons);

        setContentView(content);
    }

    /**
     * setTextSize with a bare float is in sp. The padding is 12dp on every side.
     */
    private static TextView button(Context context, String text, int colorRes) {
        TextView view = new TextView(context);
        int pad = DensityUtils.dp2px(context, 12f);
        view.setText(text);
        view.setTextSize(16f);
        view.setTextColor(ContextCompat.getColor(context, colorRes));
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }
}
