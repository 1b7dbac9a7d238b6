/*
 * Checks in one test that the Proxy of each of the six bridge interfaces carries its calls,
 * arguments and return values through real Parcels to its Stub. It also checks that each Proxy
 * falls back to its default implementation. Each Stub appends a string to the shared calls list,
 * naming the method and its arguments or whether a received binder is the expected object. The
 * list is then compared whole, so both content and order matter. The identity checks rely on
 * asInterface turning an in-process binder read from a Parcel back into the same Stub object.
 */
package com.pos.connection.bridge;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each Proxy marshals its calls into a Parcel that its Stub reads back, as across processes.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderInterfacesTest {

    /**
     * Filled by every Stub below in the order the calls reach it, and cleared between the two
     * parts of the test.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * A Binder that forwards transactions to the stub without attaching it, so asInterface gives
     * the Proxy.
     */
    private static IBinder remote(Binder stub) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Hands over the very same Parcels, so the Stub reads exactly what the Proxy
                // wrote, token first; its boolean becomes the Proxy's transact result.
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    private final ECRConnection.Stub connection = new ECRConnection.Stub() {
        public void onConnected() {
            calls.add("onConnected");
        }

        public void onDisconnected(int reason, String message) {
            calls.add("onDisconnected " + reason + " " + message);
        }

        public void onWaitingConnect() {
            calls.add("onWaitingConnect");
        }
    };

    private final ECRListener.Stub listener = new ECRListener.Stub() {
        public void onReceive(byte[] message) {
            calls.add("onReceive " + Arrays.toString(message));
        }
    };

    private final ECRRequestCallback.Stub request = new ECRRequestCallback.Stub() {
        public void onSuccess() {
            calls.add("onSuccess");
        }

        public void onFailure(int code, String message) {
            calls.add("onFailure " + code + " " + message);
        }
    };

    private final ECRService.Stub service = new ECRService.Stub() {
        public int setBinder(IBinder binder) {
            // True only if the connection binder sent by the Proxy came back as the same object;
            // returning 7 checks that the int travels back through the reply.
            calls.add("setBinder " + (binder == connection));
            return 7;
        }

        public void connect(Bundle connectData, ECRConnection connection) {
            calls.add("connect " + (connectData == null ? null : connectData.getString("mode"))
                    + " " + (connection == BinderInterfacesTest.this.connection));
        }

        public void disconnect() {
            calls.add("disconnect");
        }

        public void register(ECRListener listener) {
            calls.add("register " + (listener == BinderInterfacesTest.this.listener));
        }

        public void unregister(ECRListener listener) {
            // unregister is called with null, so true here shows that a null listener is read back
            // as null.
            calls.add("unregister " + (listener == null));
        }

        public void send(byte[] data, ECRRequestCallback callback) {
            calls.add("send " + Arrays.toString(data) + " " + (callback == request));
        }

        public void extensionMethod(Bundle param) {
            calls.add("extensionMethod " + param.getInt("n"));
        }

        public void stop() {
            calls.add("stop");
        }
    };

    private final EcrSyncCallback.Stub syncCallback = new EcrSyncCallback.Stub() {
        public void onCallback(String resp) {
            calls.add("onCallback " + resp);
        }
    };

    private final EcrEngine.Stub engine = new EcrEngine.Stub() {
        public int setBinder(IBinder binder) {
            calls.add("engine setBinder " + (binder == listener));
            // Returns -2 so the test can see that a negative reply comes back unchanged.
            return -2;
        }

        public void syncCommand(String command, EcrSyncCallback callback) {
            calls.add("syncCommand " + command + " " + (callback == syncCallback));
        }

        public void asyncCommand(String command) {
            calls.add("asyncCommand " + command);
        }
    };

    @Test
    public void proxiesCarryEachCallToTheirStubAndFallBackToTheDefault() throws Exception {
        ECRConnection connectionProxy = ECRConnection.Stub.asInterface(remote(connection));
        connectionProxy.onConnected();
        connectionProxy.onDisconnected(-1003, "down");
        connectionProxy.onWaitingConnect();
        // The bytes 0 and -1 check that signed values keep their sign through the Parcel.
        ECRListener.Stub.asInterface(remote(listener)).onReceive(new byte[] {0, -1});
        ECRRequestCallback requestProxy = ECRRequestCallback.Stub.asInterface(remote(request));
        requestProxy.onSuccess();
        requestProxy.onFailure(-1017, null);
        ECRService serviceProxy = ECRService.Stub.asInterface(remote(service));
        assertEquals(7, serviceProxy.setBinder(connection));
        Bundle bundle = new Bundle();
        bundle.putString("mode", "USB");
        serviceProxy.connect(bundle, connection);
        // With a null Bundle and a null connection the service logs "connect null false", because
        // a null binder is not the test's connection.
        serviceProxy.connect(null, null);
        serviceProxy.disconnect();
        serviceProxy.register(listener);
        serviceProxy.unregister(null);
        serviceProxy.send(new byte[] {1, 2}, request);
        Bundle param = new Bundle();
        param.putInt("n", 5);
        serviceProxy.extensionMethod(param);
        serviceProxy.stop();
        EcrEngine engineProxy = EcrEngine.Stub.asInterface(remote(engine));
        assertEquals(-2, engineProxy.setBinder(listener));
        engineProxy.syncCommand("{\"action\":\"stop\"}", syncCallback);
        engineProxy.asyncCommand("{}");
        EcrSyncCallback.Stub.asInterface(remote(syncCallback)).onCallback("resp");
        // Entries match the call order, one-way calls included, because each Proxy reaches its
        // Stub synchronously on this thread through remote.
        assertEquals(List.of("onConnected", "onDisconnected -1003 down", "onWaitingConnect",
                "onReceive [0, -1]", "onSuccess", "onFailure -1017 null", "setBinder true",
                "connect USB true", "connect null false", "disconnect", "register true",
                "unregister true", "send [1, 2] true", "extensionMethod 5", "stop",
                "engine setBinder true", "syncCommand {\"action\":\"stop\"} true",
                "asyncCommand {}", "onCallback resp"), calls);

        // A plain Binder answers false to these codes, so the calls go to the set default.
        calls.clear();
        // Each setDefaultImpl can succeed once per process; calling it again, with any value,
        // throws IllegalStateException.
        ECRConnection.Stub.setDefaultImpl(connection);
        ECRConnection.Stub.asInterface(new Binder()).onWaitingConnect();
        ECRListener.Stub.setDefaultImpl(listener);
        ECRListener.Stub.asInterface(new Binder()).onReceive(null);
        ECRRequestCallback.Stub.setDefaultImpl(request);
        ECRRequestCallback.Stub.asInterface(new Binder()).onSuccess();
        ECRService.Stub.setDefaultImpl(service);
        // The default receives setBinder(null), logs "setBinder false" because null is not the
        // connection, and its 7 is returned by the Proxy unchanged.
        assertEquals(7, ECRService.Stub.asInterface(new Binder()).setBinder(null));
        EcrEngine.Stub.setDefaultImpl(engine);
        EcrEngine.Stub.asInterface(new Binder()).asyncCommand("x");
        EcrSyncCallback.Stub.setDefaultImpl(syncCallback);
        EcrSyncCallback.Stub.asInterface(new Binder()).onCallback("y");
        assertEquals(List.of("onWaitingConnect", "onReceive null", "onSuccess", "setBinder false",
                "asyncCommand x", "onCallback y"), calls);
    }
}
