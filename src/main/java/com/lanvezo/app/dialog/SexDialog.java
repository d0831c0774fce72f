/*
 * Lets the user pick one of three options in a dialog with no title and passes the chosen index, 0
 * to 2, to the SexSelectListener before closing. The dialog itself is the click listener for all
 * three views, which are bound in onCreate, and onClick tells them apart by reference.
 */
package com.lanvezo.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class SexDialog extends Dialog
        implements View.OnClickListener {

    private Context context;

    private TextView option0View;
    private TextView option1View;
    private TextView option2View;

    private SexSelectListener listener;

    public interface SexSelectListener {
        /**
         * @param sex
         *            0, 1 or 2 for the sex0, sex1 and sex2 options
         */
        public void onSexSelected(int sex);

    }

    /**
     * The listener is used without a null check when an option is tapped, so it must not be null.
     */
    public SexDialog(Context context, SexSelectListener listener) {
        super(context, R.style.USER_TRANSDIALOG);
        this.listener = listener;
        this.context = context;
    }

    private void bindViews() {
        option0View = (TextView) findViewById(R.id.sex0);
        option0View.setOnClickListener(this);

        option1View = (TextView) findViewById(R.id.sex1);
        option1View.setOnClickListener(this);

        option2View = (TextView) findViewById(R.id.sex2);
        option2View.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        List<Object> list = new ArrayList<>();
        list.add(v);
        MobileDispatcher.monitorListener(list, "com/lanvezo/app/dialog/SexDialog", "onClick",
                "onClick(Landroid/view/View;)V");
        // Views are compared by identity, so only the three bound TextViews count. A click from
        // any other view is passed to MobileDispatcher but selects nothing and leaves the dialog
        // open.
        if (v == option0View) {
            listener.onSexSelected(0);
            SexDialog.this.dismiss();
        } else if (v == option1View) {
            listener.onSexSelected(1);
            SexDialog.this.dismiss();
        } else if (v == option2View) {
            listener.onSexSelected(2);
            SexDialog.this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.sex_dialog);

        this.bindViews();
    }

}
