/*
 * Offers two payment images in a dialog with no title and reports the tapped one as an int code to
 * the PayTypeListener given at construction, then closes. Views are looked up and wired in
 * onCreate after the layout is set, so the images respond only once the dialog has been shown.
 */
package com.lanvezo.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.lanvezo.app.R;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class PayTypeDialog extends Dialog {

    private Context context;

    private ImageView wxPayImage;
    private ImageView aliPayImage;

    private PayTypeListener listener;

    public interface PayTypeListener {
        /**
         * @param payType 1 为支付宝 2 微信
         */
        public void onPayTypeSelected(int payType);

    }

    /**
     * The listener is called without a null check on every tap, so it must not be null.
     */
    public PayTypeDialog(Context context, PayTypeListener listener) {
        super(context, R.style.USER_TRANSDIALOG);
        this.context = context;
        this.listener = listener;
    }

    private void bindViews() {
        wxPayImage = (ImageView) findViewById(R.id.wxPayImg);
        aliPayImage = (ImageView) findViewById(R.id.aliPayImg);
    }

    private void bindClickListeners() {
        wxPayImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/dialog/PayTypeDialog$1", "onClick",
                        "onClick(Landroid/view/View;)V");
                // A wxPayImg tap reports 2 and an aliPayImg tap reports 1, matching the codes in
                // the listener's doc. In both handlers the callback runs before dismiss.
                listener.onPayTypeSelected(2);
                PayTypeDialog.this.dismiss();
            }
        });
        aliPayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/dialog/PayTypeDialog$2", "onClick",
                        "onClick(Landroid/view/View;)V");
                listener.onPayTypeSelected(1);
                PayTypeDialog.this.dismiss();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.paytype_dialog);

        this.bindViews();
        this.bindClickListeners();
    }

}
