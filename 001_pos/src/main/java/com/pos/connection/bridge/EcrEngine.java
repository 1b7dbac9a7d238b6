/*
 * Defines the binder interface to the ECR bridge engine and its Stub and Proxy pair. asInterface
 * hands out the Stub itself when the binder lives in this process, and otherwise wraps the binder
 * in a Proxy. A Proxy writes the interface token and then the arguments into a Parcel and
 * transacts with a numeric code. Stub.onTransact checks the token, reads the arguments in the same
 * order and calls the implementation. setBinder and syncCommand wait for a reply parcel, while
 * asyncCommand goes one-way. When transact returns false, the Proxy hands the call to the
 * process-wide default registered once through setDefaultImpl.
 */
package com.pos.connection.bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The ECR bridge service's engine: takes the client's binder and the JSON commands that
 * PackageCmd builds.
 */
public interface EcrEngine extends IInterface {
    /**
     * Two-way: waits for the reply and returns the int the service writes; negative means refused.
     */
    int setBinder(IBinder binder) throws RemoteException;
    /**
     * Two-way: the caller waits until the service has taken the command; the replies come back
     * through the callback.
     */
    void syncCommand(String command, EcrSyncCallback callback) throws RemoteException;
    /**
     * One-way: the Proxy sends it with FLAG_ONEWAY and no reply parcel, so nothing the service
     * does with the command, including an exception, comes back to the caller.
     */
    void asyncCommand(String command) throws RemoteException;

    public static abstract class Stub extends Binder implements EcrEngine {
        /**
         * Written first into every request and checked by enforceInterface, so the Proxy and the
         * Stub must use the same string or each call is rejected.
         */
        private static final String DESCRIPTOR = "com.pos.connection.bridge.EcrEngine";
        static final int TRANSACTION_setBinder = 1;
        static final int TRANSACTION_syncCommand = 2;
        static final int TRANSACTION_asyncCommand = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static EcrEngine asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // A binder owned by this process answers queryLocalInterface with the Stub, which
                // is then called directly without any Parcel; any other binder gets a new Proxy on
                // each call.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin != null && iin instanceof EcrEngine ? (EcrEngine)iin : new EcrEngine.Stub.Proxy(obj);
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
                case TRANSACTION_setBinder:
                    // Consumes the token the Proxy wrote first and throws if it differs, so the
                    // reads below start at the first argument.
                    data.enforceInterface(descriptor);
                    IBinder binder = data.readStrongBinder();
                    int flag = this.setBinder(binder);
                    // writeNoException has to come before the int, because the Proxy calls
                    // readException before readInt; the reverse order would misread the reply.
                    reply.writeNoException();
                    reply.writeInt(flag);
                    return true;
                case TRANSACTION_syncCommand:
                    data.enforceInterface(descriptor);
                    String command = data.readString();
                    // The callback arrives as a raw binder; asInterface turns it back into an
                    // EcrSyncCallback, or into null when the caller passed none.
                    EcrSyncCallback callback = EcrSyncCallback.Stub.asInterface(data.readStrongBinder());
                    this.syncCommand(command, callback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_asyncCommand:
                    data.enforceInterface(descriptor);
                    this.asyncCommand(data.readString());
                    return true;
                default:
                    // Codes not listed here go to Binder's own handling, which answers false for
                    // codes it does not know; that false is what sends a Proxy to the default
                    // implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements EcrEngine {
            private IBinder mRemote;
            public static EcrEngine sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public int setBinder(IBinder binder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(binder);
                    // transact gives false when the remote side did not handle the code; the call
                    // is then repeated on the default implementation, if one is set, and its
                    // result returned.
                    boolean _status = this.mRemote.transact(TRANSACTION_setBinder, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setBinder(binder);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void syncCommand(String command, EcrSyncCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(command);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    boolean _status = this.mRemote.transact(TRANSACTION_syncCommand, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().syncCommand(command, callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void asyncCommand(String command) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(command);
                    // FLAG_ONEWAY returns once the parcel is handed over, so the command may not
                    // have run yet when this method returns.
                    boolean _status = this.mRemote.transact(TRANSACTION_asyncCommand, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().asyncCommand(command);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * A default can be set only once per process: once one is set, any further call throws,
         * even with null. A null argument on the first call returns false and leaves the default
         * unset.
         */
        public static boolean setDefaultImpl(EcrEngine impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static EcrEngine getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
