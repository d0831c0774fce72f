/*
 * Turns telephony call-state changes into broadcasts with action GbPlayerBroadcastAction and an
 * integer extra GBFLAG. The extra is 1 when the phone returns to idle and 0 when a call rings or
 * is off hook. setSkipIdleBroadcast can suppress the idle broadcast, while the ringing and
 * off-hook broadcast is sent on every such change.
 */
package com.lanvezo.app.service;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallStateListener extends PhoneStateListener {
    private Context context = null;
    private Intent broadcastIntent = null;
    /**
     * While true, idle transitions produce no broadcast. The listener never changes this flag
     * itself; only setSkipIdleBroadcast does.
     */
    private boolean skipIdleBroadcast = false;

    public CallStateListener(Context context) {
        this.context = context;
    }

    public void setSkipIdleBroadcast(boolean skip) {
        skipIdleBroadcast = skip;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE: {
                Log.e("MobilePhoneStateListener", "CALL_STATE_IDLE");
                if (!skipIdleBroadcast) {
                    // A fresh intent is built for each broadcast and kept in the field only until
                    // the next state change.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("GbPlayerBroadcastAction");
                    broadcastIntent.putExtra("GBFLAG", 1);
                    context.sendBroadcast(broadcastIntent);
                }
                break;
            }
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING: {
                Log.e("MobilePhoneStateListener", "NOT_CALL_STATE_IDLE");
                broadcastIntent = new Intent();
                broadcastIntent.setAction("GbPlayerBroadcastAction");
                broadcastIntent.putExtra("GBFLAG", 0);
                context.sendBroadcast(broadcastIntent);
                break;
            }
        }
    }

}
