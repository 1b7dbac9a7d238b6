/*
 * Process-wide entry point that finds the bridge service app, checks its installed version, starts
 * it and binds to it, then hands the binder to an ECRService. bindService stores the caller's
 * ConnectionCallback. serviceConnection passes it to the ECRService, and callError uses it to
 * report failures on the main thread. The bind flag records whether the bind call succeeded, so
 * unbindService unbinds only after a successful bind.
 */
package com.pos.hardware.connection.library;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.pos.connection.bridge.binder.AppContext;
import com.pos.connection.bridge.binder.ECRErrorCode;

import java.util.List;
import java.util.concurrent.Executors;

public class ECRServiceKernel {
    private static final String TAG = "ECR-Lib";

    public static interface ConnectionCallback {
        void onServiceConnected();

        void onServiceDisconnected();

        void onError(int code, String msg);
    }

    /**
     * Volatile because on Android R and later it is written from a pool thread.
     */
    private volatile boolean bind;

    /**
     * Null until the first connection and set back to null when the service disconnects.
     */
    public ECRService ecrService;
    private Context context;
    private ConnectionCallback connectionCallback;
    /**
     * Only the application context is kept, so the static instance does not hold an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private final static ECRServiceKernel instance = new ECRServiceKernel();

    private ECRServiceKernel() {
    }

    public static ECRServiceKernel getInstance() {
        return instance;
    }

    public String getLibVersion() {
        return BuildConfig.version;
    }

    public int getLibVersionCode() {
        // "203" parses to 203, which is sent as the "version" extra of the bind intent.
        return Integer.parseInt(BuildConfig.versionCode);
    }

    /**
     * 获取连接端兼容的ecr应用版本
     */
    public String getMatchSdkVersion() {
        return BuildConfig.version;
    }

    /**
     * 获取连接端兼容的ecr应用版本号
     */
    public int getMatchSdkVersionCode() {
        return Integer.parseInt(BuildConfig.versionCode);
    }

    /**
     * 连接应用服务
     *
     * @param context  上下文对象
     * @param callback 连接回调
     */
    public void bindService(Context context, ConnectionCallback callback) {
        // Reset first so that a failed attempt leaves unbindService doing nothing.
        bind = false;
        connectionCallback = callback;
        this.context = context.getApplicationContext();
        AppContext.getInstance().setContext(this.context);
        Intent intent = new Intent("com.pos.ecr.service.ACTION_ECR_BRIDGE");
        // Lets resolution include the service app even while it is in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage("com.pos.ecr.service");
        intent.putExtra("version", getLibVersionCode());
        PackageManager pkgManager = context.getPackageManager();
        List<ResolveInfo> infos = pkgManager.queryIntentServices(intent, 0);
        // An empty or null result means the app or the action is absent, and it is reported as
        // ERROR_NO_ECR_SERVICES.
        if (infos != null && infos.size() > 0) {
            try {
                int versionCode = pkgManager.getPackageInfo("com.pos.ecr.service", 0).versionCode;
                // An installed versionCode below 200 is rejected before anything is started.
                if (versionCode < 200) {
                    callError(ECRErrorCode.ERROR_LOW_ECR_SERVICES_VERSION);
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                callError(ECRErrorCode.ERROR_NO_ECR_SERVICES);
                return;
            }

            try {
                // On R and later an activity is launched, and the bind runs on another thread
                // before the method returns early, skipping the shared bind below. From O up to R
                // the service is started as a foreground service, before O with startService. A
                // start failure is only logged, and the bind is still attempted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent foregroundIntent = new Intent("com.pos.ecr.service.ACTIVE_FOREGROUND");
                    foregroundIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    foregroundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    foregroundIntent.setPackage("com.pos.ecr.service");
                    this.context.startActivity(foregroundIntent);

                    Runnable runnable = () -> {
                        try {
                            // The bind happens 300 ms after the activity start is requested.
                            Thread.sleep(300);
                            bind = this.context.bindService(intent, serviceConnection, Context.BIND_NOT_FOREGROUND);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    };
                    // Each call creates a new cached thread pool.
                    Executors.newCachedThreadPool().execute(runnable);
                    return;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.context.startForegroundService(intent);
                } else {
                    this.context.startService(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "The bind ECRService failed: service not found");
            }

            try {
                bind = this.context.bindService(intent, serviceConnection, Context.BIND_NOT_FOREGROUND);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "The bind ECRService failed: bind service failure");
            }
        } else {
            callError(ECRErrorCode.ERROR_NO_ECR_SERVICES);
        }
    }

    /**
     * 注销应用服务
     */
    public void unbindService() {
        if (bind) {
            context.unbindService(serviceConnection);
            bind = false;
        }
    }


    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Android delivers this on the main thread. The callback stored by the latest
            // bindService is passed on before init reads it.
            Log.e(TAG, "onServiceConnected name: " + name);
            // The existing ECRService is reused on reconnect and gets the current callback before
            // init.
            if (ecrService == null) {
                ecrService = new ECRService();
            }
            ecrService.setConnectionCallback(connectionCallback);
            ecrService.init(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost; release posts
            // onServiceDisconnected to the owner and clears the callbacks.
            Log.e(TAG, "onServiceDisconnected name: " + name);

            if (ecrService != null) {
                ecrService.release();
            }
            ecrService = null;
        }
    };

    //提供其他手段进入错误异常
    public void callError(ECRErrorCode errorCode) {
        // The callback is read when the runnable runs, so the one set by the latest bindService
        // receives the error. Nothing happens if none is set.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connectionCallback != null) {
                connectionCallback.onError(errorCode.getCode(), errorCode.getMessage());
            }
        });
    }
}
