/*
 * Drives ECRServiceKernel as an app would. Each scenario installs EcrBridgeStandIn, binds through
 * the kernel from getInstance with a ConnectionCallback, and then calls the ECRService held in
 * kernel.ecrService. Every callback appends a string to events. take() idles the main looper first
 * and then returns and clears the list, so each assertion sees only what happened since the
 * previous take(). bound() and linked() build the states most tests start from: a bound service,
 * then an RS232 link reported as waiting and then connected.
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
import com.pos.connection.bridge.binder.AppContext;
import com.pos.connection.bridge.binder.ECRConstant;
import com.pos.connection.bridge.binder.ECRErrorCode;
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
 * The library as a POS app uses it: bindService, then ecrService against the stand-in service.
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

        public void onError(int errorCode, String errorMessage) {
            events.add("error " + errorCode + " " + errorMessage);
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

    private final ECRRequestCallback request = new ECRRequestCallback.Stub() {
        public void onSuccess() {
            events.add("send success");
        }

        public void onFailure(int code, String message) {
            events.add("send failure " + code + " " + message);
        }
    };

    private final ECRListener listener = new ECRListener.Stub() {
        public void onReceive(byte[] message) {
            events.add("received " + Arrays.toString(message));
        }
    };

    private List<String> take() {
        // Runs any callbacks still queued on the main looper before the list is copied; otherwise
        // they would show up in a later take().
        shadowOf(getMainLooper()).idle();
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    private ECRService bound() {
        // Installs EcrBridgeStandIn with 208, the number versionsAreTheLibrarys expects from
        // getMatchSdkVersionCode; with 150 the bind is refused as "version is too low".
        EcrBridgeStandIn.install(new EcrBridgeStandIn(), 208);
        kernel.bindService(application, app);
        assertEquals(List.of("service connected"), take());
        return kernel.ecrService;
    }

    private static Bundle rs232(String mode) {
        Bundle bundle = new Bundle();
        // Slave side at 9600 baud, 8 data bits, no parity and 1 stop bit; mode comes from the
        // caller, so a test can also remove it.
        bundle.putString(ECRParameters.TYPE, ECRConstant.Type.SLAVE);
        bundle.putString(ECRParameters.MODE, mode);
        bundle.putInt(ECRParameters.BAUD_RATE, ECRConstant.SerialPort.Baudrate.B9600);
        bundle.putInt(ECRParameters.DATA_BITS, ECRConstant.SerialPort.DataBits.DATABITS_8);
        bundle.putInt(ECRParameters.PARITY, ECRConstant.SerialPort.Parity.PARITY_NONE);
        bundle.putInt(ECRParameters.STOP_BITS, ECRConstant.SerialPort.StopBits.STOPBITS_1);
        return bundle;
    }

    private ECRService linked() throws Exception {
        ECRService ecrService = bound();
        ecrService.connect(rs232(ECRConstant.Mode.RS232), connection);
        // Connect reports waiting first and connected second, both there by the time the looper is
        // idle.
        assertEquals(List.of("waiting", "connected"), take());
        return ecrService;
    }

    @Test
    public void bindConnectsAndUnbindReleasesTheService() {
        bound();
        kernel.unbindService();
        // One bind followed by unbindService leaves exactly one unbound service connection.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
    }

    @Test
    public void bindReportsMissingOrOldService() {
        // No engine is installed yet, so the bind must end in onError with -1019 rather than a
        // connection.
        kernel.bindService(application, app);
        assertEquals(List.of("error -1019 ECR service is not installed"), take());
        EcrBridgeStandIn.install(new EcrBridgeStandIn(), 150);
        kernel.bindService(application, app);
        assertEquals(List.of("error -1020 ECR service version is too low"), take());
    }

    @Test
    public void serviceRefusingTheBinderReportsServiceDisconnectedAndABindAfterItGetsReplies()
            throws Exception {
        EcrBridgeStandIn.install(new EcrBridgeStandIn() {
            @Override
            public int setBinder(IBinder binder) {
                return -1;
            }
        }, 208);
        // setBinder returning -1 makes the bind end in "service disconnected"; bound() then
        // installs a normal engine and binds again, and the link must still come up.
        kernel.bindService(application, app);
        assertEquals(List.of("service disconnected"), take());
        bound().connect(rs232(ECRConstant.Mode.RS232), connection);
        assertEquals(List.of("waiting", "connected"), take());
    }

    @Test
    public void connectWaitsThenConnectsAndRejectsMissingMode() throws Exception {
        ECRService ecrService = linked();
        Bundle noMode = rs232(ECRConstant.Mode.RS232);
        noMode.remove(ECRParameters.MODE);
        // A Bundle without MODE and a null Bundle are both refused with -1001 "Parameter error"
        // through onDisconnected, even while a link exists.
        ecrService.connect(noMode, connection);
        ecrService.connect(null, connection);
        assertEquals(List.of("disconnected -1001 Parameter error",
                "disconnected -1001 Parameter error"), take());
    }

    @Test
    public void sentBytesComeBackToTheListenerUntilUnregistered() throws Exception {
        ECRService ecrService = linked();
        ecrService.register(listener);
        // 0xa0 and 0xFF come back as -96 and -1 because Java bytes are signed; send success is
        // expected before the listener gets the same four bytes.
        ecrService.send(new byte[] {0x00, 0x1f, (byte) 0xa0, (byte) 0xFF}, request);
        assertEquals(List.of("send success", "received [0, 31, -96, -1]"), take());
        ecrService.unregister(listener);
        // After unregister the send still succeeds, but nothing reaches the listener.
        ecrService.send(new byte[] {0x41}, request);
        assertEquals(List.of("send success"), take());
    }

    @Test
    public void sendWithoutALinkFails() throws Exception {
        ECRService ecrService = bound();
        // An empty Bundle has no MODE, so connect is refused and no link exists; take() discards
        // that refusal.
        ecrService.connect(new Bundle(), connection);
        take();
        ecrService.send(new byte[] {0x41}, request);
        assertEquals(List.of("send failure -1003 The connection is disconnected"), take());
    }

    @Test
    public void disconnectAndStopTakeTheLinkDown() throws Exception {
        ECRService ecrService = linked();
        // disconnect and stop each report -1003 to the connection; the reconnect between them
        // means stop also acts on a live link.
        ecrService.disconnect();
        assertEquals(List.of("disconnected -1003 The connection is disconnected"), take());
        ecrService.connect(rs232(ECRConstant.Mode.RS232), connection);
        take();
        ecrService.stop();
        assertEquals(List.of("disconnected -1003 The connection is disconnected"), take());
    }

    @Test
    public void versionsAreTheLibrarys() {
        assertEquals("2.0.8", kernel.getLibVersion());
        assertEquals(208, kernel.getLibVersionCode());
        assertEquals("2.0.8", kernel.getMatchSdkVersion());
        assertEquals(208, kernel.getMatchSdkVersionCode());
    }

    @Test
    public void errorCodesMapToTheirConstantOrUnknown() {
        AppContext.getInstance().setContext(application);
        // valueOf maps a known code to its constant and any other code, such as 1, to UNKNOWN.
        assertEquals(ECRErrorCode.ERROR_SEND_DATA, ECRErrorCode.valueOf(-1017));
        assertEquals("Failed to send data", ECRErrorCode.valueOf(-1017).getMessage());
        assertEquals(ECRErrorCode.UNKNOWN, ECRErrorCode.valueOf(1));
        assertEquals("Unknown error", ECRErrorCode.UNKNOWN.getMessage());
    }
}
