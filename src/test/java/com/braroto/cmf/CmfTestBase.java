/*
 * Base for the Robolectric tests of the library. setUpCmf resets the library's static state and
 * gives the app its permissions and a connected Wi-Fi network. Helpers start the library against
 * one StandInServer shared by the whole JVM, and tearDownCmf destroys the service and clears the
 * server's per-test files. A typical test calls startCmf and then checks mStatus, mEvents or
 * reports(kind). Work done on other threads becomes visible only after the main looper is idled,
 * as waitFor does, and reports are told apart by the per-test mAppId.
 */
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
import com.braroto.cmf.core.widget.VideoViewImpl;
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

import standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part for the tests: a connected network, a fresh library per test (its singletons
 * live across Robolectric tests), the service binding that Android would do, surfaces, and
 * waiting for work that other threads post to the main looper. One stand-in server serves all
 * tests of the JVM, since the policy URL is fixed when its class loads; each test has its own
 * app id, which tells its reports apart.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CmfTestBase {

    /**
     * Each test's private folder, removed after the test; newFile writes here.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private static StandInServer sServer;
    protected static File sServerDir;
    /**
     * JUnit makes a new instance for each test method, so every test's id takes the next number.
     */
    private static int sTestCount;

    protected Application mApp;
    /**
     * For example "t3x" followed by the nanoTime. reports() picks out this test's lines by this
     * id.
     */
    protected final String mAppId = "t" + (++sTestCount) + "x" + System.nanoTime();
    protected ServiceController<MediaService> mServiceController;

    /**
     * The start results, in order, e.g. "linkshell 0", "cde 0", "disconnected".
     */
    protected final List<String> mStatus = new ArrayList<String>();

    /**
     * Records each callback as one string, so a test can compare the whole sequence with a list.
     */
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
        // Setting the CMF_LOG environment variable sends Robolectric's log output to stdout.
        if (System.getenv("CMF_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // These are cleared by reflection before anything else, so init in this test builds a new
        // library instead of reusing the last test's one.
        setStatic(CmfHelper.class, "sInstance", null);
        setStatic(CmfHelperImpl.class, "sSingleton", null);
        setStatic(LibraryHelper.class, "sPriorityLoadExternalLib", false);
        LocalUrlUtils.setCdePort(0);
        // Normal permissions are granted at install.
        shadowOf(mApp).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK");
        // With ACCESS_NETWORK_STATE granted above and a connected Wi-Fi network,
        // NetworkUtils.detectNetwork reads NETWORK_TYPE_WIFI.
        setNetworkConnected(true);
    }

    /**
     * The stand-in server; its folders are media/ and apks/, with policy.json and reports.txt.
     */
    protected static synchronized StandInServer server() throws IOException {
        // Started once, on first use and under the class lock; later calls and later tests reuse
        // the same server and folder.
        if (sServer == null) {
            sServerDir = Files.createTempDirectory("standin").toFile();
            new File(sServerDir, "media").mkdirs();
            new File(sServerDir, "apks").mkdirs();
            // Port 0 is passed, and the real port is read back with getPort, which params and
            // serverUrl use.
            sServer = StandInServer.start(0, new File(sServerDir, "media"), new File(sServerDir, "policy.json"),
                    new File(sServerDir, "apks"), new File(sServerDir, "reports.txt"));
        }
        return sServer;
    }

    /**
     * A file of the stand-in server's folder, e.g. "media/clip.mp4" or "policy.json".
     */
    protected static File serverFile(String name) throws IOException {
        server();
        return new File(sServerDir, name);
    }

    /**
     * The start parameters for the stand-in server and this test's app id, then extra ones.
     */
    protected String params(String extra) throws IOException {
        return "root_domain=127.0.0.1:" + server().getPort() + "&app_id=" + mAppId
                + (extra.isEmpty() ? "" : "&" + extra);
    }

    protected void initCmf(String extra) throws IOException {
        CmfHelper.init(mApp, params(extra));
    }

    /**
     * The lines this test's app sent to the stand-in server, of one kind ("play", "heartbeat",
     * "error", "action", "policy", "upgrade").
     */
    protected List<String> reports(String kind) throws IOException {
        List<String> lines = new ArrayList<String>();
        // The whole file is read on each call, so lines the server added since the last call are
        // included. A missing file gives an empty list.
        File file = new File(sServerDir, "reports.txt");
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                // A line counts when it starts with the kind and a space and holds this test's id
                // under either spelling of the key.
                if (line.startsWith(kind + " ") && (line.contains("appid=" + mAppId) || line.contains("appId=" + mAppId))) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    @After
    public void tearDownCmf() throws IOException {
        if (mServiceController != null) {
            mServiceController.destroy();
            mServiceController = null;
        }
        if (sServerDir != null) {
            // Uploaded apks and the policy file are removed so the next test starts with neither.
            // Media files stay for the rest of the JVM.
            for (File apk : new File(sServerDir, "apks").listFiles()) {
                apk.delete();
            }
            new File(sServerDir, "policy.json").delete();
            sServer.setUptype(0);
        }
    }

    protected void setNetworkConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected gives a Wi-Fi NetworkInfo in the CONNECTED state. Disconnected leaves no
        // active network, which detectNetwork reads as NETWORK_TYPE_NONE.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * As Android would: once the client binds MediaService, the service is created, gets the
     * client's intent in onBind, and its binder reaches the client's connection.
     */
    protected void prepareMediaServiceBinding() throws Exception {
        // The service is created before the client binds. Its binder is read from private fields
        // by reflection.
        mServiceController = Robolectric.buildService(MediaService.class).create();
        Object cdeService = getField(mServiceController.get(), "mPluginService");
        IBinder binder = (IBinder) getField(cdeService, "mCmfBinder");
        Intent match = new Intent().setClass(mApp, MediaService.class).setPackage(mApp.getPackageName());
        // From here on, a bindService call with a matching intent gets this binder on its
        // connection, so this must run before the library binds.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(match,
                new ComponentName(mApp, MediaService.class), binder);
    }

    /**
     * Hands the intent the client bound with to the service's onBind.
     */
    protected void deliverBind() {
        // The intent the client used, as the shadow recorded it, so onBind sees exactly what the
        // client sent.
        Intent intent = shadowOf(mApp).getNextStartedService();
        mServiceController.get().onBind(intent);
    }

    /**
     * init, start and bind, then wait for the CDE start result.
     */
    protected void startCmf(String params) throws Exception {
        initCmf(params);
        prepareMediaServiceBinding();
        // The listener is set before start, so no start result is missed.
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
        // Each round idles the main looper, checks the condition and then sleeps 20 ms, so 2000 ms
        // allows about 100 rounds. The check comes before the timeout test, so a condition met on
        // the last round still passes.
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
        // setup takes the activity through create, start and resume before the container is put in
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        return container;
    }

    /**
     * The events of the views made by playInView, e.g. "prepared", "overload 0", "error 1 ...".
     */
    protected final List<String> mEvents = new ArrayList<String>();

    /**
     * Plays the source in a new VideoViewImpl, as an app would, once its surface exists.
     */
    protected VideoViewImpl playInView(MediaSource source, int decoderType) {
        FrameLayout container = newContainer();
        VideoViewImpl view = new VideoViewImpl(container.getContext(), decoderType, 0);
        container.addView(view);
        // The listeners go on before the source and start, so no event from preparation onward is
        // missed.
        view.setOnPreparedListener(mp -> mEvents.add("prepared"));
        view.setOnCompletionListener(mp -> mEvents.add("completion"));
        view.setOnDecoderChangedListener(type -> mEvents.add("decoder " + type));
        view.setOnTrySoftDecoderListener(type -> mEvents.add("trySoft " + type));
        view.setOnOverloadProtectedListener(code -> mEvents.add("overload " + code));
        view.setOnInfoListener((mp, what, extra) -> mEvents.add("info " + what));
        view.setOnErrorListener((mp, what, extra) -> mEvents.add("error " + what + " " + extra));
        view.setVideoSource(source);
        view.start();
        // The surface appears only after start, at a size of 0 x 0.
        createSurface(view, 0, 0);
        idle();
        return view;
    }

    /**
     * The surface of a VideoViewImpl appears, as the window would make it.
     */
    protected static void createSurface(android.view.SurfaceView view, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The callbacks are copied to an array first, so one that adds or removes callbacks while
        // it handles surfaceCreated cannot disturb the loop.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, width, height);
    }

    /**
     * The surface takes the size that the view fixed for its video, as the window would.
     */
    protected static void resizeSurface(android.view.SurfaceView view, int width, int height) {
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, width, height);
    }

    protected File newFile(String name, int size) throws IOException {
        return writeFile(new File(mTemp.getRoot(), name), size);
    }

    /**
     * A media file of the stand-in server, at http://127.0.0.1:<port>/media/<name>.
     */
    protected static File newServerMedia(String name, int size) throws IOException {
        // Unlike newFile, this file stays in the server's media folder for every later test in the
        // JVM.
        return writeFile(serverFile("media/" + name), size);
    }

    private static File writeFile(File file, int size) throws IOException {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // A fixed pattern lets a test compare downloaded bytes: each value is i * 31 cut to
            // its low eight bits, so i = 9 gives 279, stored as 23.
            data[i] = (byte) (i * 31);
        }
        Files.write(file.toPath(), data);
        return file;
    }

    protected static String serverUrl(String path) throws IOException {
        return "http://127.0.0.1:" + server().getPort() + path;
    }

    /**
     * GETs the URL as a player or the app would; the body, or null for a status other than 200.
     */
    protected static byte[] httpGet(String url) throws IOException {
        // No timeouts are set, so the call waits as long as the server takes.
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try {
            if (conn.getResponseCode() != 200) {
                return null;
            }
            java.io.InputStream in = conn.getInputStream();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    protected static Object getField(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target is how reflection sets a static field; setAccessible above lets private
        // fields be written.
        field.set(null, value);
    }
}
