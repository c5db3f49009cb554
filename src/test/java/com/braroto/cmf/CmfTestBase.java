package com.braroto.cmf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.braroto.cmf.core.utils.CmfHelperImpl;
import com.braroto.cmf.core.utils.LibraryHelper;
import com.braroto.cmf.core.utils.LocalUrlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part for the tests: a connected network, a fresh library per test (its singletons
 * live across Robolectric tests), the service binding that Android would do, surfaces, and
 * waiting for work that other threads post to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CmfTestBase {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    protected Application mApp;
    protected ServiceController<MediaService> mServiceController;

    /**
     * The start results, in order, e.g. "linkshell 0", "cde 0", "disconnected".
     */
    protected final List<String> mStatus = new ArrayList<String>();

    protected final CmfHelper.OnStartStatusChangeListener mStatusListener = new CmfHelper.OnStartStatusChangeListener() {
        @Override
        public void onLinkShellStartComplete(int status) {
            mStatus.add("linkshell " + status);
        }

        @Override
        public void onCdeStartComplete(int status) {
            mStatus.add("cde " + status);
        }

        @Override
        public void onMediaServiceDisconnected() {
            mStatus.add("disconnected");
        }
    };

    @Before
    public void setUpCmf() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        if (System.getenv("CMF_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        setStatic(CmfHelper.class, "sInstance", null);
        setStatic(CmfHelperImpl.class, "sSingleton", null);
        setStatic(LibraryHelper.class, "sPriorityLoadExternalLib", false);
        LocalUrlUtils.setCdePort(0);
        // Normal permissions are granted at install.
        shadowOf(mApp).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK");
        setNetworkConnected(true);
    }

    @After
    public void tearDownCmf() {
        if (mServiceController != null) {
            mServiceController.destroy();
            mServiceController = null;
        }
    }

    protected void setNetworkConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * As Android would: once the client binds MediaService, the service is created, gets the
     * client's intent in onBind, and its binder reaches the client's connection.
     */
    protected void prepareMediaServiceBinding() throws Exception {
        mServiceController = Robolectric.buildService(MediaService.class).create();
        Object cdeService = getField(mServiceController.get(), "mPluginService");
        IBinder binder = (IBinder) getField(cdeService, "mCmfBinder");
        Intent match = new Intent().setClass(mApp, MediaService.class).setPackage(mApp.getPackageName());
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(match,
                new ComponentName(mApp, MediaService.class), binder);
    }

    /**
     * Hands the intent the client bound with to the service's onBind.
     */
    protected void deliverBind() {
        Intent intent = shadowOf(mApp).getNextStartedService();
        mServiceController.get().onBind(intent);
    }

    /**
     * init, start and bind, then wait for the CDE start result.
     */
    protected void startCmf(String params) throws Exception {
        CmfHelper.init(mApp, params);
        prepareMediaServiceBinding();
        CmfHelper.getInstance().setOnStartStatusChangeListener(mStatusListener);
        CmfHelper.getInstance().start();
        deliverBind();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the clock on, running what falls due on the main looper.
     */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper until the condition holds, for work done on other threads.
     */
    protected static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The content view of a started activity, where the video views go.
     */
    protected FrameLayout newContainer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        return container;
    }

    /**
     * The surface of a VideoViewImpl appears, as the window would make it.
     */
    protected static void createSurface(android.view.SurfaceView view, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, width, height);
    }

    protected File newFile(String name, int size) throws IOException {
        File file = new File(mTemp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31);
        }
        out.write(data);
        out.close();
        return file;
    }

    protected static Object getField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
