/*
 * Shows a picture behind a fixed square frame and lets the user drag and pinch it, then clip()
 * renders what lies under the frame into a new bitmap. setImageSrc decodes the picture twice: once
 * for its bounds, then sampled down. fitToFrame scales and centers the picture to cover the frame
 * whenever the bitmap or the view size changes. One Matrix is shared by the ImageView, the gesture
 * handlers and clip(), so the crop matches what is on screen. After every drag or pinch step,
 * keepFrameCovered pulls the picture back over the frame, and the inner FrameView draws the dim
 * mask and outline on top.
 */
package com.t4f.tgs.sdkfileserver.profile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.t4f.debug.Debug;
import com.t4f.tgs.sdkfileserver.profile.utils.FileURIUtil;
import com.t4f.utils.Utils;

import java.io.InputStream;

/**
 * 裁剪控件：图片铺满中间的裁剪框，可拖动和缩放，clip() 返回框内的图片。
 * android:tag="circle" 时裁剪框画成圆形，否则为方形。
 */
public class ClipViewLayout extends FrameLayout {
    private static final String TAG = "SDKFileServer";
    // 解码后图片最长边
    private static final int MAX_DECODE_EDGE = 2048;

    private final ImageView imageView;
    /**
     * Maps bitmap pixels to view coordinates; fitToFrame resets it, pinch and drag change it in
     * place, and clip() reads it.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Crop square in view coordinates; it stays empty until onSizeChanged runs, and while it is
     * empty fitToFrame and clip() do nothing.
     */
    private final RectF frame = new RectF();
    /**
     * Read from the tag once in the constructor, so a later tag change has no effect; only the
     * drawn outline depends on it, and clip() still returns the full square.
     */
    private final boolean circle;
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    /**
     * Last pointer position, used to turn each move into a delta; set again on every ACTION_DOWN.
     */
    private float lastX;
    private float lastY;

    public ClipViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        circle = "circle".equals(getTag());
        imageView = new ImageView(context);
        // MATRIX makes the ImageView draw with the matrix set here instead of fitting the image
        // itself.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the image view so the mask is drawn on top of the picture.
        addView(new FrameView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales around the pinch focus point; keepFrameCovered then undoes any shrink
                // below the frame and closes any gap at the edges.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                keepFrameCovered();
                return true;
            }
        });
    }

    /**
     * 加载图片并铺满裁剪框；图片无法读取时不显示，clip() 返回 null。
     */
    public void setImageSrc(Uri uri) {
        // Cleared first so that a failed load leaves no earlier picture behind.
        bitmap = null;
        InputStream in = null;
        try {
            // The first pass reads only the dimensions, so the sample size is chosen before any
            // pixels are allocated.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = getContext().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            // The bounds pass has consumed the stream, so a fresh one is opened for the real
            // decode.
            Utils.closeSafe(in);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = FileURIUtil.calculateSafeSampleSize(bounds.outWidth, bounds.outHeight, MAX_DECODE_EDGE);
            in = getContext().getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Debug.D(TAG, "ClipViewLayout cannot read " + uri + ": " + e);
        } finally {
            Utils.closeSafe(in);
        }
        // Runs after a failure too, so a null bitmap clears the view, and fitToFrame then returns
        // early.
        imageView.setImageBitmap(bitmap);
        fitToFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The frame side is the shorter view side less 40 dp on each edge; e.g. 1080x1920 px at
        // density 2.625 gives 1080 - 210 = 870 px, and the frame is placed at left 105.
        float side = Math.min(w, h) - 2 * 40 * getResources().getDisplayMetrics().density;
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        fitToFrame();
    }

    private void fitToFrame() {
        if (bitmap == null || frame.isEmpty()) {
            return;
        }
        // Taking the larger ratio makes the picture cover the frame and overhang on the longer
        // axis; e.g. an 800x600 bitmap in an 870 frame gives max(1.0875, 1.45) = 1.45, so it is
        // shown at 1160x870.
        float scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        // Centers the scaled picture on the frame; in the example above, the 1160 px width
        // overhangs by 145 px on each side.
        matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2, frame.centerY() - bitmap.getHeight() * scale / 2);
        imageView.setImageMatrix(matrix);
    }

    /**
     * 缩放不小于铺满裁剪框，平移不露出框外的空白。
     */
    private void keepFrameCovered() {
        // Maps the bitmap's own bounds through the current matrix to get where it is drawn now.
        RectF shown = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(shown);
        if (shown.width() < frame.width() || shown.height() < frame.height()) {
            // Scales back up around the frame center just enough for the smaller side to fill the
            // frame; e.g. a shown width of 600 against an 870 frame gives 1.45.
            float grow = Math.max(frame.width() / shown.width(), frame.height() / shown.height());
            matrix.postScale(grow, grow, frame.centerX(), frame.centerY());
            shown.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(shown);
        }
        // If the left edge has moved inside the frame, shift left to meet it; otherwise shift
        // right only when the right edge has. After the scale step the picture is at least
        // frame-sized, so at most one side can have a gap.
        float dx = shown.left > frame.left ? frame.left - shown.left : Math.max(0, frame.right - shown.right);
        float dy = shown.top > frame.top ? frame.top - shown.top : Math.max(0, frame.bottom - shown.bottom);
        matrix.postTranslate(dx, dy);
        imageView.setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            // With no picture the touch is not consumed, so the view neither drags nor scales.
            return false;
        }
        // Every event goes to the scale detector first so it can follow pinches.
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            lastX = event.getX();
            lastY = event.getY();
            keepFrameCovered();
        }
        return true;
    }

    /**
     * 返回裁剪框内的图片，没有图片或失败时返回 null。
     */
    public Bitmap clip() {
        if (bitmap == null || frame.isEmpty()) {
            return null;
        }
        try {
            // The output size equals the frame in view pixels, so the crop's resolution follows
            // the screen, not the source picture.
            Bitmap clipped = Bitmap.createBitmap(Math.round(frame.width()), Math.round(frame.height()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(clipped);
            // White fills any part of the output the picture does not cover.
            canvas.drawColor(Color.WHITE);
            // Shifting by the frame origin puts the frame's top-left corner at the output's
            // origin, so drawing with the view matrix reproduces exactly what the frame shows.
            canvas.translate(-frame.left, -frame.top);
            canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            return clipped;
        } catch (Throwable e) {
            Debug.D(TAG, "ClipViewLayout clip failed: " + e);
            return null;
        }
    }

    /**
     * 裁剪框外的半透明遮罩和框线
     */
    private class FrameView extends View {
        private final Paint mask = new Paint();
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

        FrameView(Context context) {
            super(context);
            // Semi-opaque black for the area outside the frame.
            mask.setColor(0xAA000000);
            border.setColor(Color.WHITE);
            border.setStyle(Paint.Style.STROKE);
            // The outline is 2 dp wide.
            border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Path hole = new Path();
            if (circle) {
                hole.addCircle(frame.centerX(), frame.centerY(), frame.width() / 2, Path.Direction.CW);
            } else {
                hole.addRect(frame, Path.Direction.CW);
            }
            Path outside = new Path();
            outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            // The whole view minus the hole leaves only the area around the frame to dim; the
            // circle uses the frame width as its diameter.
            outside.op(hole, Path.Op.DIFFERENCE);
            canvas.drawPath(outside, mask);
            canvas.drawPath(hole, border);
        }
    }
}
