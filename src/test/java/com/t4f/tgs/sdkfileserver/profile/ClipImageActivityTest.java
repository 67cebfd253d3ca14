/*
 * Robolectric tests that open ClipImageActivity with an image Uri, a type and an optional
 * ProfileTailorConfig, then press its buttons or drag its crop view. Each test checks what comes
 * back: the result code, the file or error text in the result intent, and whether the activity is
 * finishing. The start helper fully sets up the activity, and picture supplies a readable image,
 * so every test begins from a resumed screen unless it passes its own Uri.
 */
package com.t4f.tgs.sdkfileserver.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.minelor.odin.kingdomguard.RunApp;
import com.t4f.android.R;
import com.t4f.tgs.sdkfileserver.profile.view.ClipViewLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipImageActivityTest {
    /**
     * setup() runs create, start and resume, so the views exist before a test clicks them; a null
     * config goes into the "tailor_config" extra as is.
     */
    private static Activity start(Uri image, int type, ProfileTailorConfig config) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipImageActivity.class)
                .setData(image).putExtra("type", type).putExtra("tailor_config", config);
        return Robolectric.buildActivity(ClipImageActivity.class, intent).setup().get();
    }

    /**
     * Every call writes the 600 by 500 picture to the same p.jpg in the cache directory, so a
     * later call replaces the earlier file.
     */
    private static Uri picture() throws Exception {
        return Uri.fromFile(RunApp.writeNoisyPicture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg"), 600, 500));
    }

    @Test
    public void okReturnsAJpegWithinTheConfiguredSize() throws Exception {
        // The assertions below treat the 20000 given to ProfileTailorConfig as a ceiling in bytes
        // on the saved JPEG.
        Activity activity = start(picture(), ClipImageActivity.TYPE_WECHAT, new ProfileTailorConfig(20000));
        activity.findViewById(R.id.bt_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File file = new File(shadowOf(activity).getResultIntent().getData().getPath());
        // For example cropped_12_for_34.jpg matches: the literal parts with digits between.
        assertTrue(file.getName().matches("cropped_\\d+_for_\\d+\\.jpg"));
        assertTrue(file.length() > 0 && file.length() <= 20000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelAndBackGiveResultCanceled() throws Exception {
        // Each button gets a new activity, because the first click finishes the one it was pressed
        // on.
        for (int button : new int[] {R.id.btn_cancel, R.id.iv_back}) {
            Activity activity = start(picture(), ClipImageActivity.TYPE_QQ, null);
            activity.findViewById(button).performClick();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void unreadableImageGivesTheCropError() {
        // The file does not exist, so no bitmap can be read; the screen still opens, and the
        // failure only shows once OK is pressed.
        Activity activity = start(Uri.fromFile(new File("/no/such/picture.jpg")), ClipImageActivity.TYPE_QQ, null);
        activity.findViewById(R.id.bt_ok).performClick();
        assertEquals(ClipImageActivity.RESULT_ERROR_CROP_PHOTO, shadowOf(activity).getResultCode());
        assertEquals("zoomedCropBitmap == null",
                shadowOf(activity).getResultIntent().getStringExtra(ClipImageActivity.EXTRA_ERROR_CROP_PHOTO_KEY));
    }

    @Test
    public void eachTypeShowsItsOwnCropView() throws Exception {
        Activity qq = start(picture(), ClipImageActivity.TYPE_QQ, null);
        assertEquals(View.VISIBLE, qq.findViewById(R.id.clipViewLayout1).getVisibility());
        assertEquals(View.GONE, qq.findViewById(R.id.clipViewLayout2).getVisibility());
        assertEquals("circle", qq.findViewById(R.id.clipViewLayout1).getTag());

        Activity wechat = start(picture(), ClipImageActivity.TYPE_WECHAT, null);
        assertEquals(View.GONE, wechat.findViewById(R.id.clipViewLayout1).getVisibility());
        assertEquals(View.VISIBLE, wechat.findViewById(R.id.clipViewLayout2).getVisibility());
        assertEquals("square", wechat.findViewById(R.id.clipViewLayout2).getTag());
    }

    @Test
    public void draggingNeverUncoversTheFrame() throws Exception {
        Activity activity = start(picture(), ClipImageActivity.TYPE_QQ, null);
        ClipViewLayout clip = activity.findViewById(R.id.clipViewLayout1);
        // The three events share one down time and follow 10 ms apart: a press at (10, 10), then a
        // move of about 1990 pixels to the right on the same row, far more than the picture is
        // wide, so only a limit on the offset keeps the image under the frame.
        long now = SystemClock.uptimeMillis();
        clip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        clip.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 2000, 10, 0));
        clip.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 2000, 10, 0));

        Bitmap clipped = clip.clip();
        // The clip is painted white before the image: white at the frame's edge would mean the
        // drag moved the image off it.
        for (int y = 0; y < clipped.getHeight(); y += 20) {
            assertNotEquals(0xffffffff, clipped.getPixel(0, y));
        }
    }
}
