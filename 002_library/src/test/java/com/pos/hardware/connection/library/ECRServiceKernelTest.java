/*
 * Runs the kernel flow against 002_library's own ECRServiceKernel, whose bindService must first
 * start an activity with the action com.pos.ecr.service.ACTIVE_FOREGROUND. Because the bind result
 * arrives later, bind() polls until an event is logged. take() idles the looper once more and
 * clears the list. The tests then cover a refused binder followed by a good bind, a full connect,
 * send and receive exchange, and the library's version numbers.
 */
package com.pos.hardware.connection.library;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.IBinder;

import com.pos.connection.bridge.ECRConnection;
import com.pos.connection.bridge.ECRListener;
import com.pos.connection.bridge.ECRRequestCallback;
import com.pos.connection.bridge.binder.ECRConstant;
import com.pos.connection.bridge.binder.ECRParameters;
import com.pos.ecr.service.EcrBridgeStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 002_library's own kernel and ECRService against the stand-in service, under SDK 35.
 */
@RunWith(RobolectricTestRunner.class)
public class ECRServiceKernelTest {

    private final List<String> events = new ArrayList<>();
    private final Application application = RuntimeEnvironment.getApplication();
    private final ECRServiceKernel kernel = ECRServiceKernel.getInstance();

    private final ECRServiceKernel.ConnectionCallback app = new ECRServiceKernel.ConnectionCallback() {
        public void onServiceConnected() {
            events.add("service connected");
        }

        public void onServiceDisconnected() {
            events.add("service disconnected");
        }

        public void onError(int code, String msg) {
            events.add("error " + code + " " + msg);
        }
    };

    private final ECRConnection connection = new ECRConnection.Stub() {
        public void onConnected() {
            events.add("connected");
        }

        public void onDisconnected(int reason, String message) {
            events.add("disconnected " + reason + " " + message);
        }

        public void onWaitingConnect() {
            events.add("waiting");
        }
    };

    private List<String> take() {
        shadowOf(getMainLooper()).idle();
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    /**
     * On Android 11 and later the kernel binds on its own thread after 300 ms, so this waits for
     * that thread's callback.
     */
    private List<String> bind(EcrBridgeStandIn engine) throws InterruptedException {
        // Installed with 208, while this library itself reports 203 in versionsAreTheLibrarys.
        EcrBridgeStandIn.install(engine, 208);
        kernel.bindService(application, app);
        // getNextStartedActivity takes the activity that bindService started; its action is
        // checked before any callback is awaited.
        assertEquals("com.pos.ecr.service.ACTIVE_FOREGROUND",
                shadowOf(application).getNextStartedActivity().getAction());
        // Stops as soon as any event is logged; 250 rounds of 20 ms give up after about 5 s, and
        // the caller's assertion then fails on an empty list.
        for (int i = 0; i < 250 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return take();
    }

    private ECRService bound() throws InterruptedException {
        assertEquals(List.of("service connected"), bind(new EcrBridgeStandIn()));
        return kernel.ecrService;
    }

    private static Bundle rs232() {
        Bundle bundle = new Bundle();
        // Only TYPE and MODE are set, with no serial settings, and the connects in these tests are
        // still expected to reach connected.
        bundle.putString(ECRParameters.TYPE, ECRConstant.Type.SLAVE);
        bundle.putString(ECRParameters.MODE, ECRConstant.Mode.RS232);
        return bundle;
    }

    @Test
    public void bindStartsTheForegroundActivityThenBindsOnAThread() throws Exception {
        bound();
    }

    @Test
    public void serviceRefusingTheBinderReportsServiceDisconnectedAndABindAfterItGetsReplies()
            throws Exception {
        assertEquals(List.of("service disconnected"), bind(new EcrBridgeStandIn() {
            @Override
            public int setBinder(IBinder binder) {
                return -1;
            }
        }));
        // A fresh bind with a normal engine must connect after the refusal, and the link must then
        // work.
        assertEquals(List.of("service connected"), bind(new EcrBridgeStandIn()));
        kernel.ecrService.connect(rs232(), connection);
        assertEquals(List.of("waiting", "connected"), take());
    }

    @Test
    public void connectSendAndReceiveThroughItsOwnService() throws Exception {
        ECRService ecrService = bound();
        // The listener is registered before connect and must still get the echoed bytes.
        ecrService.register(new ECRListener.Stub() {
            public void onReceive(byte[] message) {
                events.add("received " + Arrays.toString(message));
            }
        });
        ecrService.connect(rs232(), connection);
        ecrService.send(new byte[] {0x00, (byte) 0xFF}, new ECRRequestCallback.Stub() {
            public void onSuccess() {
                events.add("send success");
            }

            public void onFailure(int code, String message) {
                events.add("send failure " + code + " " + message);
            }
        });
        // All four events arrive within one take(), in this order, with 0xFF read back as -1.
        assertEquals(List.of("waiting", "connected", "send success", "received [0, -1]"), take());
    }

    @Test
    public void versionsAreTheLibrarys() {
        assertEquals("2.0.3", kernel.getLibVersion());
        assertEquals(203, kernel.getLibVersionCode());
        assertEquals("2.0.3", kernel.getMatchSdkVersion());
        assertEquals(203, kernel.getMatchSdkVersionCode());
    }
}
