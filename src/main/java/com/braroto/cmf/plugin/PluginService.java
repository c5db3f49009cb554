/*
 * Mirrors the Android Service lifecycle so a host service can forward its context through
 * setContext and then each lifecycle callback to an implementation. The return values of
 * onStartCommand, onBind and onUnbind are what the host hands back to the system.
 */
package com.braroto.cmf.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service of the core run by a host service (MediaService), which gives it its context and
 * hands it every lifecycle call.
 */
public interface PluginService {

    void setContext(Context context);

    void onCreate();

    int onStartCommand(Intent intent, int flags, int startId);

    IBinder onBind(Intent intent);

    void onRebind(Intent intent);

    boolean onUnbind(Intent intent);

    void onDestroy();
}
