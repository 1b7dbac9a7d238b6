/*
 * STAND-IN for the terminal's ECR bridge service (package com.pos.ecr.service). The real service is
 * an app on the POS terminal that drives the cable or radio to the cash register; it is not rebuilt
 * here. This small engine is installed into the Robolectric device for the tests and the example:
 * it parses the library's JSON commands and answers them as the service would, over a loopback
 * cable (what is sent while linked comes back as received data).
 */
package com.pos.ecr.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.connection.bridge.EcrEngine;
import com.pos.connection.bridge.EcrSyncCallback;
import com.pos.connection.bridge.binder.ECRErrorCode;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class EcrBridgeStandIn extends EcrEngine.Stub {

    private static final String TAG = "EcrBridgeStandIn";
    private static final String PACKAGE = "com.pos.ecr.service";

    private EcrSyncCallback callback;
    private boolean linked;

    /**
     * Installs the engine as package com.pos.ecr.service with the given versionCode: package info,
     * the bridge service with its action, and the binder that bindService hands over.
     */
    public static void install(EcrBridgeStandIn engine, int versionCode) {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.versionCode = versionCode;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE;
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.installPackage(packageInfo);
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".EcrBridgeService");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(PACKAGE + ".ACTION_ECR_BRIDGE"));
        shadowOf(application).setComponentNameAndServiceForBindService(service, engine);
    }

    @Override
    public int setBinder(IBinder binder) {
        return binder != null ? 0 : -1;
    }

    /**
     * Keeps the callback: the answers to every later command go through it.
     */
    @Override
    public void syncCommand(String command, EcrSyncCallback callback) throws RemoteException {
        this.callback = callback;
        asyncCommand(command);
    }

    @Override
    public void asyncCommand(String command) throws RemoteException {
        try {
            JSONObject json = new JSONObject(command);
            switch (json.getString("action")) {
                case "connect":
                    JSONObject params = json.getJSONObject("params");
                    if (params.optString("type").isEmpty() || params.optString("mode").isEmpty()) {
                        reply("connect", "disconnect", ECRErrorCode.ERROR_PARAMETER);
                    } else {
                        reply("connect", "waiting", null);
                        linked = true;
                        reply("connect", "connect", null);
                    }
                    break;
                case "send":
                    if (linked) {
                        byte[] bytes = fromHex(json.getString("data"));
                        reply("send", "send_success", null);
                        callback.onCallback(new JSONObject().put("action", "receiver")
                                .put("type", "receiver").put("data", toHex(bytes)).toString());
                    } else {
                        reply("send", "send_fail", ECRErrorCode.ERROR_DISCONNECT);
                    }
                    break;
                case "disconnect":
                case "stop":
                    linked = false;
                    reply("connect", "disconnect", ECRErrorCode.ERROR_DISCONNECT);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(command, e);
        }
    }

    private void reply(String action, String type, ECRErrorCode error) throws JSONException, RemoteException {
        JSONObject json = new JSONObject().put("action", action).put("type", type);
        if (error != null) {
            json.put("code", String.valueOf(error.getCode())).put("message", error.getMessage());
        }
        callback.onCallback(json.toString());
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    // Lower case on purpose: the library's decoder takes either case.
    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
