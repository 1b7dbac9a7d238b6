/*
 * Defines a one-method Binder callback that delivers a received byte array, together with its
 * cross-process plumbing. Stub.asInterface returns the local Stub in the same process and a Proxy
 * otherwise. The Proxy writes the token and the array into a Parcel and sends it one-way. On the
 * receiving side, onTransact checks the token, rebuilds the array and calls onReceive.
 */
package com.pos.connection.bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This class provides listener callback for ECR.
 *
 */
public interface ECRListener extends IInterface {
    /**
     * Across processes the receiver gets a new array from createByteArray; a local Stub returned
     * by asInterface receives the caller's own array reference instead.
     */
    void onReceive(byte[] message) throws RemoteException;

    public static class Default implements ECRListener {
        public void onReceive(byte[] message) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements ECRListener {
        private static final String DESCRIPTOR = "com.pos.connection.bridge.ECRListener";
        static final int TRANSACTION_onReceive = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ECRListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A second asInterface call on the same remote binder builds another Proxy, so
                // proxies should not be compared by reference.
                return iin != null && iin instanceof ECRListener ? (ECRListener)iin : new ECRListener.Stub.Proxy(obj);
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
                case TRANSACTION_onReceive:
                    data.enforceInterface(descriptor);
                    // createByteArray yields null when the sender wrote a null array, so
                    // implementations of onReceive must cope with null.
                    byte[] message = data.createByteArray();
                    this.onReceive(message);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ECRListener {
            private IBinder mRemote;
            /**
             * Fallback shared by every ECRListener proxy in the process; it is used only when
             * transact returns false.
             */
            public static ECRListener sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onReceive(byte[] message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(message);
                    // One-way call, so the sender does not wait for onReceive to run and gets no
                    // exception back from it.
                    boolean _status = this.mRemote.transact(TRANSACTION_onReceive, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onReceive(message);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Only the first non-null impl is stored; any later call throws, and a null impl returns
         * false.
         */
        public static boolean setDefaultImpl(ECRListener impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static ECRListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
