/*
 * Sets up a Robolectric host for the support screens. start() brings up a SupportServer on
 * loopback, writes the game's init parameters into ConstantUtil's static fields and creates the
 * chat WebSocketService, and stop() tears both down. Robolectric is told not to answer binds to
 * that service, so pump() plays the system's part instead. On each round it turns started-service
 * intents into onStartCommand calls and hands the service's binder to each new bound connection,
 * then idles the main looper until a condition holds. The static helpers open an FAQ entry,
 * register a content provider under the media authority for picked files, and flatten a view tree
 * into its visible texts.
 */
package com.minelor.odin.kingdomguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.renrovan.aics.ui.activity.FAQDetailActivity;
import com.renrovan.aics.utils.ConstantUtil;
import com.renrovan.aics.websocket.WebSocketService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import supportserver.SupportServer;

/**
 * The host's part for the support screens: the support server's stand-in on loopback, the init
 * parameters the game passes, and the system's handling of the chat service's start and bind.
 */
public class SupportHost {
    public static final String GAME = "kg";
    public static final String PLAYER = "player-7";
    public final Application app = RuntimeEnvironment.getApplication();
    public final SupportServer server = new SupportServer();
    /**
     * Matches started intents to the chat service in pump, names the service in
     * onServiceConnected, and is the component declared unbindable in start.
     */
    private final ComponentName component = new ComponentName(app, WebSocketService.class);
    /**
     * Connections already answered: getBoundServiceConnections lists every current connection on
     * every round, and add returning false keeps each one from getting onServiceConnected a second
     * time.
     */
    private final Set<ServiceConnection> connected = new HashSet<>();
    private ServiceController<WebSocketService> service;
    /**
     * Counts onStartCommand calls, so the first start gets id 1, the next 2, and so on.
     */
    private int startId;

    public SupportHost start() throws Exception {
        server.start(0);
        server.faqs.put("42", new JSONObject().put("title", "I lost my gems")
                .put("content", "<p>Gems bought in the last 24 hours arrive after a restart.</p>"));
        // aicsUrl is cleared just below, so the app has to look up its chat server address from
        // this URL; faqEntryShowsAndAVoteCountsOnce checks that the lookup stored
        // server.address().
        ConstantUtil.InitParams.addressServerUrl = server.address();
        ConstantUtil.InitParams.aicsUrl = "";
        ConstantUtil.InitParams.gameId = GAME;
        ConstantUtil.InitParams.playerId = PLAYER;
        ConstantUtil.InitParams.udid = "udid-7";
        ConstantUtil.InitParams.gameLanguage = "en";
        // ConstantUtil's statics live as long as the JVM, so state left by an earlier test is
        // reset here.
        ConstantUtil.webSocketService = null;
        ConstantUtil.newEvaluationSystemBean = null;
        ConstantUtil.gameNameFromServer = "";
        // The service is only created here, not started. Its starts and binds arrive later through
        // pump, which needs this controller, as do openFaq and stop, so start must run first.
        service = Robolectric.buildService(WebSocketService.class, new Intent(app, WebSocketService.class)).create();
        // The host answers binds itself (see pump), so Robolectric is told not to.
        shadowOf(app).declareComponentUnbindable(component);
        return this;
    }

    public void stop() throws Exception {
        service.destroy();
        server.stop();
    }

    /**
     * Runs the app's main looper and the system's part until the condition holds (or 5 s): as on a
     * device, each start of the chat service gives one onStartCommand, and a bind made after it is
     * then answered with the service's binder.
     */
    public boolean pump(BooleanSupplier condition) {
        return pump(condition, 200, () -> {
            // getNextStartedService removes each intent it returns, so each start is answered
            // once; starts of other components are drained and ignored.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (component.equals(started.getComponent())) {
                    service.startCommand(0, ++startId);
                }
            }
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                if (connected.add(connection)) {
                    // onBind is called afresh for each new connection, and its binder is passed
                    // straight to the caller's callback as the system would.
                    connection.onServiceConnected(component, service.get().onBind(new Intent(app, WebSocketService.class)));
                }
            }
        });
    }

    /** Runs the main looper, and the step before each run, until the condition holds. */
    public static boolean pump(BooleanSupplier condition, int tries, Runnable step) {
        // With 200 tries and a 25 ms sleep, the wait is about 5 s plus the work done. The step
        // runs before the looper idles so that anything posted by onStartCommand or
        // onServiceConnected runs in the same round. After the last try it returns false; callers
        // passing () -> false use this to just wait the full time.
        for (int i = 0; i < tries; i++) {
            step.run();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The sleep gives background threads (network, socket) time to post their results
                // to the main looper.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Rethrown unchecked so the BooleanSupplier callers need not declare
                // InterruptedException.
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** Opens the FAQ entry as the game does, and waits for it to show. */
    public ActivityController<FAQDetailActivity> openFaq(String id) {
        Intent intent = new Intent(app, FAQDetailActivity.class).putExtra("url", "aics://faq?id=" + id);
        ActivityController<FAQDetailActivity> faq = Robolectric.buildActivity(FAQDetailActivity.class, intent).setup();
        // Waits until the detail WebView has been given its HTML and the chat socket reports
        // connected. The result is ignored, so this returns after about 5 s even if neither
        // happens.
        pump(() -> shadowOf((WebView) faq.get().findViewById("tgs_aics_faqdetail_richtext")).getLastLoadDataWithBaseURL() != null
                && ConstantUtil.webSocketService != null && ConstantUtil.webSocketService.isConnected());
        return faq;
    }

    /**
     * The system's media provider for picked files: the photo picker returns content Uris of it
     * ({@code content://media/picker/<name>}), with their type, display name and bytes.
     */
    public static Uri pickable(java.io.File file) {
        android.content.ContentProvider provider = new android.content.ContentProvider() {
            private java.io.File fileOf(Uri uri) {
                return new java.io.File(file.getParentFile(), uri.getLastPathSegment());
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                // The type comes from the name alone: "clip.mp4" gives video/mp4, any other name
                // gives image/png.
                return uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "image/png";
            }

            @Override
            public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                // The projection, selection and sort are ignored; the cursor always has one row
                // with the display name, the Uri's last segment.
                android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {android.provider.OpenableColumns.DISPLAY_NAME});
                cursor.addRow(new Object[] {uri.getLastPathSegment()});
                return cursor;
            }

            @Override
            public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
                return android.os.ParcelFileDescriptor.open(fileOf(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            }

            @Override
            public Uri insert(Uri uri, android.content.ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        // The authority must be "media", the host of the Uri built below, for the content resolver
        // to route that Uri to this provider.
        info.authority = "media";
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", provider);
        return Uri.parse("content://media/picker/" + file.getName());
    }

    /** The visible texts of a screen, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // An INVISIBLE or GONE view skips its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof WebView) {
            String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL() == null ? ""
                    : shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
            // Drops style blocks, turns each tag into a space and collapses whitespace. For
            // example, "<p>Gems bought…</p>" yields "Gems bought…". A WebView that has loaded
            // nothing adds an empty line.
            out.append(html.replaceAll("<style>.*?</style>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Starts from the decor view so that everything in the activity's window is collected.
     */
    public static String screen(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }
}
