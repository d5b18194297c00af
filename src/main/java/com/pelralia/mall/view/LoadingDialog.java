/*
 * Keeps at most one loading dialog in a static field, so any code can close it without holding a
 * reference; AlipayTask and WxPayTask do this before handing over to the payment apps. show closes
 * the previous dialog first, builds a rounded card in code, and stores the new dialog before
 * showing it. dismiss clears the field before closing.
 */
package com.pelralia.mall.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelralia.mall.util.DensityUtils;

/**
 * A modal spinner with an optional line of text. Only one shows at a time: a new show closes the
 * previous one, and dismiss closes whichever is showing.
 */
public class LoadingDialog {

    private static Dialog dialog;

    private LoadingDialog() {
    }

    public static void show(Context context) {
        show(context, null);
    }

    public static void show(Context context, String text) {
        dismiss();
        // This check comes after dismiss, so calling show for a finishing activity still closes
        // the old dialog and leaves none showing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        int pad = DensityUtils.dp2px(context, 20f);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(pad, pad, pad, pad);
        content.setMinimumWidth(DensityUtils.dp2px(context, 100f));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC333333);
        background.setCornerRadius(DensityUtils.dp2px(context, 8f));
        content.setBackground(background);
        content.addView(new ProgressBar(context));
        if (!TextUtils.isEmpty(text)) {
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(14f);
            textView.setPadding(0, pad / 2, 0, 0);
            content.addView(textView);
        }

        Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(content);
        // The transparent window background lets only the rounded card show, not the dialog's
        // default frame.
        Window window = d.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back closes it, a touch outside does not.
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(false);
        // Stored before show, so a dismiss that runs right after still finds it.
        dialog = d;
        d.show();
    }

    public static void dismiss() {
        // The field is cleared before closing, so the static reference is dropped even when the
        // dialog was already hidden or dismiss throws.
        Dialog d = dialog;
        dialog = null;
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (IllegalArgumentException e) {
                // the screen that showed it is already gone
            }
        }
    }
}
