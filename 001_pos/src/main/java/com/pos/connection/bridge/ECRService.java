/*
 * Defines the Binder interface through which a client controls an ECR link. The client hands over
 * a binder, connects with a Bundle and an ECRConnection, registers ECRListener objects for
 * incoming bytes, sends bytes with an ECRRequestCallback, and can disconnect or stop.
 * Stub.asInterface gives the client a Proxy, or the local Stub when both sides share a process.
 * The Proxy packs each call into a Parcel, and the service-side Stub.onTransact unpacks it and
 * calls the implementation. setBinder is the only synchronous call returning a value; every other
 * call is one-way, and results come back through the passed callback objects.
 */
package com.pos.connection.bridge;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This class provides interface to connect and control for ECR connection.
 */
@Deprecated
public interface ECRService extends IInterface {
    /**
     * The only blocking call: the caller waits until the service returns the int, and a remote
     * exception is rethrown locally by readException.
     */
    int setBinder(IBinder binder) throws RemoteException;
    /**
     * connectData may be null, which is sent as a 0 flag; connection is sent as its binder so the
     * service can call back into the caller.
     */
    void connect(Bundle connectData, ECRConnection connection) throws RemoteException;
    void disconnect() throws RemoteException;
    void register(ECRListener listener) throws RemoteException;
    void unregister(ECRListener listener) throws RemoteException;
    /**
     * One-way, so completion is reported only through listener; the call itself returns before the
     * data has been handled.
     */
    void send(byte[] data, ECRRequestCallback listener) throws RemoteException;
    void extensionMethod(Bundle param) throws RemoteException;
    void stop() throws RemoteException;

    /**
     * No-op service whose setBinder always returns 0; it suits a fallback passed to
     * setDefaultImpl.
     */
    public static class Default implements ECRService {
        public int setBinder(IBinder binder) throws RemoteException {
            return 0;
        }

        public void connect(Bundle connectData, ECRConnection connection) throws RemoteException {
        }

        public void disconnect() throws RemoteException {
        }

        public void register(ECRListener listener) throws RemoteException {
        }

        public void unregister(ECRListener listener) throws RemoteException {
        }

        public void send(byte[] data, ECRRequestCallback listener) throws RemoteException {
        }

        public void extensionMethod(Bundle param) throws RemoteException {
        }

        public void stop() throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements ECRService {
        /**
         * Every Parcel starts with this token, and enforceInterface rejects one written for a
         * different interface.
         */
        private static final String DESCRIPTOR = "com.pos.connection.bridge.ECRService";
        /**
         * Transaction codes 1 to 8 must stay identical between Proxy and onTransact, since
         * dispatch relies only on the number.
         */
        static final int TRANSACTION_setBinder = 1;
        static final int TRANSACTION_connect = 2;
        static final int TRANSACTION_disconnect = 3;
        static final int TRANSACTION_register = 4;
        static final int TRANSACTION_unregister = 5;
        static final int TRANSACTION_send = 6;
        static final int TRANSACTION_extensionMethod = 7;
        static final int TRANSACTION_stop = 8;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ECRService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // In the same process the Stub itself is returned, so calls are plain Java calls
                // with no Parcel and run on the caller's thread.
                return iin != null && iin instanceof ECRService ? (ECRService)iin : new Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each branch reads fields in the order the matching Proxy method wrote them; only
         * setBinder writes into reply, the others are one-way and leave it untouched.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_setBinder:
                    data.enforceInterface(descriptor);
                    IBinder binder = data.readStrongBinder();
                    int flag = this.setBinder(binder);
                    // writeNoException must come before the int, because Proxy.setBinder calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(flag);
                    return true;
                case TRANSACTION_connect:
                    data.enforceInterface(descriptor);
                    Bundle connectData;
                    // A leading int marks whether a Bundle follows: 1 means one is present, 0
                    // means the Proxy was given null.
                    if (0 != data.readInt()) {
                        connectData = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        connectData = null;
                    }

                    // The binder is turned back into an ECRConnection, either a Proxy to the
                    // caller's process or the caller's own Stub when local; a null binder gives
                    // null.
                    ECRConnection connection = ECRConnection.Stub.asInterface(data.readStrongBinder());
                    this.connect(connectData, connection);
                    return true;
                case TRANSACTION_disconnect:
                    data.enforceInterface(descriptor);
                    this.disconnect();
                    return true;
                case TRANSACTION_register:
                    data.enforceInterface(descriptor);
                    ECRListener listener1 = ECRListener.Stub.asInterface(data.readStrongBinder());
                    this.register(listener1);
                    return true;
                case TRANSACTION_unregister:
                    data.enforceInterface(descriptor);
                    // Across processes asInterface builds a new Proxy here, so the listener does
                    // not equal by reference the object passed to register; asBinder() is the
                    // comparable identity.
                    ECRListener listener2 = ECRListener.Stub.asInterface(data.readStrongBinder());
                    this.unregister(listener2);
                    return true;
                case TRANSACTION_send:
                    data.enforceInterface(descriptor);
                    // The byte array comes before the callback binder, matching Proxy.send; a null
                    // array arrives as null.
                    byte[] message = data.createByteArray();
                    ECRRequestCallback callback = ECRRequestCallback.Stub.asInterface(data.readStrongBinder());
                    this.send(message, callback);
                    return true;
                case TRANSACTION_extensionMethod:
                    data.enforceInterface(descriptor);
                    Bundle param;
                    if (0 != data.readInt()) {
                        param = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        param = null;
                    }

                    this.extensionMethod(param);
                    return true;
                case TRANSACTION_stop:
                    data.enforceInterface(descriptor);
                    this.stop();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ECRService {
            private IBinder mRemote;
            /**
             * Fallback shared by every ECRService proxy in the process, used only when transact
             * returns false.
             */
            public static ECRService sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public int setBinder(IBinder binder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                // A reply Parcel is needed only here, since setBinder is the one call that returns
                // a value.
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(binder);
                    // Flags 0 makes the call synchronous: this thread blocks until the service has
                    // run setBinder and filled _reply.
                    boolean _status = this.mRemote.transact(TRANSACTION_setBinder, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().setBinder(binder);
                        return _result;
                    }

                    // Rethrows any exception the service recorded, so the int below is read only
                    // after a normal return.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Both Parcels are recycled on every path, including the early return through
                    // the default implementation.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public void connect(Bundle connectData, ECRConnection connection) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence flag so the Stub can tell a null Bundle from an empty
                    // one; writeToParcel follows only when the flag is 1.
                    if (connectData != null) {
                        _data.writeInt(1);
                        connectData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // A null connection is written as a null binder, and the service-side
                    // asInterface then yields null.
                    _data.writeStrongBinder(connection != null ? connection.asBinder() : null);
                    boolean _status = this.mRemote.transact(TRANSACTION_connect, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().connect(connectData, connection);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            public void disconnect() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_disconnect, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().disconnect();
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            public void register(ECRListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    boolean _status = this.mRemote.transact(TRANSACTION_register, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().register(listener);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            public void unregister(ECRListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    boolean _status = this.mRemote.transact(TRANSACTION_unregister, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().unregister(listener);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            public void send(byte[] message, ECRRequestCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(message);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Returns as soon as the data is queued; the outcome arrives later through
                    // callback's onSuccess or onFailure.
                    boolean _status = this.mRemote.transact(TRANSACTION_send, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().send(message, callback);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            public void extensionMethod(Bundle param) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same presence-flag encoding as connect, so the Stub's reads stay in step.
                    if (param != null) {
                        _data.writeInt(1);
                        param.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    boolean _status = this.mRemote.transact(TRANSACTION_extensionMethod, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().extensionMethod(param);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_stop, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().stop();
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }
        }

        /**
         * Stores impl only if none is stored yet; a second call throws IllegalStateException even
         * when impl is null, and a null first call returns false.
         */
        public static boolean setDefaultImpl(ECRService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static ECRService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
