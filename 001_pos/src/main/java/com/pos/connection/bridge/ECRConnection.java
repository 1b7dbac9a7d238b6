/*
 * Defines a three-event Binder callback (connected, disconnected with an int reason and a text,
 * and waiting for a connection) and the code that carries it between processes. A receiver
 * subclasses Stub, whose onTransact unpacks each incoming Parcel and calls the matching method. A
 * sender gets an ECRConnection from Stub.asInterface. In the same process that is the Stub itself;
 * otherwise it is a Proxy that writes the arguments into a Parcel and sends them one-way, falling
 * back to one process-wide default set through setDefaultImpl.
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
public interface ECRConnection extends IInterface {
    void onConnected() throws RemoteException;
    /**
     * The arguments travel as an int and then a string, and message may arrive as null because
     * Parcel strings allow null.
     */
    void onDisconnected(int reason, String message) throws RemoteException;
    void onWaitingConnect() throws RemoteException;

    /**
     * No-op implementation usable as the fallback for setDefaultImpl; asBinder returns null, so it
     * has no binder of its own to hand to another process.
     */
    public static class Default implements ECRConnection {
        public void onConnected() throws RemoteException {
        }

        public void onDisconnected(int reason, String message) throws RemoteException {
        }

        public void onWaitingConnect() throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements ECRConnection {
        /**
         * Interface token written first into every outgoing Parcel and checked by enforceInterface
         * on receipt, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.pos.connection.bridge.ECRConnection";
        /**
         * Transaction codes shared by Proxy and onTransact; renumbering only one side would
         * dispatch calls to the wrong method.
         */
        static final int TRANSACTION_onConnected = 1;
        static final int TRANSACTION_onDisconnected = 2;
        static final int TRANSACTION_onWaitingConnect = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder is a local Stub
         * registered under DESCRIPTOR, and otherwise a new Proxy that marshals each call.
         */
        public static ECRConnection asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin != null && iin instanceof ECRConnection ? (ECRConnection)iin : new ECRConnection.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each branch checks the token, reads arguments in exactly the order Proxy wrote them, and
         * returns true to mark the code as handled; nothing goes into reply because every call
         * here is one-way.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_onConnected:
                    data.enforceInterface(descriptor);
                    this.onConnected();
                    return true;
                case TRANSACTION_onDisconnected:
                    data.enforceInterface(descriptor);
                    // reason is read before message to match Proxy.onDisconnected; swapping the
                    // reads would misparse the Parcel.
                    int reason = data.readInt();
                    String message = data.readString();
                    this.onDisconnected(reason, message);
                    return true;
                case TRANSACTION_onWaitingConnect:
                    data.enforceInterface(descriptor);
                    this.onWaitingConnect();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ECRConnection {
            private IBinder mRemote;
            /**
             * Process-wide fallback shared by every Proxy of this interface, stored once through
             * Stub.setDefaultImpl.
             */
            public static ECRConnection sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY sends without waiting and with no reply Parcel; the default
                    // implementation is used only when transact returns false.
                    boolean _status = this.mRemote.transact(TRANSACTION_onConnected, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onConnected();
                        return;
                    }
                } finally {
                    // The Parcel goes back to the pool on every path, including the early return
                    // and a thrown RemoteException.
                    _data.recycle();
                }
            }

            public void onDisconnected(int reason, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(reason);
                    _data.writeString(message);
                    boolean _status = this.mRemote.transact(TRANSACTION_onDisconnected, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onDisconnected(reason, message);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            public void onWaitingConnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_onWaitingConnect, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onWaitingConnect();
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Throws IllegalStateException once a default is stored, whatever impl is; a null impl
         * stores nothing and returns false.
         */
        public static boolean setDefaultImpl(ECRConnection impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static ECRConnection getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
