/*
 * Holds one process-wide application Context in a static singleton; getContext returns null until
 * setContext runs, and setContext throws NullPointerException if given null.
 */
package com.pos.connection.bridge.binder;

import android.annotation.SuppressLint;
import android.content.Context;

public class AppContext {
    private static final String TAG = AppContext.class.getSimpleName();

    @SuppressLint("StaticFieldLeak")
    private static final AppContext INSTANCE = new AppContext();
    private Context mContext;

    private AppContext() {
    }

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        // Only the application context is kept, so the static instance holds no Activity or
        // Service that passes through here.
        mContext = context.getApplicationContext();
    }

}
