/*
 * Gates an action on network state and on two SharedData settings. showAlertWithTexts is the entry
 * point: it calls onOk straight away when the action may go ahead, or shows one of three
 * MessageDialogs whose buttons report onOk or onCancel. The texts it receives are kept in static
 * fields that showDataAlert reads, and a single static dialog reference lets each new alert
 * dismiss the previous one.
 */
package com.lanvezo.app.dialog;

import android.view.View;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.util.NetworkUtil;
import com.lanvezo.app.util.SharedData;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class VideoAlertHelper {
    /**
     * These static values persist between calls. message and secondButtonText are reset on every
     * call that reaches the text-storing step, but alternateText is overwritten only by a
     * non-empty value.
     */
    private static String secondButtonText;
    private static String alternateText;
    private static MessageDialog dialog;
    private static String message;

    public static void showAlert(android.app.Activity activity, OkCancelListener listener) {
        showAlertWithTexts(activity, listener, "", "", "");
    }

    public static void showAlertWithTexts(android.app.Activity activity,
                                          OkCancelListener listener, String messageText,
                                          String secondButtonText, String alternateText) {
        // A null or finishing activity returns without calling the listener at all.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // With no network the network alert appears, even with a null listener, and its button
        // reports onCancel.
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            showNetworkAlert(activity, listener);
        } else if (SharedData.getInstance().isWifiOnly()
                && !NetworkUtil.isWifiConnected(activity)) {
            if(null != listener) {
                VideoAlertHelper.showWifiOnlyAlert(activity, listener);
            }
        } else {
            if (messageText != null && messageText.length() > 0) {
                message = messageText;
            } else {
                message = "";
            }
            if (secondButtonText != null && secondButtonText.length() > 0) {
                VideoAlertHelper.secondButtonText = secondButtonText;
            } else {
                // A null or empty second-button text falls back to the default label.
                VideoAlertHelper.secondButtonText = "去订购";
            }
            if (alternateText != null && alternateText.length() > 0) {
                VideoAlertHelper.alternateText = alternateText;
            }
            // With notifications enabled, Wi-Fi goes straight to onOk and any other connection
            // shows the data alert. With notifications disabled, onOk is called on any connection.
            if (SharedData.getInstance().isNotifyEnabled()) {
                if (NetworkUtil.isWifiConnected(activity)) {
                    if(null != listener) {
                        listener.onOk();
                    }
                } else {
                    VideoAlertHelper.showDataAlert(activity, listener);
                }
            } else {
                if(null != listener) {
                    listener.onOk();
                }
            }
        }
    }

    /**
     * Clears the reference only when the dialog was showing; a dialog that had already closed
     * stays referenced until the next alert replaces it.
     */
    private static void dismissAlert() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Each alert dismisses the current one first, so only one alert from this helper is open at a
     * time. This alert has a single button, which reports onCancel.
     */
    public static void showWifiOnlyAlert(android.app.Activity activity, final OkCancelListener listener) {
        dismissAlert();

        dialog = new MessageDialog(activity);
        dialog.setMessage("流量提醒");
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setPositiveButton("确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/dialog/VideoAlertDialog$3", "onClick",
                        "onClick(Landroid/view/View;)V");
                // dismissAlert runs before the callback, so a listener that opens a new alert does
                // not have it closed again by this handler.
                dismissAlert();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        View view = activity.getLayoutInflater().inflate(
                R.layout.text_dialog, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText("您设置了“仅Wi-Fi下播放”视频，" +
                "如需观看，请在“设置”中关闭");
        dialog.setBodyView(view);
        dialog.show();
    }

    public static void showNetworkAlert(android.app.Activity activity, final OkCancelListener listener) {
        dismissAlert();

        dialog = new MessageDialog(activity);
        dialog.setMessage("网络提醒");
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setPositiveButton("确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/dialog/VideoAlertDialog$4", "onClick",
                        "onClick(Landroid/view/View;)V");
                dismissAlert();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        View view = activity.getLayoutInflater().inflate(
                R.layout.text_dialog, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText("您的网络不太给力~");
        dialog.setBodyView(view);
        dialog.show();
    }

    private static void showDataAlert(android.app.Activity activity, final OkCancelListener listener) {
        dismissAlert();

        dialog = new MessageDialog(activity);
        // There are two buttons: the positive one reports onOk, and the negative one, labelled
        // with the stored secondButtonText, reports onCancel.
        dialog.setMessage(activity.getString(R.string.liu_liang_ti_xing));
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setPositiveButton(activity.getString(R.string.ji_xu_guan_kan), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/dialog/VideoAlertDialog$1", "onClick",
                        "onClick(Landroid/view/View;)V");
                dismissAlert();
                if (listener != null) {
                    listener.onOk();
                }
            }
        });
        dialog.setNegativeButton(secondButtonText, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/dialog/VideoAlertDialog$2", "onClick",
                        "onClick(Landroid/view/View;)V");
                dismissAlert();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        View view = activity.getLayoutInflater().inflate(
                R.layout.text_dialog, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        // The body text is the stored message if it is non-empty, then R.string.is_vip when
        // MainApplication.isVip, and otherwise R.string.str_no_wifi.
        if (message != null && message.length() > 0) {
            textView.setText(message);
        } else if (MainApplication.isVip) {
            textView.setText(R.string.is_vip);
        } else {
            if (!MainApplication.isVip) {
                if (!NetworkUtil.isMobileNetwork(activity)) {
                    textView.setText(R.string.str_no_wifi);
                } else {
                    textView.setText(R.string.str_no_wifi);
                }
            } else {
                textView.setText(R.string.str_no_wifi);
            }
        }
        dialog.setBodyView(view);
        // The dialog is not cancelable, so the back key cannot close it and the user has to choose
        // one of the two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }
}
