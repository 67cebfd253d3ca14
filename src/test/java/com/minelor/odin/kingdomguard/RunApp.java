/*
 * Each test starts one part of the app under Robolectric, plays the part of the system or game
 * around it, and prints what it shows or returns; none of them asserts. Several tests use
 * CustomUnityPlayerActivity as the host activity, and the support tests get a local server from
 * SupportHost or QuestionnaireHost. The crop test writes its own JPEG. printTree is the shared
 * printer for view trees. preparedPlayer and writeNoisyPicture supply media the shadows do not
 * produce by themselves.
 */
package com.minelor.odin.kingdomguard;

import static android.content.Context.ACTIVITY_SERVICE;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelor.k1.CustomUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, one start a method, doing the host's part (what the game or
 * the system would do) and printing what shows or what came back. Run one with
 * {@code mvn -q test -Dtest='RunApp#launcher' -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void launcher() {
        // setup() takes the activity through create, start and resume; window focus is then
        // delivered by hand, and the 600 ms idle runs what the activity posts in response.
        ActivityController<CustomUnityPlayerActivity> controller =
                Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        controller.get().onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        Activity activity = controller.get();
        SurfaceView surface = activity.findViewById(activity.getResources()
                .getIdentifier("unitySurfaceView", "id", activity.getPackageName()));
        System.out.println("launcher: " + activity.getClass().getName() + " resumed");
        System.out.println("view tree:");
        printTree(activity.getWindow().getDecorView(), "  ");
        // Prints the requested format, sub-layer and background color beside the values they are
        // compared with, so the output reads without looking up constants.
        System.out.println("unity surface: format=" + org.robolectric.Shadows.shadowOf(surface).getFakeSurfaceHolder().getRequestedFormat()
                + " (TRANSLUCENT=" + android.graphics.PixelFormat.TRANSLUCENT + ")"
                + ", subLayer=" + org.robolectric.util.ReflectionHelpers.getField(surface, "mRequestedSubLayer") + " (media overlay=-1)"
                + ", background=" + ((android.graphics.drawable.ColorDrawable) surface.getBackground()).getColor());
        // Taking the activity down lets it hand back what it changed, such as the thread's
        // exception handler.
        controller.pause().stop().destroy();
    }

    @Test
    public void utilities() throws Exception {
        Activity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        // The system knows the APK's signing certificate; here the host gives one.
        org.robolectric.Shadows.shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("30820122300d06092a864886f70d0101")};
        // The hex text above is installed as the package's only signature, so both digest helpers
        // work on those bytes.
        System.out.println("getAppSignSha1: " + com.minelor.framework.utils.AppUtils.getAppSignSha1(activity).trim());
        // Newlines are removed so the joined result prints on one line.
        System.out.println("getAllAppSignSha1: " + com.minelor.framework.utils.AppUtils.getAllAppSignSha1(activity).replace("\n", ""));
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        // 6 GiB total and 2 GiB available: shifting left by 30 multiplies by 1,073,741,824.
        memory.totalMem = 6L << 30;
        memory.availMem = 2L << 30;
        org.robolectric.Shadows.shadowOf((android.app.ActivityManager) activity.getSystemService(ACTIVITY_SERVICE)).setMemoryInfo(memory);
        System.out.println("getDeviceInfo: " + com.sylatro.exlog.device.ExDeviceUtils.getDeviceInfo(activity));
        System.out.println("isVPNConnected: " + com.t4f.utils.TgsNetworkUtil.isVPNConnected(activity));

        java.io.File log = new java.io.File(activity.getCacheDir(), "logcat.enc");
        // The key and salt strings must match the ones passed to the reader below, or the file
        // will not decrypt.
        System.out.println("startLogging: " + com.sylatro.exlog.logcat.ExLogcatUtils.startLogging(log.getPath(), 1000, "key-one", "salt-two"));
        // The sleeps let logging run, then let it finish writing before the file is measured.
        Thread.sleep(1500);
        System.out.println("stopLogging: " + com.sylatro.exlog.logcat.ExLogcatUtils.stopLogging());
        Thread.sleep(500);
        System.out.println("encrypted file: " + log.length() + " bytes; decrypted:");
        // createDecInputReader is not public, so it is fetched by reflection and made accessible;
        // invoke gets a null target, so it must be static.
        java.lang.reflect.Method dec = com.sylatro.exlog.logcat.ExLogcatUtils.class.getDeclaredMethod(
                "createDecInputReader", java.io.InputStream.class, String.class, String.class);
        dec.setAccessible(true);
        try (java.io.BufferedReader reader = new java.io.BufferedReader((java.io.Reader) dec.invoke(null,
                new java.io.FileInputStream(log), "key-one", "salt-two"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // NUL characters are removed from each decrypted line before printing.
                System.out.println("  " + line.replace("\0", ""));
            }
        }

        // Reads FLAG_SECURE from the window attributes after setUp and again after clear, showing
        // what each call did to it.
        com.t4f.aics.utils.ScreenProtectionManager.setUp(activity);
        System.out.println("FLAG_SECURE after setUp: " + ((activity.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0));
        com.t4f.aics.utils.ScreenProtectionManager.clear(activity);
        System.out.println("FLAG_SECURE after clear: " + ((activity.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0));
    }

    @Test
    public void conflictDialog() {
        Activity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        // The null and 0 arguments are passed as given; the listener prints whichever callback the
        // dialog delivers.
        com.t4f.sdkgplay.gamesservices.AccountConflictDialog.showWithUnavailable(activity, null, null, 0,
                new com.t4f.sdkgplay.gamesservices.AccountConflictDialog.OnConflictResolved() {
                    @Override
                    public void onResolved(boolean confirmed) {
                        System.out.println("callback: onResolved(" + confirmed + ")");
                    }

                    @Override
                    public void onUnavailable() {
                        System.out.println("callback: onUnavailable()");
                    }
                });
        // Runs posted work so the dialog is showing before it is fetched.
        ShadowLooper.idleMainLooper();
        // getLatestDialog returns the dialog shown most recently; the cast to AlertDialog gives
        // access to its buttons.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("dialog shown over " + activity.getClass().getSimpleName() + ":");
        printTree(dialog.getWindow().getDecorView(), "  ");
        System.out.println("pressing \"" + dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText() + "\"");
        // Clicks the positive button as a tap would; the idle after it delivers any callback the
        // dialog posts.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anim() throws Exception {
        Activity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        // A VIDEO view is requested, and the cast to VideoView below relies on that.
        com.t4f.anim.view.IAnimView view = com.t4f.anim.view.AnimViewFactory.create(activity, com.t4f.anim.view.IAnimView.MediaType.VIDEO);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view.asView());
        view.setStatusListener(status -> System.out.println("  status -> " + status.getStatus()));
        System.out.println("created " + view.getClass().getSimpleName() + " (" + view.getMediaType() + ")");

        System.out.println("play ASSET://anim/loading.mp4");
        view.play(com.t4f.anim.util.MediaPathResolver.resolve("ASSET://anim/loading.mp4"));
        android.widget.VideoView video = (android.widget.VideoView) view.asView();
        System.out.println("  video uri: " + org.robolectric.Shadows.shadowOf(video).getVideoURIString());
        // The device's media framework decodes the file and reports it prepared.
        android.media.MediaPlayer player = preparedPlayer(org.robolectric.Shadows.shadowOf(video).getVideoURIString());
        org.robolectric.Shadows.shadowOf(video).getOnPreparedListener().onPrepared(player);
        System.out.println("  prepared: volume muted, looping=" + player.isLooping());
        System.out.println("handlePause");
        view.handlePause();
        System.out.println("handleResume");
        view.handleResume();
        System.out.println("handleDestroy (stop)");
        view.handleDestroy();

        System.out.println("play ASSET://anim/missing.mp4");
        // A second path, played on the same view after handleDestroy.
        view.play(com.t4f.anim.util.MediaPathResolver.resolve("ASSET://anim/missing.mp4"));
    }

    public static android.media.MediaPlayer preparedPlayer(String uri) throws Exception {
        // ShadowMediaPlayer prepares only data sources it has media info for, so info is
        // registered first: a 1000 ms duration and a 0 ms preparation delay.
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(uri);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(source, new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        android.media.MediaPlayer player = new android.media.MediaPlayer();
        player.setDataSource(uri);
        // prepare() is synchronous, so the player is already prepared when returned.
        player.prepare();
        return player;
    }

    @Test
    public void emulator() throws Exception {
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                com.t4f.sdk.device.EmulatorCheckService.class);
        // What the system does on bindService: create the service and hand over its binder.
        android.os.IBinder binder = Robolectric.buildService(com.t4f.sdk.device.EmulatorCheckService.class, intent)
                .create().get().onBind(intent);
        // asInterface on a binder from the same process returns the service's own object, so
        // isEmulator runs in-process with no IPC.
        com.t4f.sdk.device.IEmulatorCheckAidlInterface check = com.t4f.sdk.device.IEmulatorCheckAidlInterface.Stub.asInterface(binder);
        System.out.println("device " + android.os.Build.FINGERPRINT + ": isEmulator=" + check.isEmulator());
        // ShadowBuild replaces Build.FINGERPRINT, so the second call reads the new value.
        org.robolectric.shadows.ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        System.out.println("device " + android.os.Build.FINGERPRINT + ": isEmulator=" + check.isEmulator());
    }

    @Test
    public void gallery() throws Exception {
        Activity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        // A 32x32 PNG in the cache directory is the image to save.
        java.io.File png = new java.io.File(activity.getCacheDir(), "screenshot_0001.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Shows which activity the static currentActivity field holds at this point.
        System.out.println("UnityPlayer.currentActivity = " + com.unity3d.player.UnityPlayer.currentActivity.getClass().getSimpleName());
        java.io.ByteArrayOutputStream stored = new java.io.ByteArrayOutputStream();
        org.robolectric.shadows.ShadowContentResolver resolver = org.robolectric.Shadows.shadowOf(activity.getContentResolver());
        // The media provider's storage for the row it makes (a new resolver gives its first row id 1).
        resolver.registerOutputStream(android.net.Uri.parse(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), stored);
        com.t4f.t4falbum.FileHandler.saveImage2Album(png.getPath(), (success, message) ->
                System.out.println("callback: onSaveImage2Gallery(" + success + ", \"" + message + "\")"));
        // The intent saveImage2Album started is taken from the shadow and used to build
        // FileHandler, so that activity runs with the same extras.
        android.content.Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        Activity handler = Robolectric.buildActivity(com.t4f.t4falbum.FileHandler.class, started).setup().get();
        // Lists every insert the resolver recorded, with the values written to each MediaStore
        // row.
        for (org.robolectric.shadows.ShadowContentResolver.InsertStatement row : resolver.getInsertStatements()) {
            System.out.println("MediaStore row " + row.getUri() + ": " + row.getContentValues());
        }
        // Compares the bytes written to the registered stream with the PNG's size on disk.
        System.out.println("bytes stored: " + stored.size() + " of " + png.length() + "; FileHandler finished=" + handler.isFinishing());
    }

    @Test
    public void audio() throws Exception {
        Activity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        // Granting RECORD_AUDIO on the application shadow makes any permission check see it
        // granted.
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        String path = new java.io.File(activity.getCacheDir(), "voice.aac").getPath();
        com.t4f.utils.AudioRecordManager.AudioRecordInterface callback = new com.t4f.utils.AudioRecordManager.AudioRecordInterface() {
            @Override
            public void onRecordingFinished(boolean success, int resultCode, String message, float duration) {
                System.out.println("  onRecordingFinished(" + success + ", " + resultCode + ", \"" + message + "\", " + duration + ")");
            }

            @Override
            public void onVolumeChanged(String volume) {
                System.out.println("  onVolumeChanged(" + volume + ")");
            }
        };
        System.out.println("startRecording " + path);
        com.t4f.utils.AudioRecordManager.startRecording(activity, path, callback);
        // Lets 250 ms of main-looper time pass while recording, so posted volume callbacks can
        // fire.
        ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("isRecording=" + com.t4f.utils.AudioRecordManager.isRecording());
        // The device's encoder has written 2.5 s of audio to the file.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(path),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2500, 0));
        System.out.println("stopRecording");
        com.t4f.utils.AudioRecordManager.stopRecording();
        System.out.println("playRecording");
        com.t4f.utils.AudioRecordManager.playRecording(path, () -> System.out.println("  onPlayFinish()"));
        // 3 s of looper time covers the 2.5 s duration registered for the path, so playback can
        // reach its end and onPlayFinish can print.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void crop() throws Exception {
        // NATIVE graphics mode gives real bitmap decoding, drawing and JPEG encoding, which the
        // crop and the size check need.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The random-pixel picture keeps encoded sizes high, so the 30 * 1024 byte limit in
        // tailor_config has a real effect.
        java.io.File picture = writeNoisyPicture(new java.io.File(app.getCacheDir(), "avatar.jpg"), 800, 600);
        android.content.Intent intent = new android.content.Intent(app, com.t4f.tgs.sdkfileserver.profile.ClipImageActivity.class)
                .setData(android.net.Uri.fromFile(picture))
                .putExtra("type", com.t4f.tgs.sdkfileserver.profile.ClipImageActivity.TYPE_QQ)
                .putExtra("tailor_config", new com.t4f.tgs.sdkfileserver.profile.ProfileTailorConfig(30 * 1024));
        Activity activity = Robolectric.buildActivity(com.t4f.tgs.sdkfileserver.profile.ClipImageActivity.class, intent).setup().get();
        System.out.println("picture " + picture.length() + " bytes, 800x600; screen:");
        printTree(activity.getWindow().getDecorView(), "  ");
        System.out.println("pressing OK");
        activity.findViewById(com.t4f.android.R.id.bt_ok).performClick();
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        // The result's data Uri is used as a file path below, so it must be a file Uri.
        android.net.Uri result = shadow.getResultIntent().getData();
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        // A bounds-only decode reads width, height and MIME type without loading pixels.
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(result.getPath(), bounds);
        System.out.println("result code " + shadow.getResultCode() + " (RESULT_OK=" + Activity.RESULT_OK + "), " + result
                + ": " + new java.io.File(result.getPath()).length() + " bytes (limit " + 30 * 1024 + "), "
                + bounds.outWidth + "x" + bounds.outHeight + " " + bounds.outMimeType);
    }

    /** A picture of random pixels, which JPEG cannot shrink much at high quality. */
    public static java.io.File writeNoisyPicture(java.io.File file, int width, int height) throws Exception {
        // One int per pixel, so width * height must fit in an int.
        int[] pixels = new int[width * height];
        // The fixed seed 7 makes the picture, and so its JPEG size, the same on every run.
        java.util.Random random = new java.util.Random(7);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is forced opaque; nextInt(0xffffff) gives RGB values from 0 up to 0xfffffe.
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(pixels, width, height, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // Quality 95 keeps most of the noise, so the file stays large.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    @Test
    public void faq() throws Exception {
        // start() returns the host so the call can be chained; stop() in finally shuts the server
        // down even when a step throws.
        SupportHost host = new SupportHost().start();
        try {
            System.out.println("support server stand-in at " + host.server.address() + "; opening aics://faq?id=42");
            com.renrovan.aics.ui.activity.FAQDetailActivity faq = host.openFaq("42").get();
            System.out.print(SupportHost.screen(faq));
            // Prints the aics address the activity looked up and whether its chat web socket
            // connected.
            System.out.println("address looked up: " + com.renrovan.aics.utils.ConstantUtil.InitParams.aicsUrl
                    + "; chat service connected: " + com.renrovan.aics.utils.ConstantUtil.webSocketService.isConnected());
            faq.findViewById("tgs_aics_faqdetail_solved_btn").performClick();
            // The vote reaches the server after the click returns, so the test waits until the
            // server has recorded a solved count for FAQ 42.
            host.pump(() -> host.server.faqCounts("42").containsKey("solved"));
            System.out.println("voted solved; server counts: " + host.server.faqCounts("42"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void chat() throws Exception {
        SupportHost host = new SupportHost().start();
        try {
            // History is seeded before the chat opens, stamped 60,000 ms (one minute) in the past,
            // so it is what the chat loads first.
            host.server.addHistory(SupportHost.GAME, SupportHost.PLAYER, "AGENT", "Hello, how can we help?", System.currentTimeMillis() - 60_000);
            com.renrovan.aics.ui.activity.FAQDetailActivity faq = host.openFaq("42").get();
            System.out.println("FAQ shown; pressing \"Contact us\"");
            faq.findViewById("tgs_aics_faq_detail_contact_us").performClick();
            // The Contact us click starts IMActivity; its intent is taken from the shadow and the
            // activity is built from it.
            android.content.Intent im = org.robolectric.Shadows.shadowOf(faq).getNextStartedActivity();
            com.renrovan.aics.ui.activity.IMActivity chat = Robolectric.buildActivity(com.renrovan.aics.ui.activity.IMActivity.class, im).setup().get();
            ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Waits until the seeded greeting is on screen.
            host.pump(() -> SupportHost.screen(chat).contains("Hello, how can we help?"));
            android.widget.EditText input = chat.findViewById("tgs_aics_im_message_input");
            input.setText("My gems did not arrive after the purchase.");
            System.out.println("typing and sending: " + input.getText());
            chat.findViewById("tgs_aics_im_message_send").performClick();
            // Sending counts as done once the server holds at least one TEXT message from the
            // player and the screen no longer shows "Sending".
            host.pump(() -> !host.server.messagesOf(SupportHost.GAME, SupportHost.PLAYER, "TEXT").isEmpty()
                    && !SupportHost.screen(chat).contains("Sending"));
            // The server pushes an agent reply, and the next pump waits for it to appear.
            host.server.agentSays(SupportHost.GAME, SupportHost.PLAYER, "We have added the gems to your account.");
            host.pump(() -> SupportHost.screen(chat).contains("added the gems"));
            System.out.println("conversation:");
            System.out.print(SupportHost.screen(chat));
        } finally {
            host.stop();
        }
    }

    @Test
    public void questionnaire() throws Exception {
        QuestionnaireHost host = new QuestionnaireHost().start();
        try {
            // The listener is static and is set before opening, so a submission from the page
            // prints its result.
            com.t4f.aics.utils.ConstantUtil.questionnaireSubmitListener = submitted -> System.out.println("submit listener: onResult(" + submitted + ")");
            System.out.println("server stand-in at " + host.server.address() + "; opening questionnaire " + QuestionnaireHost.QUESTIONNAIRE);
            com.t4f.aics.ui.activity.QuestionnaireActivity activity = host.open(QuestionnaireHost.QUESTIONNAIRE).get();
            System.out.println("first page:");
            System.out.print(SupportHost.screen(activity));
        } finally {
            host.stop();
        }
    }

    /** Prints the visible views of a tree, with the texts they show. */
    public static void printTree(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextView and its subclasses, such as Button and EditText, print their text.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of depth adds two spaces of indent.
                printTree(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
