/*
 * Runs ExampleActivity inside Robolectric's simulated device. The test first shapes the device: it
 * grants permissions, sets an active Wi-Fi network, adds an AVC codec, and installs a media-info
 * provider that fails unless the source really exists. All of this happens before
 * controller.setup(), so the activity's onCreate and CmfHelper.init see it. The test then creates
 * MediaService, registers its inner binder for the bind intent, launches the activity, and hands
 * the video view a surface. Finally it advances the main looper in 50 ms steps until the activity
 * finishes or a deadline passes, and tears down the activity before the service.
 */
package com.braroto.cmf.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.braroto.cmf.MediaService;
import com.braroto.cmf.core.widget.VideoViewImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * The Android host of the example, in Robolectric, and no more: it starts ExampleActivity, binds
 * MediaService for it, gives the window's surfaces and an H.264 decoder, lets the system decoder
 * open the source, and runs the main looper until the activity finishes or the media's length has
 * passed. Arguments come as system properties: example.source, example.decoder, example.texture,
 * example.transfer, example.server.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Used when the source has no all-digit duration parameter.
     */
    private static final long DEFAULT_LENGTH_MS = 5000;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String source = System.getProperty("example.source");
        // The same length sets the fake media's duration and the loop deadline.
        long length = lengthOf(source);

        // The device: a Wi-Fi network, the normal permissions, a hardware H.264 decoder, and a
        // system decoder that opens what exists.
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.WAKE_LOCK");
        // The network info is CONNECTED, TYPE_WIFI with subtype 0, and available.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // One hardware-accelerated AVC decoder up to 1920x1080, with no profile levels and only
        // the flexible YUV420 colour format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.example.avc.decoder")
                .setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // The provider reads the URL from the data source's private "dataSource" field. Throwing
        // here makes the shadow player fail to open the source. Otherwise the media gets the
        // computed length as its duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            String url = ReflectionHelpers.getField(dataSource, "dataSource");
            if (!exists(url)) {
                throw new IllegalArgumentException("cannot open " + url);
            }
            return new ShadowMediaPlayer.MediaInfo((int) length, 0);
        });

        // Android binds MediaService when the app asks for it; unbinding does not call
        // onServiceDisconnected there.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // create() runs MediaService.onCreate, which builds the plugin service. The binder is then
        // read reflectively through the mPluginService and mCmfBinder fields.
        ServiceController<MediaService> service = Robolectric.buildService(MediaService.class).create();
        IBinder binder = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "mPluginService"),
                "mCmfBinder");
        // bindService calls whose intent matches this class-and-package intent receive that
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClass(app, MediaService.class).setPackage(app.getPackageName()),
                new ComponentName(app, MediaService.class), binder);

        Intent intent = new Intent(app, ExampleActivity.class)
                .putExtra("source", source)
                .putExtra("decoder", Integer.getInteger("example.decoder", 2))
                .putExtra("texture", Boolean.getBoolean("example.texture"))
                .putExtra("transfer", Boolean.getBoolean("example.transfer"))
                .putExtra("server", System.getProperty("example.server", "127.0.0.1:8090"));
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent);
        // setup() drives the activity through create, start and resume, so CmfHelper.init and
        // start() run here.
        controller.setup();
        // If the library started the service, its intent is passed to onBind directly;
        // getNextStartedService returns null when nothing was started.
        Intent bound = shadowOf(app).getNextStartedService();
        if (bound != null) {
            service.get().onBind(bound);
        }

        // The window gives the video view its surface, sized as the view asks.
        View view = find(controller.get().getWindow().getDecorView());
        if (view instanceof TextureView) {
            ((TextureView.SurfaceTextureListener) view).onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        } else {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // The callbacks are copied to an array first, so a callback that adds or removes
            // callbacks during surfaceCreated does not disturb the iteration.
            for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                callback.surfaceCreated(holder);
            }
        }

        // Starting at -1 makes the first pass emit a surface change for whatever size the view
        // reports, 0x0 included.
        int width = -1;
        int height = -1;
        // The deadline is wall-clock time: length plus 5000 ms, so duration=8000 allows 13
        // seconds.
        long end = System.currentTimeMillis() + length + 5000;
        Activity activity = controller.get();
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            // The real sleep lets background threads progress, and idleFor advances the looper
            // clock by the same 50 ms, so the 1000 ms position print fires about every 20 passes.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Only the SurfaceView view is told about size changes; the TextureView path keeps its
            // 1280x720 surface.
            if (view instanceof VideoViewImpl) {
                VideoViewImpl videoView = (VideoViewImpl) view;
                if (videoView.getVideoWidth() != width || videoView.getVideoHeight() != height) {
                    width = videoView.getVideoWidth();
                    height = videoView.getVideoHeight();
                    shadowOf(videoView).getFakeSurfaceHolder().emitSurfaceChanged(0, width, height);
                }
            }
        }
        // Destroying the activity runs its onDestroy, which stops the helper. The looper is
        // drained next so that posted work finishes before the service is destroyed.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
    }

    /**
     * Depth-first search returning the first SurfaceView or TextureView, or null when the tree has
     * none.
     */
    private static View find(View view) {
        if (view instanceof SurfaceView || view instanceof TextureView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The media's length: its duration= value when given, else a default.
     */
    private static long lengthOf(String source) {
        // "/sdcard/a.mp4?duration=8000" gives 8000, while "duration=8s" fails the digit match and
        // gives 5000. A digit string beyond long's range makes parseLong throw.
        String duration = Uri.parse(source).getQueryParameter("duration");
        return duration != null && duration.matches("\\d+") ? Long.parseLong(duration) : DEFAULT_LENGTH_MS;
    }

    private static boolean exists(String url) {
        try {
            if (url.startsWith("http://")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("HEAD");
                boolean ok = conn.getResponseCode() == 200;
                conn.disconnect();
                return ok;
            }
            String path = url.startsWith("file://") ? Uri.parse(url).getPath() : url.split("\\?")[0];
            return new File(path).isFile();
        } catch (Exception e) {
            return false;
        }
    }
}
