/*
 * Robolectric tests for device and SDK helpers: app signature hashes, the device-info JSON, VPN
 * detection, FLAG_SECURE on a window, an encrypted logcat capture that rotates its file, the
 * account-conflict dialog and an AIDL stub and proxy. Each test first shapes Robolectric's
 * shadows, such as package info, memory info or network capabilities, then calls the helper and
 * compares its output with values worked out in the test. The logcat test reads its files back
 * through decrypt, which reaches a private reader of ExLogcatUtils by reflection.
 */
package com.t4f.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Base64;
import android.view.WindowManager;

import com.minelor.framework.utils.AppUtils;
import com.sylatro.exlog.device.ExDeviceUtils;
import com.sylatro.exlog.logcat.ExLogcatUtils;
import com.t4f.aics.utils.ScreenProtectionManager;
import com.t4f.sdk.device.IEmulatorCheckAidlInterface;
import com.t4f.sdkgplay.gamesservices.AccountConflictDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilitiesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signatureHashesAreBase64Sha1OfEachReportedCertificate() throws Exception {
        // Signature(String) parses hex text, so each of these certificates is three bytes long.
        Signature first = new Signature("0a0b0c");
        Signature second = new Signature("ff00ee");
        // Replaces the signatures the shadow package manager reports for this app, so the helpers
        // see exactly these two, in this order.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {first, second};
        // SHA-1 of the certificate bytes, Base64 with DEFAULT flags, which end the text with a
        // newline, so the helper's output must carry that newline too.
        String one = Base64.encodeToString(MessageDigest.getInstance("SHA1").digest(first.toByteArray()), Base64.DEFAULT);
        String two = Base64.encodeToString(MessageDigest.getInstance("SHA1").digest(second.toByteArray()), Base64.DEFAULT);

        assertEquals(one, AppUtils.getAppSignSha1(context));
        // The first hash alone, then every hash each followed by ";", giving one;two; for two
        // certificates.
        assertEquals(one + ";" + two + ";", AppUtils.getAllAppSignSha1(context));
    }

    @Test
    public void deviceInfoHasEachSectionAndCollectsTheFailures() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4096 and 1024 mebibytes in bytes; the expected "4096MB" and "1024MB" show the helper
        // dividing by 1024 twice.
        memory.totalMem = 4096L * 1024 * 1024;
        memory.availMem = 1024L * 1024 * 1024;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        JSONObject info = new JSONObject(ExDeviceUtils.getDeviceInfo(context));

        assertEquals(android.os.Build.MODEL, info.getJSONObject("phone_info").getString("MODEL"));
        assertEquals("4096MB", info.getJSONObject("mem_info").getString("totalMem"));
        assertEquals("1024MB", info.getJSONObject("mem_info").getString("availMem"));
        // Without device-owner rights there are no CPU temperatures: the section stays, empty,
        // and the reason is in the message.
        assertEquals(0, info.getJSONObject("hardware_info").length());
        assertFalse(info.getString("message").isEmpty());
    }

    @Test
    public void vpnIsSeenOnlyOnANetworkWithVpnTransport() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No VPN is set up yet, so false; a null context also gives false rather than an
        // exception.
        assertFalse(TgsNetworkUtil.isVPNConnected(context));
        assertFalse(TgsNetworkUtil.isVPNConnected(null));

        // Empty capabilities with only TRANSPORT_VPN added, attached to the active network, turn
        // the answer to true.
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), vpn);
        assertTrue(TgsNetworkUtil.isVPNConnected(context));
    }

    @Test
    public void screenProtectionSetsAndClearsFlagSecure() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenProtectionManager.setUp(activity);
        // Idling the main looper runs anything the call posted there, so the flags are read after
        // the change.
        ShadowLooper.idleMainLooper();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        ScreenProtectionManager.clear(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void logcatCaptureIsEncryptedRotatedAndDecryptsBackToTheLinesWritten() throws Exception {
        File log = new File(context.getCacheDir(), "capture.log");
        // The 3 matches the line count per file checked below; the same two keys must be handed to
        // decrypt to read the files back.
        String started = ExLogcatUtils.startLogging(log.getPath(), 3, "password", "salt");
        assertTrue(new JSONObject(started).getString("message").contains("Starting new logging task."));
        // The sleeps give the capture time to write and, after stopLogging, to finish; the test
        // needs at least one rotation in that time.
        Thread.sleep(1500);
        ExLogcatUtils.stopLogging();
        Thread.sleep(500);

        // The stand-in writes its file's lines, then numbered ticks. Three lines a file: the backup
        // holds the three lines before the current file's, and together they follow the stand-in's
        // output in order.
        List<String> written = Files.readAllLines(Paths.get(System.getenv("LOGCAT_STUB_FILE")));
        // After the file's own lines come ticks 1 to 50, which completes the expected output.
        for (int tick = 1; tick <= 50; tick++) {
            written.add("tick " + tick);
        }
        // The previous file sits at the same path with ".1" appended.
        List<String> backup = decrypt(new File(log.getPath() + ".1"), "password", "salt");
        List<String> current = decrypt(log, "password", "salt");
        assertEquals(3, backup.size());
        assertTrue(current.size() < 3);
        List<String> read = new ArrayList<>(backup);
        read.addAll(current);
        // The capture may begin anywhere in the output, so the first read line fixes the start and
        // the rest must follow one by one: if the backup began at tick 7, the lines must read tick
        // 7, tick 8, tick 9 and onward.
        int start = written.indexOf(strip(read.get(0)));
        assertTrue(start >= 0);
        for (int i = 0; i < read.size(); i++) {
            assertEquals(written.get(start + i), strip(read.get(i)));
        }
        // ISO-8859-1 maps each byte to one character, so any bytes decode; no plain "tick" in the
        // raw file shows the lines are stored encrypted.
        assertFalse(new String(Files.readAllBytes(log.toPath()), "ISO-8859-1").contains("tick"));
    }

    /**
     * A line starting with "I/logcat-stub" is cut to the part from "tick" on, so it compares with
     * the expected "tick n"; other lines are kept whole.
     */
    private static String strip(String line) {
        return line.startsWith("I/logcat-stub") ? line.substring(line.indexOf("tick")) : line;
    }

    @Test
    public void logcatCaptureRefusesMissingKeys() {
        try {
            ExLogcatUtils.startLogging(new File(context.getCacheDir(), "x.log").getPath(), 10, null, "salt");
            throw new AssertionError("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
            assertEquals("encKey1 and encKey2 can not be null.", expected.getMessage());
        } finally {
            // Runs even when the call or an assertion fails, so no capture is left running into
            // later tests.
            ExLogcatUtils.stopLogging();
        }
    }

    /**
     * Invokes the private static createDecInputReader with a null receiver and returns the
     * decrypted lines without NUL characters, dropping any left empty; the keys must be the ones
     * given to startLogging.
     */
    static List<String> decrypt(File file, String key1, String key2) throws Exception {
        Method reader = ExLogcatUtils.class.getDeclaredMethod("createDecInputReader", InputStream.class, String.class, String.class);
        reader.setAccessible(true);
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader((Reader) reader.invoke(null, new FileInputStream(file), key1, key2))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Zero-byte padding fills the last block.
                line = line.replace("\0", "");
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    @Test
    public void accountConflictDialogButtonsReachTheCallbackOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One dialog per button, each with a fresh outcome list.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            List<String> outcomes = new ArrayList<>();
            AccountConflictDialog.showWithUnavailable(activity, null, null, 0, new AccountConflictDialog.OnConflictResolved() {
                @Override
                public void onResolved(boolean confirmed) {
                    outcomes.add("resolved " + confirmed);
                }

                @Override
                public void onUnavailable() {
                    outcomes.add("unavailable");
                }
            });
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(context.getString(com.renrovan.plugin.R.string.tgs_gs_conflict_title), shadowOf(dialog).getTitle().toString());
            dialog.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
            // Exactly one call: onResolved with true for the positive button and false for the
            // negative, and no onUnavailable.
            assertEquals(List.of("resolved " + (button == DialogInterface.BUTTON_POSITIVE)), outcomes);
        }
    }

    @Test
    public void emulatorCheckAnswerCrossesTheBinderThroughStubAndProxy() throws Exception {
        IEmulatorCheckAidlInterface.Stub stub = new IEmulatorCheckAidlInterface.Stub() {
            @Override
            public boolean isEmulator() {
                return true;
            }
        };
        // For a binder in the same process, asInterface finds the local interface and returns the
        // stub itself.
        assertTrue(IEmulatorCheckAidlInterface.Stub.asInterface(stub) == stub);
        // A binder from another process has no local interface, so calls go through the proxy.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                // Hands each transaction to the stub, which unpacks it and writes its answer into
                // reply.
                return stub.transact(code, data, reply, flags);
            }
        };
        IEmulatorCheckAidlInterface proxy = IEmulatorCheckAidlInterface.Stub.asInterface(remote);
        assertFalse(proxy == stub);
        // The proxy writes the call into a Parcel and reads the stub's true back from the reply.
        assertTrue(proxy.isEmulator());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The stub answers INTERFACE_TRANSACTION with its descriptor string.
        remote.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0);
        assertEquals(IEmulatorCheckAidlInterface.DESCRIPTOR, reply.readString());
    }
}
