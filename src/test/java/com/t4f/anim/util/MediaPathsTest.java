package com.t4f.anim.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.t4f.anim.source.MediaSource;
import com.t4f.tgs.sdkfileserver.profile.utils.FileURIUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * NATIVE graphics mode makes Bitmap creation, PNG compression and BitmapFactory decoding do real
 * work, which the sampling test reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPathsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void assertRejected(String path, String message) {
        // Passes only when resolve throws IllegalArgumentException with exactly this message; the
        // AssertionError thrown when a path is accepted is not caught by that catch.
        try {
            MediaPathResolver.resolve(path);
            throw new AssertionError("accepted " + path);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void gamePathsResolveToSourcesAndBadOnesAreRefused() {
        MediaSource asset = MediaPathResolver.resolve("  asset:///anim/loading.mp4 ");
        assertEquals(MediaSource.SourceType.ASSET, asset.getSourceType());
        assertEquals("anim/loading.mp4", asset.getValue());
        MediaSource data = MediaPathResolver.resolve("DATA://\\download/intro.mp4");
        assertEquals(MediaSource.SourceType.EXTERNAL_FILES, data.getSourceType());
        assertEquals("download/intro.mp4", data.getValue());

        // Each refused input has its own message: an empty path, an unknown scheme, no prefix at
        // all, a .. inside an asset path, and a DATA path that is empty once its slash is dropped.
        assertRejected("", "path is empty for MediaPathResolver");
        assertRejected("http://host/a.mp4", "unsupported media path prefix: http");
        assertRejected("anim/loading.mp4", "media path must start with ASSET:// or DATA://");
        assertRejected("ASSET://../secret", "asset path must not contain '..': ../secret");
        assertRejected("DATA:///", "value is empty for source type: EXTERNAL_FILES");
    }

    @Test
    public void assetIsCopiedToCacheOnceUnderItsHashedName() throws Exception {
        // The copy lands directly in the cache directory, named from asset_, the base name, 16 hex
        // digits and the original extension.
        File copy = AssetCopyUtil.copyAssetToCache(context, "anim/loading.mp4");
        assertEquals(context.getCacheDir(), copy.getParentFile());
        assertTrue(copy.getName().matches("asset_loading_[0-9a-f]{16}\\.mp4"));
        byte[] bytes = Files.readAllBytes(copy.toPath());
        try (java.io.InputStream in = context.getAssets().open("anim/loading.mp4")) {
            assertEquals(in.available(), bytes.length);
        }
        // The copy's time is moved back 10 seconds. A second call then returns the same file and
        // leaves that time unchanged, which shows an existing copy is reused rather than written
        // again.
        long modified = copy.lastModified();
        copy.setLastModified(modified - 10_000);
        assertEquals(copy, AssetCopyUtil.copyAssetToCache(context, "anim/loading.mp4"));
        assertEquals(modified - 10_000, copy.lastModified());
    }

    @Test
    public void externalFilesResolveOnlyToExistingFilesUnderTheBase() throws Exception {
        File base = context.getExternalFilesDir(null);
        File clip = new File(base, "download/intro.mp4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[] {1, 2, 3});
        // A real file is written under the external files directory, and resolving its relative
        // path must give the canonical file.
        assertEquals(clip.getCanonicalFile(), ExternalFilesResolver.resolveFileInExternalFiles(context, "download/intro.mp4"));
        // Three inputs are refused: a path whose .. climbs out of the base, a file that does not
        // exist, and a blank path.
        for (String[] bad : new String[][] {
                {"download/../../escape.mp4", "relative path escapes base dir: download/../../escape.mp4"},
                {"download/missing.mp4", "target file does not exist or is not a file: download/missing.mp4"},
                {" ", "relativePath is empty for EXTERNAL_FILES"}}) {
            try {
                ExternalFilesResolver.resolveFileInExternalFiles(context, bad[0]);
                throw new AssertionError("accepted " + bad[0]);
            } catch (IllegalArgumentException e) {
                assertEquals(bad[1], e.getMessage());
            }
        }
    }

    @Test
    public void fileUrisGivePathsAndDownsampledBytes() throws Exception {
        File png = new File(context.getCacheDir(), "wide.png");
        // At 9000 by 8 pixels, the image is wider than the 4096 limit, so the sampled read has to
        // shrink it.
        Bitmap wide = Bitmap.createBitmap(9000, 8, Bitmap.Config.ARGB_8888);
        wide.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(png)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(png);
        assertEquals(png.getPath(), FileURIUtil.getRealFilePathFromUri(context, uri));
        // With true, the bytes are the file as stored, so their length matches the PNG on disk.
        assertEquals(png.length(), FileURIUtil.getByteArrayFromUri(context, uri, true).length);

        byte[] sampled = FileURIUtil.getByteArrayFromUri(context, uri, false);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(sampled, 0, sampled.length, options);
        // 9000 px is sampled by 4 to fit 4096, and a .png path is written back as PNG.
        assertEquals(2250, options.outWidth);
        assertEquals("image/png", options.outMimeType);
        // For 10000 by 3000 against 4096 the expected factor is 4: a factor of 2 would leave 5000,
        // still over the limit, while 4 gives 2500.
        assertEquals(4, FileURIUtil.calculateSafeSampleSize(10000, 3000, 4096));
        // A file URI whose file does not exist gives null rather than an exception.
        assertEquals(null, FileURIUtil.getByteArrayFromUri(context, Uri.fromFile(new File(png.getPath() + ".gone")), false));
    }

    @Test
    public void contentUriGivesTheDataColumnAndCheckDirPathCreatesTheFolder() {
        Uri content = Uri.parse("content://media/external/images/media/7");
        ContentProvider media = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                // The provider answers every query with one row holding the given path, using
                // whatever projection the caller asks for.
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[] {"/sdcard/DCIM/seven.jpg"});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        ShadowContentResolver.registerProviderInternal("media", media);
        assertEquals("/sdcard/DCIM/seven.jpg", FileURIUtil.getRealFilePathFromUri(context, content));
        // An http URI gives null.
        assertEquals(null, FileURIUtil.getRealFilePathFromUri(context, Uri.parse("http://host/a.png")));

        File dir = new File(context.getCacheDir(), "a/b/c");
        // checkDirPath creates every missing folder down to c and returns the path unchanged; an
        // empty path comes back empty.
        assertEquals(dir.getPath(), FileURIUtil.checkDirPath(dir.getPath()));
        assertTrue(dir.isDirectory());
        assertEquals("", FileURIUtil.checkDirPath(""));
    }
}
