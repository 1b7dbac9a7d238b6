/*
 * Runs a single exchange in callback order. start binds through the kernel. onServiceConnected
 * registers the listener and connects with a Bundle built around the mode given to the
 * constructor. connection's onConnected then sends the message as UTF-8 bytes. Replies reach
 * listener and are printed decoded as UTF-8, while onError and the disconnect callbacks only
 * print.
 */
package com.pos.hardware.connection.example;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.pos.connection.bridge.ECRConnection;
import com.pos.connection.bridge.ECRListener;
import com.pos.connection.bridge.ECRRequestCallback;
import com.pos.connection.bridge.binder.ECRConstant;
import com.pos.connection.bridge.binder.ECRParameters;
import com.pos.hardware.connection.library.ECRServiceKernel;

import java.nio.charset.StandardCharsets;

/**
 * A POS app's use of the library: bind the ECR bridge service, listen, connect to the cash
 * register as the slave over a 9600 8N1 serial link, send one message, and print every callback.
 */
public class EcrExample implements ECRServiceKernel.ConnectionCallback {

    private static final String TAG = "EcrExample";
    /**
     * Put as it is under ECRParameters.MODE, for example ECRConstant.Mode.RS232 as in the tests.
     */
    private final String mode;
    private final String message;

    public EcrExample(String mode, String message) {
        this.mode = mode;
        this.message = message;
    }

    public void start(Context context) {
        ECRServiceKernel.getInstance().bindService(context, this);
    }

    @Override
    public void onServiceConnected() {
        System.out.println("service connected");
        Bundle bundle = new Bundle();
        bundle.putString(ECRParameters.TYPE, ECRConstant.Type.SLAVE);
        bundle.putString(ECRParameters.MODE, mode);
        bundle.putInt(ECRParameters.BAUD_RATE, ECRConstant.SerialPort.Baudrate.B9600);
        bundle.putInt(ECRParameters.DATA_BITS, ECRConstant.SerialPort.DataBits.DATABITS_8);
        bundle.putInt(ECRParameters.PARITY, ECRConstant.SerialPort.Parity.PARITY_NONE);
        bundle.putInt(ECRParameters.STOP_BITS, ECRConstant.SerialPort.StopBits.STOPBITS_1);
        try {
            // Registering before connect means bytes that arrive as soon as the link is up already
            // have a listener.
            ECRServiceKernel.getInstance().ecrService.register(listener);
            ECRServiceKernel.getInstance().ecrService.connect(bundle, connection);
        } catch (RemoteException e) {
            // register and connect share one try, so a failed register also skips the connect.
            System.out.println("connect failed: " + e);
        }
    }

    @Override
    public void onServiceDisconnected() {
        System.out.println("service disconnected");
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        System.out.println("error " + errorCode + ": " + errorMessage);
    }

    private final ECRConnection connection = new ECRConnection.Stub() {
        @Override
        public void onConnected() throws RemoteException {
            System.out.println("connected");
            // message here is the outer field; it is sent only once the link is up, since a send
            // without a link fails with -1003 as sendWithoutALinkFails shows.
            ECRServiceKernel.getInstance().ecrService.send(message.getBytes(StandardCharsets.UTF_8), request);
        }

        @Override
        public void onDisconnected(int reason, String message) {
            System.out.println("disconnected " + reason + ": " + message);
        }

        @Override
        public void onWaitingConnect() {
            System.out.println("waiting for the cash register");
        }
    };

    private final ECRRequestCallback request = new ECRRequestCallback.Stub() {
        @Override
        public void onSuccess() {
            System.out.println("send success");
        }

        @Override
        public void onFailure(int code, String message) {
            System.out.println("send failure " + code + ": " + message);
        }
    };

    private final ECRListener listener = new ECRListener.Stub() {
        @Override
        public void onReceive(byte[] data) {
            // Decoded as UTF-8 like the sent text; byte sequences that are not valid UTF-8 are
            // replaced, not rejected.
            System.out.println("received: " + new String(data, StandardCharsets.UTF_8));
        }
    };
}
