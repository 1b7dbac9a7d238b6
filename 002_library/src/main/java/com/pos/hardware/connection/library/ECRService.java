/*
 * Wraps the remote engine binder: it sends commands built by PackageCmd and routes the engine's
 * JSON replies to the caller's connection, request and listener callbacks on the main thread. init
 * adapts the binder and hands the engine a local Binder. On success it posts onServiceConnected;
 * on failure release clears all state and posts onServiceDisconnected. Replies arrive on
 * ecrAsyncCallback, which only connect passes to the engine; the reply's "action" picks a handler
 * and its "type" picks the callback. Each callback field holds one object, replaced by each
 * connect, send or register call.
 */
package com.pos.hardware.connection.library;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.pos.connection.bridge.ECRConnection;
import com.pos.connection.bridge.ECRListener;
import com.pos.connection.bridge.ECRRequestCallback;
import com.pos.connection.bridge.EcrEngine;
import com.pos.connection.bridge.EcrSyncCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ECRService {
    private static final String TAG = "ECRService";
    /**
     * Set by connect and cleared by release; receives the connect, disconnect and waiting events.
     */
    private ECRConnection connection;
    /**
     * Holds only the callback of the latest send, so a reply goes to whichever callback was set
     * last.
     */
    private ECRRequestCallback requestCallback;
    private ECRListener listener;
    /**
     * Null before init and after release; connect, send and stop call release instead of sending
     * when it is null.
     */
    private EcrEngine ecrEngine;
    private ECRServiceKernel.ConnectionCallback connectionCallback;

    /**
     * Called from the kernel's ServiceConnection after setConnectionCallback, because both the
     * success post and release read connectionCallback.
     */
    void init(IBinder iBinder) {
        ecrEngine = EcrEngine.Stub.asInterface(iBinder);
        if (!setBinder()){
            release();
        }else {
            //连接初始化成功
            callConnectServices();
        }
    }

    void setConnectionCallback(ECRServiceKernel.ConnectionCallback callback){
        connectionCallback = callback;
    }

    /**
     * Runs on a binder thread, so each handler is posted to mHandler and the caller's callbacks
     * run on the main thread. mHandler is declared later but is read only when a reply arrives,
     * after construction.
     */
    private EcrSyncCallback ecrAsyncCallback = new EcrSyncCallback.Stub() {
        @Override
        public void onCallback(String resp) throws RemoteException {
            Log.e(TAG, "onCallback:" + resp);
            try {
                JSONObject jsonObject = new JSONObject(resp);
                String action = jsonObject.getString("action");
                // Example: {"action":"send","type":"send_success"} goes to onSendProcess and then
                // to requestCallback.onSuccess. Unknown actions are ignored, and a reply with
                // malformed JSON or no action is only printed.
                switch (action) {
                    case "connect":
                        mHandler.post(() -> {
                            try {
                                onConnectProcess(jsonObject);
                            } catch (JSONException | RemoteException e) {
                                e.printStackTrace();
                            }
                        });
                        break;
                    case "send":
                        mHandler.post(() -> {
                            try {
                                onSendProcess(jsonObject);
                            } catch (JSONException | RemoteException e) {
                                e.printStackTrace();
                            }
                        });
                        break;
                    case "receiver":
                        mHandler.post(() -> {
                            try {
                                onReceiver(jsonObject);
                            } catch (JSONException | RemoteException e) {
                                e.printStackTrace();
                            }
                        });
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    private void onConnectProcess(JSONObject jsonObject) throws JSONException, RemoteException {
        String type = jsonObject.getString("type");
        switch (type) {
            case "connect":
                if (connection != null) {
                    connection.onConnected();
                }
                break;
            case "disconnect":
                if (connection != null) {
                    // The code arrives as a string and is parsed to an int, so "3" becomes 3.
                    String code = jsonObject.getString("code");
                    String message = jsonObject.getString("message");
                    connection.onDisconnected(Integer.parseInt(code), message);
                }
                break;
            case "waiting":
                if (connection != null) {
                    connection.onWaitingConnect();
                }
                break;
        }
    }

    private void onSendProcess(JSONObject jsonObject) throws RemoteException, JSONException {
        String type = jsonObject.getString("type");
        switch (type) {
            case "send_fail":
                // Both fields are read before the null check, so a reply missing them throws
                // JSONException even when no callback is set.
                String code = jsonObject.getString("code");
                String message = jsonObject.getString("message");
                if (requestCallback != null){
                    requestCallback.onFailure(Integer.parseInt(code),message);
                }
                break;
            case "send_success":
                if (requestCallback != null){
                    requestCallback.onSuccess();
                }
                break;
        }
    }

    private void onReceiver(JSONObject jsonObject) throws RemoteException, JSONException {
        String type = jsonObject.getString("type");
        switch (type) {
            case "receiver":
                // The data string is passed through PackageCmd.hexString2Bytes, and the resulting
                // bytes go to the listener.
                String data = jsonObject.getString("data");
                if (listener != null) {
                    listener.onReceive(PackageCmd.hexString2Bytes(data));
                }
                break;
        }
    }

    public void connect(Bundle bundle, ECRConnection connection) throws RemoteException {
        // Stored before the command is sent so that replies from the engine can reach it. Without
        // an engine, release informs the owner through onServiceDisconnected instead.
        this.connection = connection;
        if (ecrEngine != null) {
            ecrEngine.syncCommand(PackageCmd.packConnect(bundle), ecrAsyncCallback);
        } else {
            release();
        }
    }

    /**
     * Unlike connect, send and stop, this does nothing when the engine is null.
     */
    public void disconnect() throws RemoteException {
        if (ecrEngine != null) {
            ecrEngine.asyncCommand(PackageCmd.packDisConnect());
        }
    }

    public void register(ECRListener listener) throws RemoteException {
        this.listener = listener;
    }

    /**
     * The argument is ignored; whichever listener is set is cleared.
     */
    public void unregister(ECRListener listener) throws RemoteException {
        //这里只支持一个调用
        this.listener =null;
    }

    public void send(byte[] bytes, ECRRequestCallback callback) throws RemoteException {
        // Stored before sending, so the send-action reply for this request is routed to it.
        requestCallback = callback;
        if (ecrEngine != null) {
            ecrEngine.asyncCommand(PackageCmd.packSend(bytes));
        } else {
            release();
        }
    }

    @Deprecated
    public void extensionMethod(Bundle bundle) throws RemoteException {

    }

    public void stop() throws RemoteException {
        if (ecrEngine != null) {
            ecrEngine.asyncCommand(PackageCmd.packStop());
        } else {
            release();
        }
    }

    /**
     * The callback is copied before connectionCallback is nulled, so the posted
     * onServiceDisconnected still reaches the owner after the fields are cleared.
     * ecrAsyncCallback is kept, so a later init can connect again.
     */
    void release() {
        ECRServiceKernel.ConnectionCallback callback = connectionCallback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null){
                callback.onServiceDisconnected();
            }
        });
        connectionCallback = null;
        requestCallback = null;
        listener = null;
        connection = null;
        ecrEngine = null;
    }

    /**
     * Bound to the main looper so that all caller callbacks run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private void callConnectServices() {
        // Posted, so onServiceConnected runs after init has returned.
        mHandler.post(()->{
            if (connectionCallback != null){
                connectionCallback.onServiceConnected();
            }
        });
    }

    /**
     * A negative result from the engine, or any exception, counts as failure and makes init call
     * release.
     */
    private boolean setBinder() {
        try {
            return ecrEngine.setBinder(new Binder()) >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
