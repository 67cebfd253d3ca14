package com.renrovan.aics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renrovan.aics.bean.BaseBean;
import com.renrovan.aics.bean.EvaluationSystemBean;
import com.renrovan.aics.bean.FAQDetailBean;
import com.renrovan.aics.bean.Message;
import com.renrovan.aics.bean.MessageReceiptBean;
import com.renrovan.aics.bean.NewEvaluationSystemBean;
import com.renrovan.aics.bean.UploadResultBean;
import com.renrovan.aics.bean.WebSocketConnectSuccessBean;
import com.renrovan.aics.http.HttpApi;
import com.renrovan.aics.http.HttpPostMultipart;
import com.renrovan.aics.utils.CommonUtil;
import com.renrovan.aics.utils.ConstantUtil;

import org.json.JSONObject;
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
        ConstantUtil.InitParams.aicsUrl = server.address();
        ConstantUtil.InitParams.gameId = "kg";
        ConstantUtil.InitParams.playerId = "p1";
        ConstantUtil.InitParams.udid = "device-1";
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private static Message roundTrip(Message message) {
        return Message.parseJSON(Message.message2JsonStr(message));
    }

    @Test
    public void messagesSurviveTheirOwnJsonAndFactoriesGiveTheirTypes() throws Exception {
        Message text = roundTrip(Message.createMessageWithText("hello [smile]"));
        assertEquals(Message.MessageType.CHAT, text.getMessageType());
        assertEquals(Message.MessageContentType.TEXT, text.getContentType());
        assertEquals(Message.MessageSource.PLAYER, text.getMessageSource());
        assertEquals("hello [smile]", text.getMessageContent().getContent());

        Message image = Message.createMessageWithImage("a.png", "2 KB", "/sdcard/a.png", "", "", "", "");
        image.getMessageContent().getFiles().get(0).setUrl("http://files/a.png");
        Message imageBack = roundTrip(image);
        assertEquals(image, imageBack);
        assertEquals(Message.MessageContentType.IMAGE, imageBack.getContentType());
        assertEquals("/sdcard/a.png", imageBack.getMessageContent().getFiles().get(0).getLocalUrl());
        assertEquals("http://files/a.png", imageBack.getMessageContent().getFiles().get(0).getUrl());
        assertEquals(Message.MessageContentType.VIDEO, Message.createMessageWithVideo("v.mp4", "", "/v.mp4", "", "", "", "").getContentType());

        Message rating = roundTrip(Message.createRatingWithScore("nps", new int[] {11, 12}, "slow", 4));
        assertEquals(Message.MessageContentType.RATING_SCORE, rating.getContentType());
        assertEquals(4, rating.getMessageContent().getScore());
        Message file = roundTrip(Message.createMessageWithFile("req-1", "log.txt", "", "http://files/log.txt", "Client log"));
        assertTrue(Message.isLogFileUpload(file.getContentType()));
        assertEquals("req-1", file.getMessageContent().getMessageId());

        assertEquals(Message.MessageType.CHAT_RECORD, roundTrip(Message.createHistoryMessage(1234L)).getMessageType());
        assertEquals(1234L, roundTrip(Message.createHistoryMessage(1234L)).getTimestamp());
        assertEquals(Message.MessageType.WORK_ORDER_STATUS, Message.createStatusMessage().getMessageType());
        assertEquals(Message.MessageType.WORK_ORDER, Message.createWorkOrderMessage().getMessageType());
        assertEquals(Message.MessageType.RATING_REQUEST, Message.createRatingRequestMessage().getMessageType());
        assertEquals(Message.MessageType.CHAT_READ_ALL, Message.createChatReadAllMessage().getMessageType());
        assertEquals(Message.MessageType.PING, Message.createPingMessage().getMessageType());
        assertEquals(Message.MessageContentType.ISSUE, Message.createMessageWithIssue("paid, no gems", "{}").getContentType());

        Message receipt = Message.createMessageWithText("x");
        MessageReceiptBean bean = new MessageReceiptBean();
        bean.setErrCode(1001);
        bean.setErrorMsg("rate first");
        receipt.setMessageReceiptBean(bean);
        receipt.setMessageType(Message.MessageType.FEEDBACK);
        Message receiptBack = roundTrip(receipt);
        assertEquals(Message.MessageType.FEEDBACK, receiptBack.getMessageType());
        assertFalse(receiptBack.getMessageReceiptBean().isSuccess());
        assertEquals(1001, receiptBack.getMessageReceiptBean().getErrCode());
        assertEquals("rate first", receiptBack.getMessageReceiptBean().getErrorMsg());

        // An unreadable frame becomes a system ping, which the service drops.
        Message garbage = Message.parseJSON("not json");
        assertEquals(Message.MessageType.PING, garbage.getMessageType());
        assertEquals(Message.MessageSource.SYSTEM, garbage.getMessageSource());
    }

    @Test
    public void historyHidesAutomaticLogTrafficAndRepliesCarryTheirParts() {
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
        List<Message> visible = Message.visibleClientLogHistory(record.getHistoryMessageList());
        assertEquals(2, visible.size());
        assertEquals("a", visible.get(0).getMessageId());
        assertEquals("d", visible.get(1).getMessageId());
        assertFalse(record.getWorkOrderInfo().isCanChat());
        assertEquals("form-1", record.getRatingMessageId());
    }

    @Test
    public void evaluationSettingsAndConnectFramesParse() throws Exception {
        EvaluationSystemBean defaults = EvaluationSystemBean.defaultEvaluationSystem(context);
        EvaluationSystemBean back = EvaluationSystemBean.parseJSON(defaults.toJSON());
        assertEquals(defaults.getTitleConfig().getTitle(), back.getTitleConfig().getTitle());
        assertFalse(back.getTitleConfig().getTitle().isEmpty());
        assertEquals(5, back.getStarConfig().getDefaultStar());
        assertEquals(defaults.getEvaluateContentConfigs(2).getTags()[0].getTagName().toString(),
                back.getEvaluateContentConfigs(2).getTags()[0].getTagName().toString());
        assertEquals(200, back.getEvaluateContentConfigs(5).getInputLimit());
        assertNull(back.getEvaluateContentConfigs(11));
        assertEquals(ConstantUtil.EvaluationSystemStyle.star, NewEvaluationSystemBean.defaultNewEvaluationSystem(context).getStyle());

        server.evaluationStyle = "nps";
        BlockingQueue<String> frames = new ArrayBlockingQueue<>(4);
        org.java_websocket.client.WebSocketClient client = new org.java_websocket.client.WebSocketClient(
                java.net.URI.create(server.address().replace("http", "ws") + "/ws?game_id=kg&custom_params=%7B%22playerId%22%3A%22p1%22%7D")) {
            @Override public void onOpen(org.java_websocket.handshake.ServerHandshake h) { }
            @Override public void onMessage(String message) { frames.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception ex) { }
        };
        client.addHeader("Authorization", com.renrovan.aics.utils.Utils.headerValue());
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        WebSocketConnectSuccessBean connected = WebSocketConnectSuccessBean.parseJSON(frames.poll(5, TimeUnit.SECONDS));
        client.close();
        assertTrue(connected.isSuccess());
        assertEquals("Kingdom Guard", connected.getGameName());
        assertTrue(connected.getServerTimestamp() > 0);
        assertEquals("nps", connected.getNewEvaluationSystemBean().getStyle());
        assertEquals(10, connected.getNewEvaluationSystemBean().getEvaluationSystemConfig().getStarConfig().getDefaultStar());
        assertNull(WebSocketConnectSuccessBean.parseJSON(Message.message2JsonStr(Message.createPingMessage())));
    }

    @Test
    public void multipartUploadStoresTheFileAndAnswersItsUrl() throws Exception {
        File picture = new File(context.getCacheDir(), "shot.png");
        Files.write(picture.toPath(), new byte[] {1, 2, 3, 4, 5});
        HttpPostMultipart upload = new HttpPostMultipart(null);
        upload.addFilePart("file", picture.getPath());
        UploadResultBean result = upload.finish();
        assertTrue(result.isSuccess());
        HttpURLConnection download = (HttpURLConnection) new URL(result.getFileUrl()).openConnection();
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, download.getInputStream().readAllBytes());

        File empty = new File(context.getCacheDir(), "empty.png");
        Files.write(empty.toPath(), new byte[0]);
        HttpPostMultipart rejected = new HttpPostMultipart(null);
        rejected.addLogFilePart("file", empty);
        UploadResultBean failure = rejected.finish();
        assertFalse(failure.isSuccess());
        assertTrue(failure.getMsg().contains("image check failure"));
    }

    @Test
    public void faqEntryIsReadAndAVoteCountsOnce() throws Exception {
        server.faqs.put("42", new JSONObject().put("title", "Lost gems").put("content", "<p>Restart the game.</p>"));
        BlockingQueue<BaseBean> results = new ArrayBlockingQueue<>(2);
        HttpApi.getInstance().getFAQDetailData("42", results::add);
        FAQDetailBean faq = (FAQDetailBean) results.poll(5, TimeUnit.SECONDS);
        assertTrue(faq.isSuccess());
        assertEquals("Lost gems", faq.getTitle());
        assertEquals("<p>Restart the game.</p>", faq.getContent());
        HttpApi.getInstance().getFAQDetailData("43", results::add);
        assertFalse(results.poll(5, TimeUnit.SECONDS).isSuccess());

        HttpApi.getInstance().faqDetailTap("42", "solved");
        HttpApi.getInstance().faqDetailTap("42", "unsolved");
        for (int i = 0; i < 50 && server.faqCounts("42").values().stream().mapToInt(Integer::intValue).sum() < 1; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertEquals(1, server.faqCounts("42").values().stream().mapToInt(Integer::intValue).sum());
    }

    @Test
    public void serverAddressIsStoredOrTheLookupFailsCleanly() throws Exception {
        ConstantUtil.InitParams.aicsUrl = "";
        server.addresses.put("kg", "http://127.0.0.1:9");
        BlockingQueue<BaseBean> results = new ArrayBlockingQueue<>(2);
        CommonUtil.getAicsServerAddress(results::add);
        assertTrue(results.poll(5, TimeUnit.SECONDS).isSuccess());
        assertEquals("http://127.0.0.1:9", ConstantUtil.InitParams.aicsUrl);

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
        assertEquals("", ConstantUtil.InitParams.aicsUrl);
    }
}
