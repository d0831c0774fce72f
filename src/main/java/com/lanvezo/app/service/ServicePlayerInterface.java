/*
 * Defines the hand-written Binder interface a client uses to control the player service: register
 * a callback, play a URL and stop. On the service side, the stub unpacks each transaction and
 * calls the implementing method. On the client side, the proxy packs each call into a parcel with
 * the descriptor token and sends it under a fixed code. Codes and argument order in the proxy must
 * match what onTransact reads, or calls reach the wrong method or fail the token check.
 */
package com.lanvezo.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ServicePlayerInterface extends IInterface {
    void play(String url) throws RemoteException;

    void setActivityCallback(ActivityPlayerCallback callback) throws RemoteException;

    void stop() throws RemoteException;

    abstract class ServicePlayerStub extends Binder
            implements ServicePlayerInterface {
        public ServicePlayerStub() {
            // Registering under the descriptor lets asInterface return this object directly to
            // callers in the same process.
            this.attachInterface(this, "com.lanvezo.app.service.IGbMediaPlayerForService");
        }

        /**
         * Yields null for a null binder, and the local stub when the service runs in the caller's
         * process. Otherwise it yields a proxy.
         */
        public static ServicePlayerInterface asInterface(IBinder obj) {
            ServicePlayerInterface rt = null;
            if (obj == null) {
                rt = null;
            } else {
                IInterface local = obj.queryLocalInterface("com.lanvezo.app.service.IGbMediaPlayerForService");
                if (local != null && local instanceof ServicePlayerInterface) {
                    rt = (ServicePlayerInterface) local;
                } else {
                    rt = new ServicePlayerProxy(obj);
                }
            }
            return rt;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean rt = true;
            switch (code) {
                case 1:
                    data.enforceInterface("com.lanvezo.app.service.IGbMediaPlayerForService");
                    // Code 1 reads the callback's binder and wraps it with
                    // ActivityPlayerCallback's asInterface. A null binder therefore becomes a null
                    // callback, and a remote one becomes a proxy.
                    this.setActivityCallback(ActivityPlayerCallback.ActivityPlayerCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case 2:
                    data.enforceInterface("com.lanvezo.app.service.IGbMediaPlayerForService");
                    // Code 2 reads the URL string that the proxy's play writes in the same
                    // position, right after the token.
                    this.play(data.readString());
                    reply.writeNoException();
                    break;
                case 3:
                    data.enforceInterface("com.lanvezo.app.service.IGbMediaPlayerForService");
                    this.stop();
                    reply.writeNoException();
                    break;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.lanvezo.app.service.IGbMediaPlayerForService");
                    break;
                default:
                    rt = super.onTransact(code, data, reply, flags);
            }

            return rt;
        }

        /**
         * Each method obtains two parcels, writes the token and any argument, and transacts
         * synchronously. It rethrows a remote exception through readException and recycles both
         * parcels in finally.
         */
        private static class ServicePlayerProxy implements ServicePlayerInterface {
            private IBinder remote;

            ServicePlayerProxy(IBinder r) {
                this.remote = r;
            }

            public void play(String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanvezo.app.service.IGbMediaPlayerForService");
                    data.writeString(url);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void setActivityCallback(ActivityPlayerCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanvezo.app.service.IGbMediaPlayerForService");
                    // Sends the callback's own binder so the service can call back into it. A null
                    // callback is written as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanvezo.app.service.IGbMediaPlayerForService");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Returns the wrapped binder, so passing this proxy on in a parcel sends the original
             * remote object.
             */
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
