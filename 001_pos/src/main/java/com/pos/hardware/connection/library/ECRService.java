/*
 * Wraps the EcrEngine proxy of the remote ECR bridge service and turns its JSON replies into calls
 * on the caller's listeners. ECRServiceKernel creates it when the service binds and calls init.
 * init registers a local Binder, then announces the connection on the main thread. connect sends
 * its request through syncCommand with ecrAsyncCallback. The service calls that callback with JSON
 * replies tagged by action and type, and these are re-posted to the main thread and routed to the
 * cached ECRConnection, ECRRequestCallback or ECRListener. release clears all of that state and
 * reports the service as disconnected.
 */
package com.pos.hardware.connection.library;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.pos.connection.bridge.ECRConnection;
import com.pos.connection.bridge.ECRListener;
import com.pos.connection.bridge.ECRRequestCallback;
import com.pos.connection.bridge.EcrEngine;
import com.pos.connection.bridge.EcrSyncCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client side of the ECR bridge service.
 */
public class ECRService {

    private static final String TAG = ECRService.class.getSimpleName();
    /**
     * Null before init and after release. connect, send and stop fall back to release when it is
     * null; disconnect then does nothing.
     */
    private EcrEngine ecrEngine;
    private ECRServiceKernel.ConnectionCallback connectionCallback;
    /**
     * Each callback field keeps only the latest one passed in, so replies reach whichever was set
     * last. If two sends are in flight, both results go to the second callback.
     */
    private ECRRequestCallback requestCallback;
    private ECRListener listener;
    private ECRConnection connection;

    /**
     * Order matters here: setBinder must succeed before onServiceConnected is posted. If the
     * service rejects the Binder, release posts onServiceDisconnected to the callback set just
     * before init.
     */
    void init(IBinder iBinder) {
        ecrEngine = EcrEngine.Stub.asInterface(iBinder);
        if (!setBinder()) {
            release();
        } else {
            callConnectServices();
        }
    }

    void setConnectionCallback(ECRServiceKernel.ConnectionCallback connectionCallback) {
        this.connectionCallback = connectionCallback;
    }

    // Dispatches service responses to the main thread by their "action" field
    private EcrSyncCallback ecrAsyncCallback = new EcrSyncCallback.Stub() {
        // Runs on a binder thread, parses the reply, then posts the work so all connection,
        // request and listener callbacks run on the main thread. A reply with malformed JSON or no
        // action field is dropped after its stack trace is printed, and unknown actions are
        // ignored.
        @Override
        public void onCallback(String resp) throws RemoteException {
            try {
                JSONObject jsonObject = new JSONObject(resp);
                String action = jsonObject.getString("action");
                switch (action) {
                    case "connect":
                        mHandler.post(()->{
                            try {
                                onConnectProcess(jsonObject);
                            } catch (JSONException | RemoteException e) {
                                e.printStackTrace();
                            }
                        });
                        break;
                    case "send":
                        mHandler.post(()->{
                            try {
                                onSendProcess(jsonObject);
                            } catch (JSONException | RemoteException e) {
                                e.printStackTrace();
                            }
                        });
                        break;
                    case "receiver":
                        mHandler.post(()->{
                            try {
                                onReceiver(jsonObject);
                            } catch (JSONException | RemoteException e) {
                                e.printStackTrace();
                            }
                        });
                        break;
                    default:
                        break;
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    };

    private void onConnectProcess(JSONObject jsonObject) throws JSONException, RemoteException {
        // A disconnect reply must carry code and message as a decimal string and text. For
        // example, {"action":"connect","type":"disconnect","code":"-1003","message":"m"} becomes
        // onDisconnected(-1003, "m").
        String result = jsonObject.getString("type");
        switch (result) {
            case "waiting":
                if (connection != null) {
                    connection.onWaitingConnect();
                }
                break;
            case "connect":
                if (connection != null) {
                    connection.onConnected();
                }
                break;
            case "disconnect":
                if (connection != null) {
                    String code = jsonObject.getString("code");
                    String message = jsonObject.getString("message");
                    connection.onDisconnected(Integer.parseInt(code), message);
                }
                break;
            default:
                break;
        }
    }

    private void onSendProcess(JSONObject jsonObject) throws RemoteException, JSONException {
        String result = jsonObject.getString("type");
        switch (result) {
            case "send_success":
                if (requestCallback != null) {
                    requestCallback.onSuccess();
                }
                break;
            case "send_fail":
                // code and message are read before the null check, so a send_fail reply without
                // them throws JSONException even when no callback is set.
                String code = jsonObject.getString("code");
                String message = jsonObject.getString("message");
                if (requestCallback != null) {
                    requestCallback.onFailure(Integer.parseInt(code), message);
                }
                break;
            default:
                break;
        }
    }

    private void onReceiver(JSONObject jsonObject) throws RemoteException, JSONException {
        String result = jsonObject.getString("type");
        switch (result) {
            case "receiver":
                String data = jsonObject.getString("data");
                if (listener != null) {
                    // The data field is passed through PackageCmd.hexString2Bytes before it
                    // reaches the listener.
                    listener.onReceive(PackageCmd.hexString2Bytes(data));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Connect with the given parameters; call before other api.
     *
     * @param parameters
     * @throws RemoteException
     */
    public void connect(Bundle parameters, ECRConnection connection) throws RemoteException {
        // The connection is cached even without an engine, but release then clears it at once.
        this.connection = connection;//cache
        if (ecrEngine != null) {
            // Only connect hands over a reply callback; the asyncCommand calls pass none. Send
            // results and received data can therefore come back only through ecrAsyncCallback.
            ecrEngine.syncCommand(PackageCmd.packConnect(parameters), ecrAsyncCallback);
        } else {
            release();
        }
    }

    /**
     * disconnect connection
     *
     * @throws RemoteException
     */
    public void disconnect() throws RemoteException {
        if (ecrEngine != null) {
            ecrEngine.asyncCommand(PackageCmd.packDisConnect());
        }
    }

    /**
     * listening ECR service status of ECR data
     *
     * @param listener
     * @throws RemoteException
     */
    public void register(ECRListener listener) throws RemoteException {
        this.listener = listener;
    }

    /**
     * Unlisten ECR data service status and ecr data
     *
     * @param listener
     * @throws RemoteException
     */
    public void unregister(ECRListener listener) throws RemoteException {
        // The argument is ignored; whichever listener is set gets cleared.
        this.listener = null;
    }

    /**
     * send ECR request
     *
     * @param request
     * @throws RemoteException
     */
    public void send(byte[] request, ECRRequestCallback requestCallback) throws RemoteException {
        this.requestCallback = requestCallback;
        if (ecrEngine != null) {
            ecrEngine.asyncCommand(PackageCmd.packSend(request));
        } else {
            release();
        }
    }

    /**
     * extension method
     * @param params
     * @throws RemoteException
     */
    @Deprecated
    public void extensionMethod(Bundle params) throws RemoteException {
    }

    /**
     * stop ECRService
     * @throws RemoteException
     */
    public void stop() throws RemoteException {
        if (ecrEngine != null) {
            ecrEngine.asyncCommand(PackageCmd.packStop());
        } else {
            release();
        }
    }

    /**
     * release ECRService
     */
    void release() {
        // The callback is kept in a local, so the posted task still reaches it after the
        // assignment below has cleared the field.
        ECRServiceKernel.ConnectionCallback callback = connectionCallback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onServiceDisconnected();
            }
        });
        // Once every field is cleared, later connect, send or stop calls see a null engine and
        // call release again. That call posts onServiceDisconnected only if a callback has been
        // set anew, since connectionCallback is now null.
        connectionCallback = null;
        requestCallback = null;
        listener = null;
        connection = null;
        ecrEngine = null;
    }

    /**
     * Declared after ecrAsyncCallback, but it is initialized during construction. That is before
     * connect can hand the callback to the service, so the callback never sees it null.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private void callConnectServices() {
        mHandler.post(()->{
            if (connectionCallback != null) {
                connectionCallback.onServiceConnected();
            }
        });
    }

    /**
     * Gives the service a fresh local Binder; a negative result or any exception counts as
     * rejection.
     */
    private boolean setBinder() {
        try {
            int ret = ecrEngine.setBinder(new Binder());
            if (ret < 0) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
