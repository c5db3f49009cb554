/*
 * Android service shell that creates a CdeService in onCreate and forwards every later lifecycle
 * call to it through the PluginService type. The bind result is the plugin's binder.
 */
package com.braroto.cmf;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.braroto.cmf.plugin.PluginService;
import com.letv.pp.service.CdeService;

/**
 * The app's service for the core: it runs CdeService as a plugin service on this service's
 * context and hands it every lifecycle call.
 */
public class MediaService extends Service {

    private PluginService mPluginService;

    @Override
    public void onCreate() {
        super.onCreate();
        mPluginService = new CdeService();
        // The context is set before the plugin's onCreate, so the plugin already has it when its
        // onCreate runs.
        mPluginService.setContext(this);
        mPluginService.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return mPluginService.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mPluginService.onBind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        mPluginService.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return mPluginService.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // The plugin shuts down before the platform's own onDestroy runs.
        mPluginService.onDestroy();
        super.onDestroy();
    }
}
