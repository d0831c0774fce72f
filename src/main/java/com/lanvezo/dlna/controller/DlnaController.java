/*
 * Lets the user pick a DLNA renderer from a dialog and casts a media URI to it through the DMC
 * layer, which also receives the pause, play, stop, seek and volume commands posted to this
 * object's Handler. Call order matters: create stores the context in a static field, showDialog
 * builds the dialog from it, and showRenderers refreshes the devices and shows the dialog.
 * Pressing OK on a device opens the stored URI there, while the built-in phone entry stops
 * casting. The playing flag decides whether choosing the phone sends a stop.
 */
package com.lanvezo.dlna.controller;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvezo.app.R;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import middleware.dlna.DMC;
import middleware.dlna.RenderList;

public class DlnaController implements DMC.DMC_CallbackListener {
    private static final String TAG = DlnaController.class.getSimpleName();
    private List<RenderList> renderers;
    private boolean playing = false;
    private String mediaUri;
    private DeviceAdapter adapter;
    private Dialog dialog;
    /**
     * Static and shared by every instance, so each create call overwrites it, and both the dialog
     * and the toasts use whatever was stored last.
     */
    private static Context appContext;

    public static DlnaController create(Context context) {
        DlnaController dlnaController = new DlnaController();
        appContext = context;
        return dlnaController;
    }


    /**
     * Turns milliseconds into HH:MM:SS for DMC_Seek. For example, 3,725,000 ms is 3725 s, giving
     * hour 1, minute 125 / 60 = 2 and second 125 % 60 = 5, so the result is "01:02:05".
     */
    private String formatTime(long mseconds) {
        int hour = (int) (mseconds / 1000 / 3600);
        int minute = (int) (mseconds / 1000 % 3600);
        minute = minute / 60;
        int second = (int) (mseconds / 1000 % 3600 % 60);
        return String.format(Locale.getDefault(), "%1$02d:%2$02d:%3$02d", hour, minute, second);
    }


    public static void init() {
        DMC.DMC_Init();
    }

    private void buildDialog(Context context) {
        // With a null context nothing is built and adapter stays null, so a later showRenderers
        // only logs.
        if (context != null) {
            dialog = new Dialog(context, R.style.TRANSDIALOG);
            Window win = dialog.getWindow();
            win.setBackgroundDrawableResource(R.color.transparent);
            // The adapter displays this same list, so showRenderers fills it in place and then
            // notifies the adapter.
            renderers = new ArrayList<>();
            adapter = new DeviceAdapter(context, renderers);

            View view = LayoutInflater.from(context).inflate(R.layout.dlna_dialog, null);
            ListView listView = (ListView) view.findViewById(R.id.listview1);
            listView.setAdapter(adapter);
            Button button_ok = (Button) view.findViewById(R.id.dlg_btn_ok);
            Button button_Cancel = (Button) view.findViewById(R.id.dlg_btn_cancel);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {

                    List list = new ArrayList();
                    list.add(parent);
                    list.add(view);
                    list.add(position);
                    list.add(id);
                    MobileDispatcher.monitorListener(list, "com/lanvezo/dlna/dmc/DlnaController$2", "onItemClick", "onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
                    try {
                        // A tap only records the selection in the adapter; nothing connects until
                        // OK is pressed.
                        RenderList renderList = (RenderList) (parent.getItemAtPosition(position));
                        adapter.setSelected(renderList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            button_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    List list = new ArrayList();
                    list.add(v);
                    MobileDispatcher.monitorListener(list, "com/lanvezo/dlna/dmc/DlnaController$3", "onClick", "onClick(Landroid/view/View;)V");
                    dialog.dismiss();
                    // With no selection, OK just closes the dialog.
                    if (adapter.getSelected() != null) {
                        if ("my_phone_for_dlna".equals(adapter.getSelected().getUUID())) {
                            //选择"我的手机"时停止投屏播放
                            stopIfPlaying();
                        } else {
                            try {
                                selectRenderer(adapter.getSelected());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            button_Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    List list = new ArrayList();
                    list.add(v);
                    MobileDispatcher.monitorListener(list, "com/lanvezo/dlna/dmc/DlnaController$4", "onClick", "onClick(Landroid/view/View;)V");
                    dialog.dismiss();
                }
            });

            dialog.setContentView(view);
        }
    }

    private void selectRenderer(final RenderList render) {
        connectAndPlay(render);
    }

    public static void release() {
        DMC.DMC_DeInit();
    }

    private void stopIfPlaying() {
        if (playing) {
            stopPlayback();
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is tied to the Looper of the thread
     * that constructs this controller, and commands posted to it run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 60001:
                    DMC.DMC_Pause();
                    break;
                case 60002:
                    DMC.DMC_Play();
                    break;
                case 60003:
                    stopPlayback();
                    break;
                case 60004:
                    // Seek expects msg.obj to hold a Long position in milliseconds, which
                    // formatTime converts into the time string passed to DMC_Seek.
                    long progress = (long) (msg.obj);
                    DMC.DMC_Seek(formatTime(progress));
                    break;
                case 60005:
                    // The volume comes from arg1 and is passed through unchanged.
                    DMC.DMC_SetVolume(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    public Handler getHandler() {
        return handler;
    }

    public void showRenderers(final String uri) {
        mediaUri = uri;
        RenderList[] renders = DMC.DMC_Refresh();
        // An empty refresh shows a toast and re-initialises DMC; the dialog is not shown in that
        // case.
        if (renders == null || renders.length < 1) {
            Toast.makeText(appContext, "未搜索到DLNA相关设备，请确认网络正确。", Toast.LENGTH_SHORT).show();
            DMC.DMC_Init();
        } else {
            if (adapter != null && renderers != null) {
                renderers.clear();
                //Add default item
                RenderList myPhone = new RenderList();
                myPhone.setName("我的手机");
                myPhone.setUUID("my_phone_for_dlna");
                renderers.add(myPhone);

                for (RenderList renderer : renders) {
                    renderers.add(renderer);
                }
                dialog.show();
                adapter.notifyDataSetChanged();
            } else {
                Log.d(TAG, "please init first.");
            }
        }
    }

    public void connectAndPlay(RenderList renderer) {

        if (renderer != null) {
            playing = true;
            String uuid = renderer.getUUID();
            // A renderer without a UUID cannot be made active, so the user is asked to search
            // again.
            if (uuid == null) {
                Toast.makeText(appContext, "该设备连接中断，请重新搜索。", Toast.LENGTH_SHORT).show();
            } else {
                DMC.setCallbackListener(this);
                // Nothing is opened until showRenderers has supplied a URI; otherwise the renderer
                // is made active first, and then the URL is opened and played.
                if (!TextUtils.isEmpty(mediaUri)) {
                    DMC.DMC_SetActive(uuid);
                    DMC.DMC_OpenUrl(mediaUri);
                    DMC.DMC_Play();
                }
            }
        }
    }

    @Override
    public void callback(int callbackType, int error, String currentPlayerName, int maxVolumeValue, int currentVolumeValue) {
        // 回调结果不做处理
    }

    public void showDialog() {
        // Resets the playing flag and rebuilds the dialog and its list, but does not show the
        // dialog; showRenderers does that.
        playing = false;
        buildDialog(appContext);
    }

    public void stopPlayback() {
        playing = false;
        // The listener is detached before DMC_Stop, so this controller stops receiving callbacks
        // for the stopped session.
        DMC.setCallbackListener(null);
        DMC.DMC_Stop();

    }

}
