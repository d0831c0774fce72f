/*
 * Stand-in for the SweetAlertDialog library (small working replacement), under the
 * obfuscated member names the app calls: a dialog with a mark for its type (3 = warning: an orange "!"),
 * a title, a text and a confirm button, plus a cancel button when asked. Every setter returns this; texts
 * are shown as given, empty ones too. Confirm calls the listener (or dismisses when none is set); cancel
 * dismisses. Views are built in code.
 */
package cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SweetAlertDialog extends Dialog {

    private static final int WARNING_TYPE = 3;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    private final TextView titleView;
    private final TextView textView;
    private final Button cancelButton;
    private final Button confirmButton;
    private OnSweetClickListener confirmListener;

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad);

        // Only the warning type gets a mark in this stub; the library also draws icons for its
        // error, success and custom-image types.
        if (alertType == WARNING_TYPE) {
            TextView mark = new TextView(context);
            mark.setText("!");
            mark.setTextColor(Color.WHITE);
            mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            mark.setTypeface(Typeface.DEFAULT_BOLD);
            mark.setGravity(Gravity.CENTER);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFFF8BB86);
            mark.setBackground(circle);
            root.addView(mark, new LinearLayout.LayoutParams(dp(56), dp(56)));
        }

        titleView = new TextView(context);
        titleView.setTextColor(0xFF575757);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, pad / 2, 0, 0);
        root.addView(titleView);

        textView = new TextView(context);
        textView.setTextColor(0xFF797979);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, pad / 2, 0, pad);
        root.addView(textView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        cancelButton = button(context, 0xFFD0D0D0, "取消");
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirmButton = button(context, 0xFFDD6B55, "确定");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, this stub dismisses at once, where the library first plays its
                // closing animation; the cancel button above does the same.
                if (confirmListener != null) {
                    confirmListener.onClick(SweetAlertDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        buttons.addView(cancelButton);
        buttons.addView(confirmButton);
        root.addView(buttons);
        setContentView(root);
    }

    /** Title. */
    public SweetAlertDialog a(String title) {
        titleView.setText(title);
        return this;
    }

    /** Text. */
    public SweetAlertDialog b(String text) {
        textView.setText(text);
        return this;
    }

    /** Cancel button's text. */
    public SweetAlertDialog c(String text) {
        cancelButton.setText(text);
        return this;
    }

    /** Confirm button's text. */
    public SweetAlertDialog d(String text) {
        confirmButton.setText(text);
        return this;
    }

    /** Whether the cancel button shows. */
    public SweetAlertDialog a(boolean showCancel) {
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        return this;
    }

    /** The confirm button's listener. */
    public SweetAlertDialog a(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }

    /** Dismisses the dialog. */
    public void a() {
        dismiss();
    }

    private Button button(Context context, int color, String text) {
        Button b = new Button(context);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(100), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(6);
        lp.rightMargin = dp(6);
        b.setLayoutParams(lp);
        return b;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }
}
