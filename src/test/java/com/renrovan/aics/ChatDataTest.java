/*
 * Robolectric tests of chat data handling. They cover parsing a chat-record frame and filtering
 * automatic client-log traffic out of its history, the multipart upload against a SupportServer on
 * loopback, and the lookup that stores the chat server's address. Before each test the server
 * starts and ConstantUtil.InitParams points at it. These are static fields, so each test sets the
 * ones it depends on.
 */
package com.renrovan.aics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renrovan.aics.bean.BaseBean;
import com.renrovan.aics.bean.Message;
import com.renrovan.aics.bean.UploadResultBean;
import com.renrovan.aics.http.HttpPostMultipart;
import com.renrovan.aics.utils.CommonUtil;
import com.renrovan.aics.utils.ConstantUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import supportserver.SupportServer;

/** Chat messages and settings, and the HTTP calls against the support server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatDataTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SupportServer server = new SupportServer();

    @Before
    public void startServer() throws Exception {
        server.start(0);
        ConstantUtil.InitParams.addressServerUrl = server.address();
        // aicsUrl is preset to the server, so the upload test sends to it without a lookup; the
        // address test clears it first.
        ConstantUtil.InitParams.aicsUrl = server.address();
        ConstantUtil.InitParams.gameId = "kg";
        ConstantUtil.InitParams.playerId = "p1";
        ConstantUtil.InitParams.udid = "device-1";
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void historyHidesAutomaticLogTrafficAndRepliesCarryTheirParts() {
        // The history has four entries. a is an agent text. b is an automatic log request for 2
        // days. c is the player's automatic file answer naming b. d is a log request that is not
        // automatic.
        String frame = "{\"messageId\":\"h\",\"type\":\"CHAT_RECORD\",\"history\":["
                + "{\"messageId\":\"a\",\"type\":\"CHAT\",\"source\":\"AGENT\",\"contentType\":\"TEXT\",\"timestamp\":5},"
                + "{\"messageId\":\"b\",\"type\":\"CHAT\",\"source\":\"SYSTEM\",\"contentType\":\"LOG_REQUEST\",\"content\":{\"automatic\":true,\"clientLogDays\":2}},"
                + "{\"messageId\":\"c\",\"type\":\"CHAT\",\"source\":\"PLAYER\",\"contentType\":\"FILE\",\"content\":{\"automatic\":true,\"messageId\":\"b\"}},"
                + "{\"messageId\":\"d\",\"type\":\"CHAT\",\"source\":\"SYSTEM\",\"contentType\":\"LOG_REQUEST\",\"content\":{\"automatic\":false}}],"
                + "\"workOrder\":{\"canChat\":false},\"ratingMessageId\":\"form-1\"}";
        Message record = Message.parseJSON(frame);
        assertTrue(record.getHistoryMessageList().get(1).isAutoClientLogRequest());
        assertEquals(2, record.getHistoryMessageList().get(1).getMessageContent().getClientLogDays());
        assertTrue(record.getHistoryMessageList().get(1).getMessageContent().isClientLogDaysProvided());
        // Only a and d remain: the automatic request b and its automatic reply c are both hidden,
        // which gives size 2.
        List<Message> visible = Message.visibleClientLogHistory(record.getHistoryMessageList());
        assertEquals(2, visible.size());
        assertEquals("a", visible.get(0).getMessageId());
        assertEquals("d", visible.get(1).getMessageId());
        assertFalse(record.getWorkOrderInfo().isCanChat());
        assertEquals("form-1", record.getRatingMessageId());

        // An unreadable frame becomes a system ping, which the service drops.
        Message garbage = Message.parseJSON("not json");
        assertEquals(Message.MessageType.PING, garbage.getMessageType());
        assertEquals(Message.MessageSource.SYSTEM, garbage.getMessageSource());
    }

    @Test
    public void multipartUploadStoresTheFileAndAnswersItsUrl() throws Exception {
        File picture = new File(context.getCacheDir(), "shot.png");
        Files.write(picture.toPath(), new byte[] {1, 2, 3, 4, 5});
        HttpPostMultipart upload = new HttpPostMultipart(null);
        upload.addFilePart("file", picture.getPath());
        // finish() returns the server's answer to this call, so the returned file URL can be
        // downloaded right away to compare bytes.
        UploadResultBean result = upload.finish();
        assertTrue(result.isSuccess());
        HttpURLConnection download = (HttpURLConnection) new URL(result.getFileUrl()).openConnection();
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, download.getInputStream().readAllBytes());

        // A zero-byte file sent through addLogFilePart must come back unsuccessful, with the
        // server's "image check failure" message passed through getMsg.
        File empty = new File(context.getCacheDir(), "empty.png");
        Files.write(empty.toPath(), new byte[0]);
        HttpPostMultipart rejected = new HttpPostMultipart(null);
        rejected.addLogFilePart("file", empty);
        UploadResultBean failure = rejected.finish();
        assertFalse(failure.isSuccess());
        assertTrue(failure.getMsg().contains("image check failure"));
    }

    @Test
    public void serverAddressIsStoredOrTheLookupFailsCleanly() throws Exception {
        ConstantUtil.InitParams.aicsUrl = "";
        // The address map entry for game "kg" is only read and stored by the lookup; nothing
        // connects to it.
        server.addresses.put("kg", "http://127.0.0.1:9");
        // One slot per lookup. The callback may run on another thread, so poll waits up to 5 s,
        // and a null from poll would fail the test with an exception.
        BlockingQueue<BaseBean> results = new ArrayBlockingQueue<>(2);
        CommonUtil.getAicsServerAddress(results::add);
        assertTrue(results.poll(5, TimeUnit.SECONDS).isSuccess());
        assertEquals("http://127.0.0.1:9", ConstantUtil.InitParams.aicsUrl);

        // The ServerSocket takes a free port and is closed at once, so a connect to that port most
        // likely finds no listener and the lookup fails.
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        ConstantUtil.InitParams.aicsUrl = "";
        ConstantUtil.InitParams.addressServerUrl = "http://127.0.0.1:" + port;
        CommonUtil.getAicsServerAddress(results::add);
        BaseBean down = results.poll(5, TimeUnit.SECONDS);
        assertFalse(down.isSuccess());
        assertFalse(down.getMsg().isEmpty());
        // A failed lookup leaves aicsUrl as it was, empty.
        assertEquals("", ConstantUtil.InitParams.aicsUrl);
    }
}
