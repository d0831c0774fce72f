/*
 * Defines a hand-written Binder interface through which the player service reports playback events
 * to a client: prepared, error, stopped and stop failed. The stub receives transactions and
 * dispatches each one by its code to the implementing object. The proxy wraps a remote IBinder and
 * turns each method call into a transaction with the matching code. Both sides tag every parcel
 * with the same descriptor string, which the stub checks before dispatching, so that string and
 * the code numbers must stay identical on both ends.
 */
package com.lanvezo.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ActivityPlayerCallback extends IInterface {
    void onStopFailed() throws RemoteException;

    void onStopped() throws RemoteException;

    void onPrepared() throws RemoteException;

    void onError() throws RemoteException;

    /**
     * This is the receiving side. Subclasses implement the four callbacks, and the stub registers
     * itself under the descriptor so that local lookups find it.
     */
    abstract class ActivityPlayerCallbackStub extends Binder
            implements ActivityPlayerCallback {
        public ActivityPlayerCallbackStub() {
            // attachInterface makes queryLocalInterface on this binder return this object, which
            // lets asInterface skip the proxy when caller and callee share a process.
            this.attachInterface(this, "com.lanvezo.app.service.IGbMediaPlayerForActivity");
        }

        /**
         * Returns null for a null binder. Returns the object itself when the binder lives in this
         * process and implements the interface. Otherwise it returns a proxy that forwards each
         * call across processes.
         */
        public static ActivityPlayerCallback asInterface(IBinder obj) {
            ActivityPlayerCallback rt = null;
            if (obj == null) {
                rt = null;
            } else {
                IInterface local = obj.queryLocalInterface("com.lanvezo.app.service.IGbMediaPlayerForActivity");
                if (local != null && local instanceof ActivityPlayerCallback) {
                    rt = (ActivityPlayerCallback) local;
                } else {
                    rt = new ActivityPlayerCallbackProxy(obj);
                }
            }
            return rt;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Code 1 maps to onPrepared, 2 to onError, 3 to onStopped and 4 to onStopFailed, matching
         * the numbers the proxy sends. enforceInterface rejects a parcel whose token differs from
         * the descriptor before the callback runs. Unknown codes fall through to Binder's default
         * handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean rt = true;
            switch (code) {
                case 1:
                    data.enforceInterface("com.lanvezo.app.service.IGbMediaPlayerForActivity");
                    this.onPrepared();
                    reply.writeNoException();
                    break;
                case 2:
                    data.enforceInterface("com.lanvezo.app.service.IGbMediaPlayerForActivity");
                    this.onError();
                    reply.writeNoException();
                    break;
                case 3:
                    data.enforceInterface("com.lanvezo.app.service.IGbMediaPlayerForActivity");
                    this.onStopped();
                    reply.writeNoException();
                    break;
                case 4:
                    data.enforceInterface("com.lanvezo.app.service.IGbMediaPlayerForActivity");
                    this.onStopFailed();
                    reply.writeNoException();
                    break;
                // Answers the framework's descriptor query without reading any token from the
                // incoming parcel.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.lanvezo.app.service.IGbMediaPlayerForActivity");
                    break;
                default:
                    rt = super.onTransact(code, data, reply, flags);
            }

            return rt;
        }

        /**
         * This is the sending side. It holds the remote binder and owns each pair of parcels only
         * for the length of one call.
         */
        private static class ActivityPlayerCallbackProxy implements ActivityPlayerCallback {
            private IBinder remote;

            ActivityPlayerCallbackProxy(IBinder r) {
                this.remote = r;
            }

            public void onStopFailed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanvezo.app.service.IGbMediaPlayerForActivity");
                    // Flag 0 makes the call synchronous, so readException can rethrow any
                    // exception the remote side wrote into the reply.
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onStopped() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanvezo.app.service.IGbMediaPlayerForActivity");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onPrepared() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanvezo.app.service.IGbMediaPlayerForActivity");
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onError() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanvezo.app.service.IGbMediaPlayerForActivity");
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
