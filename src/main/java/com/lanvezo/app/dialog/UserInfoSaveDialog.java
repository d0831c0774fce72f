/*
 * A dialog with no title and two text views, save and cancel, whose click handlers the caller
 * supplies; it binds the views and adds no behaviour of its own.
 */
package com.lanvezo.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanvezo.app.R;

public class UserInfoSaveDialog extends Dialog {

    private Context context;

    private TextView cancelView;
    private TextView saveView;


    public UserInfoSaveDialog(Context context) {
        super(context, R.style.USER_TRANSDIALOG);
        this.context = context;
    }

    private void bindViews() {
        cancelView = (TextView) findViewById(R.id.cancel);
        saveView = (TextView) findViewById(R.id.save);
    }


    /**
     * saveView is bound in onCreate, so this must be called after the dialog is created, for
     * example after show(). A null listener is ignored and keeps any earlier one;
     * setCancelListener follows the same rules.
     */
    public void setSaveListener(View.OnClickListener listener) {
        if(null != listener) {
            saveView.setOnClickListener(listener);
        }
    }

    public void setCancelListener(View.OnClickListener listener) {
        if(null != listener) {
            cancelView.setOnClickListener(listener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.userinfo_save_dialog);

        this.bindViews();
    }

}
