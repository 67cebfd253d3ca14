/*
 * Runs the WebSocket service under Robolectric against a local SupportServer, and checks both what
 * the server records (handshakes, received frames, uploaded files) and what reaches the app's
 * message listener. Setup points the static ConstantUtil.InitParams at the server and writes a
 * two-line log file. It refreshes ClientLogUploadContext and routes every listener message into a
 * shared list. It then binds, starts and waits for the service until it is connected and the
 * server's game name has arrived. Checks that depend on time combine real sleeps with idling the
 * main looper, because posted work only runs when the looper is idled.
 */
package com.renrovan.aics.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.renrovan.aics.bean.Message;
import com.renrovan.aics.log.ClientLogUploadContext;
import com.renrovan.aics.utils.ConstantUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import supportserver.SupportServer;

@RunWith(RobolectricTestRunner.class)
public class WebSocketServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SupportServer server = new SupportServer();
    /**
     * A copy-on-write list lets assertions iterate over messages while the listener may still be
     * adding to it.
     */
    private final List<Message> received = new CopyOnWriteArrayList<>();
    private ServiceController<WebSocketService> controller;
    private WebSocketService service;

    @Before
    public void start() throws Exception {
        // The restart test reads the port this start picked back out of address() and restarts on
        // that same port.
        server.start(0);
        // Both the address lookup URL and the chat URL go to the same local server.
        ConstantUtil.InitParams.addressServerUrl = server.address();
        ConstantUtil.InitParams.aicsUrl = server.address();
        ConstantUtil.InitParams.gameId = "kg";
        ConstantUtil.InitParams.playerId = "p1";
        ConstantUtil.InitParams.udid = "device-1";
        ConstantUtil.InitParams.gameLanguage = "en";
        File log = new File(app.getCacheDir(), "game.log");
        Files.write(log.toPath(), "line one\nline two\n".getBytes(StandardCharsets.UTF_8));
        ConstantUtil.InitParams.logFilePaths = new String[] {log.getPath()};
        // Called only after every identity field and the log path are set; the identity test shows
        // that a later refresh after a playerId change rebuilds the connection.
        ClientLogUploadContext.refresh(app);
        ConstantUtil.getMessageListener = received::add;
        // Emptied so the await below only passes once the connect frame has written the server's
        // game name.
        ConstantUtil.gameNameFromServer = "";

        Intent intent = new Intent(app, WebSocketService.class);
        controller = Robolectric.buildService(WebSocketService.class, intent).create();
        // The instance comes from the binder returned by onBind and is stored in
        // ConstantUtil.webSocketService before startCommand begins the connection.
        service = ((WebSocketService.JWebSocketClientBinder) controller.get().onBind(intent)).getService();
        ConstantUtil.webSocketService = service;
        controller.startCommand(0, 1);
        // Setup fails here if the service is not connected with the server's game name within
        // about five seconds.
        await(() -> service.isConnected() && ConstantUtil.gameNameFromServer.equals(server.gameName));
    }

    @After
    public void stop() throws Exception {
        controller.destroy();
        server.stop();
        // The listener is a static field, so clearing it stops later tests from adding to this
        // test's list.
        ConstantUtil.getMessageListener = null;
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 s in all, idling the main looper each round
     * so posted callbacks run, then idles once more and asserts with "condition not reached".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    @Test
    public void connectsWithTheBuiltUrlAndHeaderAndTakesTheConnectFrame() throws Exception {
        // The first handshake is the one made during setup.
        String handshake = server.handshakes.get(0);
        // Worked value: "AICS " followed by NO_WRAP Base64 of gameId and udid joined by a colon,
        // here "kg:device-1".
        String expectedAuth = "AICS " + Base64.encodeToString("kg:device-1".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertTrue(handshake, handshake.startsWith(expectedAuth + " /ws?bundle_id=com.minelor.odin.kingdomguard&store_version=1.0.604"));
        // client_id is the game id and store version joined by a colon, URL-encoded as %3A.
        assertTrue(handshake.contains("&platform=android&udid=device-1&game_id=kg&client_id=kg%3A1.0.604"));
        assertTrue(handshake.contains("&aics_sdk_version=2.4.8&custom_params="));
        assertTrue(service.isConnected());

        assertEquals("Kingdom Guard", ConstantUtil.gameNameFromServer);
        // Besides the game name, the connect frame sets a positive server timestamp and the star
        // evaluation style.
        assertTrue(ConstantUtil.BaseServerTimestamp > 0);
        assertEquals(ConstantUtil.EvaluationSystemStyle.star, ConstantUtil.newEvaluationSystemBean.getStyle());
        // The newest broadcast is the game-name update, addressed to the app's own package.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("tgs_aics_game_name_update", broadcast.getAction());
        assertEquals(app.getPackageName(), broadcast.getPackage());
    }

    @Test
    public void sendWhileDisconnectedFailsWithCode1000AndReconnects() throws Exception {
        service.closeConnect();
        assertFalse(service.isConnected());
        int handshakes = server.handshakes.size();
        Message hello = Message.createMessageWithText("anyone?");
        service.sendMsg(Message.message2JsonStr(hello));

        // No await is needed: by the time sendMsg returns, the listener already holds a FEEDBACK
        // receipt with the same message id, success false and errCode 1000.
        Message failed = received.get(received.size() - 1);
        assertEquals(hello.getMessageId(), failed.getMessageId());
        assertEquals(Message.MessageType.FEEDBACK, failed.getMessageType());
        assertFalse(failed.getMessageReceiptBean().isSuccess());
        assertEquals(1000, failed.getMessageReceiptBean().getErrCode());
        // The failed send is followed by exactly one new handshake and a live connection.
        await(() -> server.handshakes.size() == handshakes + 1 && service.isConnected());

        // A read-all that cannot be sent is not reported back.
        service.closeConnect();
        int before = received.size();
        service.sendMsg(Message.message2JsonStr(Message.createChatReadAllMessage()));
        assertEquals(before, received.size());

        // The ping timer stops with the connection, so its first ping does not rebuild it.
        int afterClose = server.handshakes.size();
        // 5.6 s of real time is past the five-second delay before the first ping, so a ping timer
        // still running would have fired by now.
        Thread.sleep(5600);
        ShadowLooper.idleMainLooper();
        assertEquals(afterClose, server.handshakes.size());
        assertFalse(service.isConnected());
    }

    @Test
    public void afterTheServerRestartsTheTenSecondCheckReconnects() throws Exception {
        // Takes the digits after the last colon of the address, so the service's stored URL still
        // points at the restarted server.
        int port = Integer.parseInt(server.address().substring(server.address().lastIndexOf(':') + 1));
        server.stop();
        await(() -> !service.isConnected());
        server.start(port);
        int handshakes = server.handshakes.size();
        // Advancing the looper clock by ten seconds runs the periodic check without waiting ten
        // real seconds.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        await(() -> server.handshakes.size() > handshakes && service.isConnected());
    }

    @Test
    public void pingGoesOutAfterFiveSeconds() throws Exception {
        // Sleeps past the five-second delay, then polls until the server has logged a frame whose
        // type is PING.
        Thread.sleep(5200);
        await(() -> server.received.stream().anyMatch(m -> m.optString("type").equals("PING")));
        // The server's answer to a ping is a system ping, which never reaches the listener.
        assertTrue(received.stream().noneMatch(m -> m.getMessageType() == Message.MessageType.PING));
    }

    @Test
    public void automaticLogRequestIsUploadedAndAnnounced() throws Exception {
        String request = server.requestClientLog("kg", "p1", true, 3);
        // Exactly one FILE message must appear; its content repeats the request id, is marked
        // automatic, and links a file whose last path segment is a key of server.files.
        await(() -> server.messagesOf("kg", "p1", "FILE").size() == 1);
        JSONObject announced = server.messagesOf("kg", "p1", "FILE").get(0);
        assertEquals(request, announced.getJSONObject("content").getString("messageId"));
        assertTrue(announced.getJSONObject("content").getBoolean("automatic"));
        String url = announced.getJSONObject("content").getJSONArray("files").getJSONObject(0).getString("url");
        assertTrue(server.files.containsKey(url.substring(url.lastIndexOf('/') + 1)));
        // Neither the request, nor the receipt of the announcement, reaches the app's listener.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(received.stream().noneMatch(m -> m.getMessageId().equals(request)
                || m.getMessageId().equals(announced.optString("messageId"))));
        // The service keeps the announcement's message id marked as automatic.
        assertTrue(service.isAutomaticClientLogMessageId(announced.getString("messageId")));

        // A manual request is the player's to answer: it reaches the listener and nothing is uploaded.
        String manual = server.requestClientLog("kg", "p1", false, 0);
        await(() -> received.stream().anyMatch(m -> m.getMessageId().equals(manual)));
        // The FILE count stays at one, so the manual request caused no upload.
        assertEquals(1, server.messagesOf("kg", "p1", "FILE").size());
    }

    @Test
    public void identityChangeRebuildsTheConnectionOnceForTheLatestIdentity() throws Exception {
        int handshakes = server.handshakes.size();
        // Two refreshes run back to back, so the rebuild scheduled for p2 is already outdated when
        // it runs.
        ConstantUtil.InitParams.playerId = "p2";
        ClientLogUploadContext.refresh(app);
        ConstantUtil.InitParams.playerId = "p3";
        ClientLogUploadContext.refresh(app);
        // The ticket for p2 is stale by the time it runs: only the p3 rebuild happens.
        await(() -> server.handshakes.size() == handshakes + 1 && service.isConnected());
        // The extra wait proves no second rebuild follows the first.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(handshakes + 1, server.handshakes.size());
        // The new handshake is the one at the old count, and its URL-encoded parameters carry p3.
        assertTrue(server.handshakes.get(handshakes).contains("%22playerId%22%3A%22p3%22"));
    }
}
