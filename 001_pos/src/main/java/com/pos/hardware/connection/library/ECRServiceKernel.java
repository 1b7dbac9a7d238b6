/*
 * Singleton entry point that finds, starts and binds the ECR bridge service package and hands its
 * binder to an ECRService. bindService first publishes the application context to AppContext, so
 * ECRErrorCode messages can be resolved. It then checks that the service exists and has
 * versionCode 200 or more, reporting failures through callError, and only then starts and binds
 * it. When Android connects, the ServiceConnection reuses or creates the ECRService and gives it
 * the current ConnectionCallback before init; on disconnect it releases that ECRService and drops
 * it.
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

/**
 * The class for calling ECR service.
 */
public class ECRServiceKernel {

    private static final String TAG = "ECR-Lib";

    @SuppressLint("StaticFieldLeak")
    private static final ECRServiceKernel instance = new ECRServiceKernel();

    private Context context;
    private boolean bind;
    /**
     * Set only by serviceConnection: null until the service connects, and null again after it
     * disconnects.
     */
    public  ECRService ecrService;
    private ConnectionCallback connectionCallback;


    private ECRServiceKernel() {
    }

    /**
     * Get instance of ECRServiceKernel.
     * @return instance of ECRServiceKernel
     */
    public static ECRServiceKernel getInstance() {
        return instance;
    }

    public String getLibVersion() {
        return BuildConfig.version;
    }

    /**
     * Parses the string build constant: with versionCode "208" it returns 208, which bindService
     * sends as the "version" extra.
     */
    public int getLibVersionCode() {
        return Integer.parseInt(BuildConfig.versionCode);
    }

    /**
     * Returns the same values as getLibVersion and getLibVersionCode.
     */
    public String getMatchSdkVersion() {
        return BuildConfig.version;
    }

    public int getMatchSdkVersionCode() {
        return Integer.parseInt(BuildConfig.versionCode);
    }


    /**
     * Bind ECR service. Connection state and errors are reported to the given callback.
     *
     * @param applicationContext context of the application.
     * @param connectionCallback Callback.
     */
    public void bindService(Context applicationContext, ConnectionCallback connectionCallback) {
        // bind is reset first, so a call that fails its checks leaves unbindService with nothing
        // to undo.
        bind = false;
        this.connectionCallback = connectionCallback;
        this.context = applicationContext.getApplicationContext();
        // Must run before any callError below, because ECRErrorCode reads its messages through
        // AppContext on first use.
        AppContext.getInstance().setContext(this.context);

        Intent intent = new Intent("com.pos.ecr.service.ACTION_ECR_BRIDGE");
        // Lets the query and binding match the service even while its package is in the stopped
        // state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Pins the intent to that one package, making it explicit, because Android rejects
        // implicit intents for binding services.
        intent.setPackage("com.pos.ecr.service");
        intent.putExtra("version", getLibVersionCode());

        PackageManager packageManager = applicationContext.getPackageManager();
        List<ResolveInfo> infoList = packageManager.queryIntentServices(intent, 0);
        // No matching service: report ERROR_NO_ECR_SERVICES and return before anything is started.
        if (infoList == null || infoList.size() <= 0) {
            callError(ECRErrorCode.ERROR_NO_ECR_SERVICES);
            return;
        } else {
            try {
                int versionCode = packageManager.getPackageInfo("com.pos.ecr.service", 0).versionCode;
                // An installed versionCode of 150 fails with ERROR_LOW_ECR_SERVICES_VERSION, while
                // 200 passes. A package that vanishes between the query and this lookup is
                // reported as missing.
                if (versionCode < 200){
                    callError(ECRErrorCode.ERROR_LOW_ECR_SERVICES_VERSION);
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                callError(ECRErrorCode.ERROR_NO_ECR_SERVICES);
                return;
            }
        }
        try {
            // From Android O, background apps cannot start services with startService, so
            // startForegroundService is used. A failure here is only logged, and binding is still
            // attempted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "The bind ECRService failed: service not found");
        }
        try {
            // bind records the boolean result, so unbindService unbinds only when Android accepted
            // the binding. BIND_NOT_FOREGROUND keeps the service from being raised to foreground
            // priority because of this client.
            bind = context.bindService(intent, serviceConnection, Context.BIND_NOT_FOREGROUND);
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "The bind ECRService failed: bind service failure");
        }


    }

    /**
     * Unbind service.
     */
    public void unbindService() {
        // Android does not call onServiceDisconnected after an explicit unbind, so ecrService
        // keeps its state here until the next connection or release.
        if (bind) {
            context.unbindService(serviceConnection);
            bind = false;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "onServiceConnected name: " + name);
            // The ECRService object is reused across reconnects. Its callback is replaced with the
            // one from the latest bindService before init runs, because init posts either
            // onServiceConnected or, through release, onServiceDisconnected to that callback.
            if (ecrService == null){
                ecrService = new ECRService();
            }
            ecrService.setConnectionCallback(connectionCallback);
            ecrService.init(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected name: " + name);
            // Android calls this when the connection to the service process is lost. release posts
            // onServiceDisconnected, and the instance is dropped so the next connection builds a
            // new one.
            if (ecrService != null){
                ecrService.release();
            }
            ecrService = null;
        }
    };


    /**
     * The shown code calls every method here on the main thread: onServiceConnected and
     * onServiceDisconnected through ECRService's handlers, and onError through callError.
     */
    public interface ConnectionCallback {
        /**
         * connection service
         */
        void onServiceConnected();

        /**
         * disconnection service
         */
        void onServiceDisconnected();

        /**
         * error msg
         * @param errorCode
         * @param errorMessage
         */
        void onError(int errorCode, String errorMessage);
    }

    /**
     * error code callback
     * @param errorCode
     */
    public void callError(ECRErrorCode errorCode) {
        // Errors are delivered on the main thread, to the callback that is current when the task
        // runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connectionCallback != null) {
                connectionCallback.onError(errorCode.getCode(), errorCode.getMessage());
            }
        });
    }


}
