/*
 * Defines the one-method binder interface through which the engine returns JSON responses, with a
 * Stub that receives them and a Proxy that sends them. asInterface gives in-process callers the
 * Stub itself and wraps any other binder in a Proxy. Proxy.onCallback writes the token and the
 * string and transacts one-way, so the sender never waits and gets no reply. If the transaction is
 * not handled, the call goes to the default implementation registered once through setDefaultImpl.
 */
package com.pos.connection.bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Carries the service's JSON replies back to the library; delivered one-way.
 */
public interface EcrSyncCallback extends IInterface {
    void onCallback(String resp) throws RemoteException;

    public static abstract class Stub extends Binder implements EcrSyncCallback {
        private static final String DESCRIPTOR = "com.pos.connection.bridge.EcrSyncCallback";
        static final int TRANSACTION_onCallback = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static EcrSyncCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // For a local binder the Stub is returned as it is, so onCallback then runs
                // synchronously on the calling thread without a Parcel.
                return iin != null && iin instanceof EcrSyncCallback ? (EcrSyncCallback)iin : new EcrSyncCallback.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_onCallback:
                    data.enforceInterface(descriptor);
                    // Nothing is written to reply, since the call arrives one-way.
                    this.onCallback(data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements EcrSyncCallback {
            private IBinder mRemote;
            public static EcrSyncCallback sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onCallback(String resp) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(resp);
                    // FLAG_ONEWAY with a null reply: this returns without waiting for onCallback
                    // to run on the receiving side.
                    boolean _status = this.mRemote.transact(TRANSACTION_onCallback, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCallback(resp);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Same once-only rule as EcrEngine: once a default is set, a further call throws
         * IllegalStateException, while a null argument on the first call returns false.
         */
        public static boolean setDefaultImpl(EcrSyncCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static EcrSyncCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
