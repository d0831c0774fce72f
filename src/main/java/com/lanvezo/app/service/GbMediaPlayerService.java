/*
 * Plays a media URL in a bound service and reports progress to a client through
 * ActivityPlayerCallback. Clients bind with bindToService, register a callback, then call play or
 * stop on the returned binder. Both play and stop run on AsyncTask workers, while prepared and
 * error events arrive through MediaPlayer listeners. The mediaPlayer field is shared between those
 * workers and the prepared listener, so releasing and starting both happen under the service's
 * monitor. A CallStateListener is registered on creation, and its idle broadcast is held back
 * until the first play request.
 */
package com.lanvezo.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class GbMediaPlayerService extends Service {
    private final String logTag = "GbMediaPlayerService";
    private MediaPlayer mediaPlayer = null;
    private ActivityPlayerCallback activityCallback = null;
    private PlayerBinder binder = null;
    private CallStateListener phoneStateListener = null;
    /**
     * Stays true until the first preparePlayer call, and is set back to true on each onCreate.
     */
    private boolean firstRun = true;

    public static boolean bindToService(Context context, ServiceConnection conn) {
        Intent intent = new Intent();
        intent.setClass(context, GbMediaPlayerService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The method returns false when
        // the system cannot bind.
        return context.getApplicationContext().bindService(intent, conn, Service.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(logTag, "onBind...");
        // One binder is created lazily and handed to every client until onDestroy clears it.
        if (binder == null) {
            binder = new PlayerBinder();
        }
        return binder;
    }

    @Override
    public void onCreate() {
        Log.e(logTag, "onCreate...");
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        firstRun = true;
        TelephonyManager telephonyService = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new CallStateListener(this);
        // No idle broadcast until the first playback has been requested
        phoneStateListener.setSkipIdleBroadcast(firstRun);
        // Call-state callbacks start here, and onDestroy unregisters the same listener with
        // LISTEN_NONE.
        telephonyService.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Nulling the field makes the next preparePlayer build a new instance, since a released player
     * cannot be reused. Synchronized with the start in onPrepared, which runs on the main thread.
     */
    private synchronized void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    /**
     * Runs on the play worker. It reuses the current player, or creates a new one after a stop.
     * The first call also enables the idle broadcast. Both listeners are set before prepareAsync,
     * so they are in place when preparation finishes.
     */
    private void preparePlayer(String url) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        if (firstRun) {
            phoneStateListener.setSkipIdleBroadcast(false);
            firstRun = false;
        }

        try {
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (activityCallback != null) {
                        try {
                            // The client hears about preparation before playback starts, and a
                            // remote failure here is caught so it does not prevent the start
                            // below.
                            activityCallback.onPrepared();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    synchronized (GbMediaPlayerService.this) {
                        // A stop may have released this player on its worker in the meantime.
                        if (mediaPlayer == GbMediaPlayerService.this.mediaPlayer) {
                            mediaPlayer.start();
                        }
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    if (activityCallback != null) {
                        try {
                            activityCallback.onError();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // Returning false makes MediaPlayer go on to its completion listener. None is
                    // set in this service.
                    return false;
                }
            });
            // Exceptions from setDataSource or prepareAsync reach the client as onError.
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            if (activityCallback != null) {
                try {
                    activityCallback.onError();
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener,
                PhoneStateListener.LISTEN_NONE);
        // The listener is unregistered and the player released after super. Clearing the callback
        // and binder keeps later listener events from reaching the old client.
        releasePlayer();
        activityCallback = null;
        binder = null;
    }

    class PlayerBinder extends ServicePlayerInterface.ServicePlayerStub {
        @Override
        public void play(final String url) throws RemoteException {
            // play returns to the caller at once. Preparation happens off the binder thread, and
            // its outcome reaches the client only through the callback.
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(String... params) {
                    preparePlayer(url);
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean res) {
                    if (res) {
                    }
                }
            }.execute();
        }

        @Override
        public void setActivityCallback(ActivityPlayerCallback callback) throws RemoteException {
            // Replaces any earlier callback. A null value turns off every client notification.
            activityCallback = callback;
        }

        @Override
        public void stop() throws RemoteException {
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(String... params) {
                    releasePlayer();
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean res) {
                    // Runs after the release has finished. With no registered callback, the stop
                    // completes silently.
                    if (activityCallback == null) {
                        return;
                    }
                    try {
                        if (res) {
                            activityCallback.onStopped();
                        } else {
                            activityCallback.onStopFailed();
                        }
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                }
            }.execute();
        }
    }
}
