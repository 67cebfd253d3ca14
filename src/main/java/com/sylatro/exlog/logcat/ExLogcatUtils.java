/*
 * Runs the logcat command and copies its output, line by line, into a file encrypted with AES in
 * CBC mode, using a key and IV derived from two caller strings. startLogging and stopLogging hold
 * one lock, share static session state and return a JSON object whose "message" narrates each
 * step; a start first ends any running session. The start hands the process and settings to a
 * worker thread through m_LoggingThreadArgs, and the worker moves the file to a ".1" copy every
 * lineCountMax lines. A stop destroys the process, clears the run flag and waits up to one second
 * for the worker.
 */
package com.sylatro.exlog.logcat;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class ExLogcatUtils {
    /**
     * Settings passed from startLoggingSynchronized to the worker thread, which reads them once
     * and clears the static reference.
     */
    public static final class LoggingThreadArgument {
        public String outputFilePath;
        public String encKey1;
        public String encKey2;
        /**
         * Number of lines written before the file is rotated; zero or a negative value rotates
         * after every line.
         */
        public int lineCountMax;
        /**
         * The session's logcat process travels here because stop nulls the static copy.
         */
        public Process logcatProcess;
    }

    // Logging
    private static final Object m_LockHelper = new Object();
    /**
     * True from a start until the matching stop or a failed exec; read and written only under
     * m_LockHelper, which serialises every start and stop.
     */
    private static boolean m_IsLogging = false;
    private static Process m_LogcatProcess = null;
    /**
     * Single-slot handoff that start fills just before the worker starts; the worker takes it and
     * sets it back to null.
     */
    private static LoggingThreadArgument m_LoggingThreadArgs = null;
    /**
     * Identity of the current worker; a worker keeps going only while this still refers to itself,
     * so clearing or replacing it retires an older thread.
     */
    private static volatile Thread m_LoggingThread = null;
    /**
     * Run flag cleared by stop; it is volatile so the worker's loop checks see the change without
     * taking the lock.
     */
    private static volatile boolean m_LoggingThreadRunning = false;

    private static final int IO_BUFFER_SIZE = 32 * 1024;
    /**
     * The 384 bits of PBKDF2 output are split into a 256-bit AES key and a 128-bit IV: 32 + 16 =
     * 48 bytes.
     */
    private static final int KEY_TOTAL_LENGTH = 384;
    private static final int BLOCK_SIZE = 128;
    private static final int KEY_SIZE = 256;
    private static final int KEY_ITER_COUNT = 1000;

    /**
     * With keepOldFile, "out.log" becomes "out.log.1" after any earlier ".1" is deleted, so one
     * previous file is kept; otherwise the file is deleted. In both cases the returned stream
     * starts an empty file.
     */
    private static FileOutputStream createFileOutputStream(final File f, boolean keepOldFile) throws FileNotFoundException {
        if (f.exists()) {
            if (keepOldFile) {
                // Keep old log file.
                final File oldLogFile = new File(f.getAbsolutePath() + ".1");
                if (f.exists())
                    oldLogFile.delete();
                f.renameTo(oldLogFile);
            } else
                f.delete();
        }

        return new FileOutputStream(f);
    }

    private static Writer createEncOutputWriter(final OutputStream baseOutStream, final String encKey1, final String encKey2)
            throws GeneralSecurityException, UnsupportedEncodingException {
        SecretKeyFactory sKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // encKey1 is the password and the UTF-8 bytes of encKey2 are the salt, with 1000
        // iterations, so the same pair always yields the same key and IV; this is what lets
        // createDecInputReader rebuild them.
        KeySpec sKeySpec = new PBEKeySpec(encKey1.toCharArray(), encKey2.getBytes(StandardCharsets.UTF_8), KEY_ITER_COUNT, KEY_TOTAL_LENGTH);
        SecretKey sKey = sKeyFactory.generateSecret(sKeySpec);

        byte[] sKeyBuffer = sKey.getEncoded();
        byte[] keyBuffer = new byte[KEY_SIZE / 8];
        byte[] ivBuffer = new byte[BLOCK_SIZE / 8];
        // Bytes 0 to 31 become the key and bytes 32 to 47 the IV.
        System.arraycopy(sKeyBuffer, 0, keyBuffer, 0, keyBuffer.length);
        System.arraycopy(sKeyBuffer, keyBuffer.length, ivBuffer, 0, ivBuffer.length);

        SecretKeySpec aesKey = new SecretKeySpec(keyBuffer, "AES");
        IvParameterSpec ivParam = new IvParameterSpec(ivBuffer);

        Cipher aesCipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
        aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, ivParam);

        // The cipher stream holds back an incomplete block, so after a flush the file ends at the
        // last full 16-byte block; the remainder and the padding are written only on close.
        CipherOutputStream cipherStream = new CipherOutputStream(baseOutStream, aesCipher);
        return new BufferedWriter(new OutputStreamWriter(cipherStream, "UTF-8"), IO_BUFFER_SIZE);
    }

    /**
     * Mirror of createEncOutputWriter: reading a log back needs the same two strings, since they
     * alone determine the key and IV.
     */
    private static Reader createDecInputReader(final InputStream baseInStream, final String encKey1, final String encKey2)
            throws GeneralSecurityException, UnsupportedEncodingException {
        SecretKeyFactory sKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec sKeySpec = new PBEKeySpec(encKey1.toCharArray(), encKey2.getBytes(StandardCharsets.UTF_8), KEY_ITER_COUNT, KEY_TOTAL_LENGTH);
        SecretKey sKey = sKeyFactory.generateSecret(sKeySpec);

        byte[] sKeyBuffer = sKey.getEncoded();
        byte[] keyBuffer = new byte[KEY_SIZE / 8];
        byte[] ivBuffer = new byte[BLOCK_SIZE / 8];
        System.arraycopy(sKeyBuffer, 0, keyBuffer, 0, keyBuffer.length);
        System.arraycopy(sKeyBuffer, keyBuffer.length, ivBuffer, 0, ivBuffer.length);

        SecretKeySpec aesKey = new SecretKeySpec(keyBuffer, "AES");
        IvParameterSpec ivParam = new IvParameterSpec(ivBuffer);

        Cipher aesCipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
        aesCipher.init(Cipher.DECRYPT_MODE, aesKey, ivParam);

        CipherInputStream cipherStream = new CipherInputStream(baseInStream, aesCipher);
        return new BufferedReader(new InputStreamReader(cipherStream, "UTF-8"), IO_BUFFER_SIZE);
    }

    /**
     * Holds m_LockHelper so a start cannot interleave with another start or a stop.
     */
    public static String startLogging(final String outputFilePath, final int lineCountMax, final String encKey1, final String encKey2) {
        synchronized (m_LockHelper) {
            return startLoggingSynchronized(outputFilePath, lineCountMax, encKey1, encKey2);
        }
    }

    private static String startLoggingSynchronized(final String outputFilePath, final int lineCountMax, final String encKey1, final String encKey2) {
        final JSONObject result = new JSONObject();
        final StringBuilder message = new StringBuilder();

        // Restarting first stops the old session, so there is at most one logcat process and one
        // current worker; the stop's own JSON result is discarded.
        if (m_IsLogging) {
            message.append("Logging is already active. Stopping previous logging task.\n");
            stopLoggingSynchronized();
        }

        // Set before the try; a failed exec clears it again and reports the error in the message.
        m_IsLogging = true;

        try {
            // Checked before any directory, process or thread is created. This exception is not an
            // IOException, so it reaches the caller of startLogging rather than the message.
            if (encKey1 == null || encKey2 == null)
                throw new IllegalArgumentException("encKey1 and encKey2 can not be null.");

            message.append("Starting new logging task.\n");
            message.append("logFilePath = " + outputFilePath + "\n");

            new File(outputFilePath).mkdirs();

            final String cmd = "logcat";
            message.append("Command = " + cmd + "\n");

            Log.d("ExLog", "startLogging: Starting logging task.");

            // Only an IOException from exec is caught below; it resets m_IsLogging and puts the
            // error text in message.
            m_LogcatProcess = Runtime.getRuntime().exec(cmd);

            m_LoggingThreadArgs = new LoggingThreadArgument();
            m_LoggingThreadArgs.outputFilePath = outputFilePath;
            m_LoggingThreadArgs.encKey1 = encKey1;
            m_LoggingThreadArgs.encKey2 = encKey2;
            m_LoggingThreadArgs.lineCountMax = lineCountMax;
            m_LoggingThreadArgs.logcatProcess = m_LogcatProcess;
            // The flag and the thread reference are set before start(), so the worker's first
            // identity check sees itself as current.
            m_LoggingThreadRunning = true;
            m_LoggingThread = new Thread(m_LoggingThreadRunnable);
            m_LoggingThread.start();
        } catch (final IOException ex) {
            Log.e("ExLog", ex.toString());
            message.append("startLogging: " + ex.toString() + "\n");
            m_IsLogging = false;
        }

        try {
            result.put("message", message.toString());
        } catch (Exception ignored) {
        }
        // A successful first start with path "a.log" returns {"message":"Starting new logging
        // task.\nlogFilePath = a.log\nCommand = logcat\n"}.
        return result.toString();
    }

    public static String stopLogging() {
        synchronized (m_LockHelper) {
            return stopLoggingSynchronized();
        }
    }

    private static String stopLoggingSynchronized() {
        final JSONObject result = new JSONObject();
        final StringBuilder message = new StringBuilder();

        if (!m_IsLogging) {
            message.append("stopLogging: logging task is not active. Skipping.\n");
        } else {
            message.append("stopLogging: stopping logging task.\n");

            Log.d("ExLog", "stopLogging: Stopping logging task.");
            // The state is cleared and the process and thread are taken while still under the
            // lock, so a following start begins from nothing and an old worker fails its identity
            // check.
            m_IsLogging = false;
            final Process logcatProcess = m_LogcatProcess;
            m_LogcatProcess = null;
            final Thread loggingThread = m_LoggingThread;
            m_LoggingThread = null;

            // The process is destroyed first so its output ends, and a worker blocked in readLine
            // gets end of stream or an IOException before the join.
            if (logcatProcess != null) {
                try {
                    message.append("stopLogging: Destroying logcat process.\n");
                    logcatProcess.destroy();
                } catch (final Exception ex) {
                    message.append("stopLogging: " + ex.toString() + "\n");
                }
            }

            if (loggingThread != null) {
                try {
                    message.append("stopLogging: Destroying logging thread.\n");
                    m_LoggingThreadRunning = false;
                    // Waits at most 1000 ms; a worker still running after that stops at its next
                    // check because m_LoggingThread no longer refers to it. An interrupted join is
                    // caught and added to message.
                    loggingThread.join(1000);
                } catch (final Exception ex) {
                    message.append("stopLogging: " + ex.toString() + "\n");
                }
            }
        }

        try {
            result.put("message", message.toString());
        } catch (Exception ignored) {
        }
        // Stopping an active session yields "stopLogging: stopping logging task.\nstopLogging:
        // Destroying logcat process.\nstopLogging: Destroying logging thread.\n" as the message.
        return result.toString();
    }

    private static Runnable m_LoggingThreadRunnable = new Runnable() {
        public void run() {
            // A worker runs only while it is the session's current thread, so one that outlives
            // the 1 s join of a stop ends even when a new start has set the flag again.
            final Thread self = Thread.currentThread();
            Writer writerOut = null;
            try {
                // Takes the handoff without the lock; start assigns it before Thread.start, so the
                // new worker sees its own settings.
                final LoggingThreadArgument args = m_LoggingThreadArgs;
                m_LoggingThreadArgs = null;

                if (!m_LoggingThreadRunning || m_LoggingThread != self)
                    return;

                final String outputFilePath = args.outputFilePath;
                final String encKey1 = args.encKey1;
                final String encKey2 = args.encKey2;
                final int lineCountMax = args.lineCountMax;

                if (encKey1 == null || encKey2 == null) {
                    Log.w("ExLog", "encKey1 or encKey2 is null.");
                    return;
                }

                String line;
                // The process comes with the arguments, because stop clears m_LogcatProcess.
                final InputStream stdIn = args.logcatProcess.getInputStream();

                final BufferedReader readerIn = new BufferedReader(new InputStreamReader(stdIn));

                final File logFile = new File(outputFilePath);
                // The first file replaces any existing one at the path (keepOldFile false); only
                // rotations keep a ".1" copy.
                writerOut = createEncOutputWriter(createFileOutputStream(logFile, false),
                        encKey1, encKey2);

                int logLineCount = 0;

                // The inner loop copies lines until the stream ends or fails, and the outer loop
                // then sleeps 100 ms and tries again. After logcat exits, each pass gets null at
                // once, so the thread idles until a stop or a replacement ends both loops. An
                // interrupted sleep goes to the catch and ends the thread.
                while (m_LoggingThreadRunning && m_LoggingThread == self) {
                    // Retrieve logs and write to file.
                    while (m_LoggingThreadRunning && m_LoggingThread == self) {
                        // Read
                        try {
                            line = readerIn.readLine();
                        } catch (final IOException ex) {
                            break;
                        }

                        if (line == null)
                            break;

                        // Write
                        writerOut.write(line);
                        writerOut.write('\n');
                        // Flushing on every line pushes each complete cipher block to disk at
                        // once, instead of after 32 KiB of buffered text.
                        writerOut.flush();

                        ++logLineCount;

                        if (logLineCount >= lineCountMax) {
                            Log.e("ExLog", "Max line count reached. Re-creating log file.");

                            writerOut.flush();
                            writerOut.close();
                            writerOut = createEncOutputWriter(createFileOutputStream(logFile, true),
                                    encKey1, encKey2);
                            logLineCount = 0;
                        }
                    }

                    // If logging process exits:
                    // Sleep for a while, continue retrieving.
                    Thread.sleep(100);
                }

                // Reached on a normal exit; the close in finally repeats this and, as a second
                // close of a BufferedWriter, has no effect.
                writerOut.flush();
                writerOut.close();
            } catch (final Exception ex) {
                ex.printStackTrace();
            } finally {
                // After a write, flush or rotation error the file is still closed, so its final
                // block is written and the stream released.
                if (writerOut != null) {
                    try {
                        writerOut.close();
                    } catch (final IOException ignored) {
                    }
                }
            }
        }
    };
}
