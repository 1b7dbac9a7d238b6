/*
 * Defines a Binder callback that reports the outcome of one request as either success or failure
 * with an int code and a text, plus the code that moves it across processes. A caller passes a
 * Stub subclass as the callback. The receiving side gets it back through asInterface, either as
 * that same local object or as a Proxy. Each Proxy call writes the token and arguments and sends
 * them one-way, and the Stub's onTransact reads them back in the same order.
 */
package com.pos.connection.bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ECRRequestCallback extends IInterface {
    void onSuccess() throws RemoteException;
    /**
     * The code travels before the message, and the message may be null.
     */
    void onFailure(int code, String message) throws RemoteException;

    /**
     * Does nothing for either outcome and returns a null binder; it suits a fallback for
     * setDefaultImpl.
     */
    public static class Default implements ECRRequestCallback {
        public void onSuccess() throws RemoteException {
        }

        public void onFailure(int code, String message) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements ECRRequestCallback {
        private static final String DESCRIPTOR = "com.pos.connection.bridge.ECRRequestCallback";
        /**
         * Codes 1 and 2 must match between Proxy and onTransact, or a success would be delivered
         * as a failure or the reverse.
         */
        static final int TRANSACTION_onSuccess = 1;
        static final int TRANSACTION_onFailure = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ECRRequestCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A null binder gives null, so a callback that was sent as null arrives as null
                // and callers must check it before use.
                return iin != null && iin instanceof ECRRequestCallback ? (ECRRequestCallback)iin : new ECRRequestCallback.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Unknown codes go to Binder's own handling, and INTERFACE_TRANSACTION answers with the
         * descriptor so a peer can check which interface it reached.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_onSuccess:
                    data.enforceInterface(descriptor);
                    this.onSuccess();
                    return true;
                case TRANSACTION_onFailure:
                    data.enforceInterface(descriptor);
                    // Reads the int and then the string, the same order Proxy.onFailure writes
                    // them.
                    int errorCode = data.readInt();
                    String errorMessage = data.readString();
                    this.onFailure(errorCode, errorMessage);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ECRRequestCallback {
            private IBinder mRemote;
            /**
             * One fallback per process for all ECRRequestCallback proxies, set through
             * Stub.setDefaultImpl.
             */
            public static ECRRequestCallback sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onSuccess() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One-way with a null reply, so the caller continues at once and learns
                    // nothing of how onSuccess ran.
                    boolean _status = this.mRemote.transact(TRANSACTION_onSuccess, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSuccess();
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            public void onFailure(int code, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    _data.writeString(message);
                    // If transact returns false, the same code and message are forwarded to the
                    // default, when one is set.
                    boolean _status = this.mRemote.transact(TRANSACTION_onFailure, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFailure(code, message);
                        return;
                    }
                } finally {
                    // Recycled in finally so the Parcel returns to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }
        }

        /**
         * Throws IllegalStateException whenever a default is already stored; for example, set(a)
         * followed by set(b) throws, and set(null) returns false.
         */
        public static boolean setDefaultImpl(ECRRequestCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static ECRRequestCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
