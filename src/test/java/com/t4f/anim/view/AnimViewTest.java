/*
 * Exercises the animation views made by AnimViewFactory. Each test records every status code the
 * view reports through its listener, drives playback through the IAnimView calls, and compares the
 * recorded codes in order. The video view is driven by calling its prepared and error listeners
 * through Robolectric's shadow. The loader test turns MediaSource values into Uris.
 */
package com.t4f.anim.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.t4f.anim.loader.DefaultVideoContentLoader;
import com.t4f.anim.source.MediaSource;
import com.t4f.anim.util.MediaPathResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Registers a listener that appends each status code in the order reported, and returns the
     * live list so later checks see every code added after this call.
     */
    private static List<Integer> record(IAnimView view) {
        List<Integer> statuses = new ArrayList<>();
        view.setStatusListener(status -> statuses.add(status.getStatus()));
        return statuses;
    }

    @Test
    public void videoPlaysPausesResumesAndStopsWithEachStatus() throws Exception {
        IAnimView view = AnimViewFactory.create(activity, IAnimView.MediaType.VIDEO);
        assertTrue(view instanceof CropVideoView);
        List<Integer> statuses = record(view);

        view.prepare(MediaPathResolver.resolve("ASSET://anim/loading.mp4"));
        CropVideoView video = (CropVideoView) view;
        String uri = shadowOf(video).getVideoURIString();
        // A player is obtained for the view's URI and handed to the view's prepared listener, as
        // when playback becomes ready; the view must then set that player to loop.
        android.media.MediaPlayer player = com.minelor.odin.kingdomguard.RunApp.preparedPlayer(uri);
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        view.forcePlay();
        view.handlePause();
        view.handleResume();
        final boolean[] released = new boolean[1];
        // Destroy reports back through a callback, so the test sleeps 200 ms and then runs the
        // main looper, letting a callback posted there run before released is checked.
        view.handleDestroyAsync(() -> released[0] = true);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        // prepared -> ready, forcePlay -> playing, pause -> paused, resume -> playing, destroy -> paused
        assertEquals(List.of(1, 2, 3, 2, 3), statuses);
        assertTrue(released[0]);
        assertEquals(3, view.getStatus().getStatus());
    }

    @Test
    public void unknownAssetAndPlayerErrorsReachTheErrorStatus() {
        IAnimView view = AnimViewFactory.create(activity, IAnimView.MediaType.VIDEO);
        List<Integer> statuses = record(view);
        // An asset that does not exist reports only the error status, -1.
        view.play(MediaSource.asset("anim/missing.mp4"));
        assertEquals(List.of(-1), statuses);

        view.play(MediaSource.asset("anim/loading.mp4"));
        // The codes 1 and -1004 are MediaPlayer's MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO, and the
        // error listener must add -1 after the statuses from the second play.
        shadowOf((CropVideoView) view).getOnErrorListener().onError(null, 1, -1004);
        assertEquals(List.of(-1, 0, 2, -1), statuses);
    }

    @Test
    public void gifStandInTracksStatusWithoutDrawing() {
        IAnimView view = AnimViewFactory.create(activity, IAnimView.MediaType.GIF);
        assertTrue(view instanceof GifImageView);
        List<Integer> statuses = record(view);
        view.playFirstFrame(MediaSource.asset("anim/loading.gif"));
        view.forcePlay();
        final Thread[] callbackThread = new Thread[1];
        // For the GIF view, the destroy callback has already run on the calling thread when
        // handleDestroyAsync returns, with no looper idling needed.
        view.handleDestroyAsync(() -> callbackThread[0] = Thread.currentThread());
        assertEquals(List.of(2, 0, 2, 3), statuses);
        assertEquals(Thread.currentThread(), callbackThread[0]);
        // A null media type gives null instead of a view.
        assertNull(AnimViewFactory.create(activity, null));
    }

    @Test
    public void loaderOpensExternalContentAndMissingRawSources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DefaultVideoContentLoader loader = new DefaultVideoContentLoader();

        File external = new File(context.getExternalFilesDir(null), "download/intro.mp4");
        external.getParentFile().mkdirs();
        Files.write(external.toPath(), new byte[] {1});
        // An existing external file loads as a file Uri of its canonical path.
        assertEquals(Uri.fromFile(external.getCanonicalFile()), loader.load(context, MediaSource.externalFiles("download/intro.mp4")));

        // A file source holding a content URI string is returned unchanged as a Uri.
        assertEquals("content://media/external/video/media/3",
                loader.load(context, MediaSource.file("content://media/external/video/media/3")).toString());

        try {
            // A raw resource name the app does not have is refused with its name in the message.
            loader.load(context, MediaSource.raw("intro"));
            throw new AssertionError("a raw resource that the app lacks was opened");
        } catch (IllegalArgumentException expected) {
            assertEquals("raw resource not found: intro", expected.getMessage());
        }
    }
}
