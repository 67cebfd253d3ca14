/*
 * Keeps one WebSocket chat connection open as a bound and started Android service, and sends each
 * incoming frame either to the global message listener or to the automatic client-log upload flow.
 * initSocketClient builds a connection from a snapshot of the current upload context, or from the
 * static init parameters, and publishes it under the ClientLogUploadContext.GUARD lock. It then
 * connects it on a pool thread. Every install, open, close, error and release bumps
 * connectionGeneration, so callbacks, log sends and recovery tickets holding an older generation
 * or a replaced client are dropped. A change of upload identity queues a recovery that rebuilds
 * the socket, while a 10-second runnable and sendMsg reconnect a closed client or create a missing
 * one.
 */
package com.renrovan.aics.websocket;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renrovan.aics.bean.Message;
import com.renrovan.aics.bean.Message.MessageSource;
import com.renrovan.aics.bean.Message.MessageType;
import com.renrovan.aics.bean.MessageReceiptBean;
import com.renrovan.aics.bean.WebSocketConnectSuccessBean;
import com.renrovan.aics.http.HttpPostMultipart;
import com.renrovan.aics.log.AutoClientLogUploader;
import com.renrovan.aics.log.ClientLogConnectionRecovery;
import com.renrovan.aics.log.ClientLogFiles;
import com.renrovan.aics.log.ClientLogHistory;
import com.renrovan.aics.log.ClientLogSocketBootstrap;
import com.renrovan.aics.log.ClientLogUploadContext;
import com.renrovan.aics.utils.AicsLog;
import com.renrovan.aics.utils.CommonUtil;
import com.renrovan.aics.utils.ConstantUtil;
import com.renrovan.aics.utils.ErrorUtils;
import com.renrovan.aics.utils.LogUtil;
import com.renrovan.aics.utils.SystemInfoUtil;
import com.renrovan.aics.utils.Utils;
import com.ypx.imagepicker.utils.ThreadPoolUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * WebSocket Service
 * 将 http:// / https:// 地址转换为 ws:// / wss:// 前缀来连接
 */
public class WebSocketService extends Service {
    private static final String TAG = "aics.WebSocketService";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String USER_AGENT_HEADER = "User-Agent";
    /**
     * Used by both this service and GrayInnerService when calling startForeground, so they share
     * one notification id.
     */
    private static final int GRAY_SERVICE_ID = 1001;

    private final JWebSocketClientBinder mBinder = new JWebSocketClientBinder();
    /**
     * Created during construction, so it posts to the looper of the thread that built the service;
     * recovery, bootstrap callbacks and the 10-second check loop all run there.
     */
    private final Handler mHandler = new Handler();

    /**
     * Built in onCreate and null before it, which is why the listener and
     * isAutomaticClientLogMessageId check it for null.
     */
    private AutoClientLogUploader automaticLogs;
    private final ClientLogHistory.Backfill historyBackfill = new ClientLogHistory.Backfill();
    private final ClientLogConnectionRecovery identityRecovery = new ClientLogConnectionRecovery();
    /**
     * The owner supplier hands the bootstrap the live client, or the pending socketBinding when no
     * client exists, together with connectionGeneration. Its last callback re-enters
     * initSocketClient with a bootstrap ticket, which is the only path that passes a non-null
     * socketTicket.
     */
    private final ClientLogSocketBootstrap socketBootstrap =
            new ClientLogSocketBootstrap(
                    () -> new ClientLogSocketBootstrap.Binding(
                            this.client == null ? this.socketBinding : this.client, this.connectionGeneration),
                    completion -> CommonUtil.getAicsServerAddress(message ->
                            completion.complete(message.isSuccess())),
                    mHandler::post,
                    ticket -> initSocketClient(null, ticket));
    /**
     * Registered as an upload-context listener in onCreate and removed in onDestroy; any
     * configuration change voids queued uploads and asks for a reconnect under the new identity.
     */
    private final Runnable configurationChanged = () -> {
        AutoClientLogUploader uploader = automaticLogs;
        if (uploader != null) uploader.invalidate();
        queueIdentityRecovery();
    };

    /**
     * Reads the binding and requests a ticket inside GUARD so the handshake, client and generation
     * form one consistent snapshot. The ticket is posted to the handler outside the lock, so
     * recovery never runs re-entrantly inside an open, close or error callback. Without a binding
     * there is no connection to recover, and nothing is queued.
     */
    private void queueIdentityRecovery() {
        ClientLogConnectionRecovery.Ticket ticket;
        synchronized (ClientLogUploadContext.GUARD) {
            SocketBinding binding = socketBinding;
            if (binding == null) return;
            ticket = identityRecovery.request(
                    binding.handshake, client, binding.generation,
                    ClientLogUploadContext.current());
        }
        if (ticket != null) mHandler.post(() -> recoverIdentity(ticket));
    }

    /**
     * take() consumes the ticket only if the snapshot it was issued for still matches the current
     * binding, client, generation and context; a stale or repeated ticket stops here. When the
     * current context has no address yet, the server address is fetched first and the rebuild is
     * posted back to the handler only on success.
     */
    private void recoverIdentity(ClientLogConnectionRecovery.Ticket ticket) {
        boolean empty;
        synchronized (ClientLogUploadContext.GUARD) {
            SocketBinding binding = socketBinding;
            if (!identityRecovery.take(
                    ticket,
                    binding == null ? null : binding.handshake,
                    client,
                    binding == null ? 0L : binding.generation,
                    ClientLogUploadContext.current())) return;
            empty = ClientLogUploadContext.current().address.isEmpty();
        }
        if (!empty) {
            initSocketClient(ticket);
            return;
        }
        CommonUtil.getAicsServerAddress(message -> {
            if (message.isSuccess()) mHandler.post(() -> initSocketClient(ticket));
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        AicsLog.i(TAG, "WebSocketService onBind");

        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The upload function builds the Authorization and User-Agent headers per upload from the
        // request context, posts the prepared file with the cancellation handle and returns the
        // URL extracted from the response. The result is then announced over the socket through
        // sendAutomaticLog, and System::nanoTime serves as the uploader's clock.
        automaticLogs = new AutoClientLogUploader(
                getApplicationContext().getCacheDir(),
                ClientLogFiles::prepare,
                (context, file, cancellation) -> {
                    Map<String, String> headers = new HashMap<>();
                    headers.put(AUTHORIZATION_HEADER,
                            context.authorization());
                    headers.put(USER_AGENT_HEADER,
                            "AICS/2.4.8 (Android)");
                    return HttpPostMultipart.automaticLogUrl(HttpPostMultipart.uploadAutomatic(
                            context.uploadUrl(), headers, file, cancellation));
                },
                this::sendAutomaticLog,
                System::nanoTime);
        ClientLogUploadContext.addListener(configurationChanged);
    }

    /**
     * Returns true only when the frame was actually handed to the current socket. Every check runs
     * inside GUARD, so the connection cannot be swapped between the check and send. The request
     * must name the current client object, carry the same identity object and identity fields as
     * the current context, and match the binding's generation. A request made before any reconnect
     * therefore fails, because every open, close and error bumps the generation.
     */
    private boolean sendAutomaticLog(
            ClientLogUploadContext request, String url, String sourceId) {
        Message message = Message.createAutomaticLogFile(
                request, url, sourceId);
        String json = Message.message2JsonStr(message);
        synchronized (ClientLogUploadContext.GUARD) {
            ClientLogUploadContext now = ClientLogUploadContext.current();
            if (client == null ||
                    client != request.connection ||
                    socketBinding == null ||
                    now == null ||
                    request.identity != now.identity ||
                    !request.sameIdentity(now) ||
                    socketBinding.generation != request.connectionGeneration ||
                    !client.isOpen()) return false;
            try {
                client.send(json);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Returns true when the message is fully handled here and must not reach the app listener. A
     * chat record can carry a pending log request in its history, so one selected row is accepted,
     * yet false is returned so the history still reaches the listener. A realtime log request is
     * consumed outright. Chat echoes and feedback are consumed only for message ids the uploader
     * issued or reports as handled. A feedback without a receipt counts as failed.
     */
    private boolean consumeAutomaticLog(
            Message message, ChatWebSocketClient source, SocketBinding binding) {
        if (message.getMessageType() == MessageType.CHAT_RECORD) {
            ClientLogUploadContext context = ClientLogUploadContext.current();
            Message row = context == null ? null : historyBackfill.select(
                    context.logicalIdentity(), message.getHistoryMessageList());
            if (row != null) {
                acceptAutomaticLog(row, source, binding, "history");
            }
            return false;
        }
        if (message.isAutoClientLogRequest()) {
            acceptAutomaticLog(message, source, binding, "realtime");
            return true;
        }
        if (message.getMessageType() == MessageType.CHAT
                && automaticLogs.isAutomaticMessageId(message.getMessageId())) {
            return true;
        }
        return message.getMessageType() == MessageType.FEEDBACK
                && automaticLogs.feedback(
                        message.getMessageId(),
                        message.getMessageReceiptBean() != null
                                && message.getMessageReceiptBean().isSuccess());
    }

    /**
     * The request is derived from the current context, stamped with the message id, the receiving
     * socket, the binding's generation and the requested day count. It is accepted only for a form
     * not yet committed, with upload settings present, when the handshake identity still equals
     * the current one and the receiving socket is the open current client. Otherwise the skip
     * reason is logged, or "ineligible" when the context gives none.
     */
    private void acceptAutomaticLog(
            Message message, ChatWebSocketClient source, SocketBinding binding,
            String origin) {
        synchronized (ClientLogUploadContext.GUARD) {
            ClientLogUploadContext now = ClientLogUploadContext.current();
            ClientLogUploadContext request = now == null ? null
                    : now.forRequest(
                            message.getMessageId(), source,
                            binding.generation,
                            message.getMessageContent().getClientLogDays(),
                            message.getMessageContent()
                                    .isClientLogDaysProvided());
            if (!message.isFormCommitted() &&
                    request != null &&
                    request.hasUploadConfiguration() &&
                    binding.handshake != null &&
                    binding.handshake.sameIdentity(now) &&
                    binding.handshake.identity == now.identity &&
                    client == source &&
                    source.isOpen() &&
                    !message.getMessageId().trim().isEmpty()) {
                AicsLog.d(TAG, "automatic log request accepted id="
                        + message.getMessageId() + " origin=" + origin);
                automaticLogs.accept(request);
                return;
            }
            String reason = request == null ? "not-initialized"
                    : request.automaticConfigurationReason();
            AicsLog.d(TAG, "automatic log request skipped id="
                    + message.getMessageId() + " origin=" + origin
                    + " reason=" + (reason.isEmpty() ? "ineligible" : reason));
        }
    }

    /**
     * Reads the field once so a concurrent onDestroy cannot change it between the null check and
     * the call; false before onCreate.
     */
    public boolean isAutomaticClientLogMessageId(String messageId) {
        AutoClientLogUploader uploader = automaticLogs;
        return uploader != null && uploader.isAutomaticMessageId(messageId);
    }

    /**
     * Does nothing when a client object exists, even if it is closed; the restarted 10-second loop
     * handles that case.
     */
    public void ensureSocketInitialized() {
        if (client != null) return;
        AicsLog.d(TAG, "ensureSocketInitialized: client is null, init from bind path");
        initSocketClient();
        mHandler.removeCallbacks(reconnectRunnable);
        mHandler.postDelayed(reconnectRunnable, 10 * 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AicsLog.d(TAG, "WebSocketService onStartCommand");
        // The check loop is removed before re-posting so repeated start commands keep exactly one
        // pending reconnectRunnable.
        initSocketClient();
        mHandler.removeCallbacks(reconnectRunnable);
        mHandler.postDelayed(reconnectRunnable, 10 * 1000);
        // Below API 26 the service starts GrayInnerService and calls startForeground with an empty
        // Notification under the same id; the inner service then drops its own foreground state
        // and stops.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(new Intent(this, GrayInnerService.class));

            Notification notification = new Notification();
            startForeground(GRAY_SERVICE_ID, notification);
        }

        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // this method and the connect path.
        return START_STICKY;
    }

    /**
     * 生成 WebSocket 连接地址；地址缺失时返回空字符串。
     */
    private String createURL(ClientLogUploadContext expected) {
        String rawAddress;
        if (expected == null) {
            rawAddress = ConstantUtil.InitParams.aicsUrl;
        } else {
            rawAddress = expected.address;
        }
        if (rawAddress == null || rawAddress.trim().isEmpty()) {
            return "";
        }
        String wsUrl = rawAddress.trim();
        if (wsUrl.startsWith("http://")) {
            wsUrl = wsUrl.replace("http://", "ws://");
        } else if (wsUrl.startsWith("https://")) {
            wsUrl = wsUrl.replace("https://", "wss://");
        }
        String clientId = expected == null ? ConstantUtil.InitParams.gameId + ":"
                + Utils.getVersionName(this) : expected.clientId;
        String customParamsStr = "";
        try {
            JSONObject customParamsJsonObject = expected != null
                    ? new JSONObject(expected.customParamsJson)
                    : ConstantUtil.InitParams.customParams == null
                            ? new JSONObject()
                            : new JSONObject(ConstantUtil.InitParams.customParams);
            customParamsJsonObject.put("inGameLanguage", expected == null
                    ? ConstantUtil.InitParams.gameLanguage : expected.language);
            customParamsJsonObject.put("playerId", expected == null
                    ? ConstantUtil.InitParams.playerId : expected.playerId);
            customParamsStr = URLEncoder.encode(customParamsJsonObject.toString(), "UTF-8");
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
        String storeVersion = expected != null ? expected.gameVersion :
                ConstantUtil.InitParams.gameVersion != null && !TextUtils.isEmpty(ConstantUtil.InitParams.gameVersion) ? ConstantUtil.InitParams.gameVersion : Utils.getVersionName(this);
        return wsUrl + "/ws?" + "bundle_id=" + Utils.encodeURLParameter(Utils.getPackageName(this)) + "&store_version=" + Utils.encodeURLParameter(storeVersion)
                + "&device_model=" + Utils.encodeURLParameter(SystemInfoUtil.getSystemModel())
                + "&device_type=" + Utils.encodeURLParameter(SystemInfoUtil.getDeviceBrand()) + "&device_lang=" + Utils.encodeURLParameter(SystemInfoUtil.getSystemLanguage())
                + "&os_version=" + Utils.encodeURLParameter(SystemInfoUtil.getSystemVersion()) + "&platform=android"
                + "&udid=" + Utils.encodeURLParameter(expected == null ? ConstantUtil.InitParams.udid : expected.udid)
                + "&game_id=" + Utils.encodeURLParameter(expected == null ? ConstantUtil.InitParams.gameId : expected.gameId)
                + "&client_id=" + Utils.encodeURLParameter(clientId)
                + "&device_id=" + Utils.encodeURLParameter(ConstantUtil.deviceId)
                + "&aics_sdk_version=" + Utils.encodeURLParameter("2.4.8")
                + "&custom_params=" + customParamsStr;
    }

    private void initSocketClient() {
        initSocketClient(null, null);
    }

    private void initSocketClient(ClientLogConnectionRecovery.Ticket ticket) {
        initSocketClient(ticket, null);
    }

    /**
     * Returns true only when a new client was published and its connect was scheduled. A recovery
     * ticket needs an existing binding, and a bootstrap ticket needs none, each still current. A
     * plain call with no ticket stops when socketBootstrap.start() reports true, leaving the
     * connect to the bootstrap callback. The context is snapshotted once, so the URL, headers and
     * binding all describe the same identity.
     */
    private boolean initSocketClient(
            ClientLogConnectionRecovery.Ticket ticket,
            ClientLogSocketBootstrap.Ticket socketTicket) {
        try {
            AicsLog.d(TAG, "WebSocketService initSocketClient");
            final ClientLogUploadContext expected;
            synchronized (ClientLogUploadContext.GUARD) {
                if (ticket != null && (socketBinding == null ||
                        !identityRecovery.isCurrent(
                                ticket, client, socketBinding.generation))) {
                    return false;
                }
                if (socketTicket != null && (socketBinding != null ||
                        !socketBootstrap.isCurrent(
                                socketTicket, client, connectionGeneration))) {
                    return false;
                }
                expected = ClientLogUploadContext.current();
            }
            if (ticket == null && socketTicket == null &&
                    socketBootstrap.start()) return false;
            String clientUrl = createURL(expected);
            // URI 需要 ws:// / wss:// scheme；createURL 在地址缺失时会返回空字符串，必须在这里拦掉。
            if (clientUrl == null || !(clientUrl.startsWith("ws://") || clientUrl.startsWith("wss://"))) {
                AicsLog.e(TAG, "initSocketClient: createURL result invalid (need ws:// or wss://), skip connecting");
                return false;
            }
            // Tears down the previous client before the new one exists; a negative result means
            // the ticket went stale while the URL was built, and no new socket is made.
            long ownerGeneration = releaseCurrentClient(
                    false, ticket, socketTicket);
            if (ownerGeneration < 0) return false;
            final SocketBinding binding = new SocketBinding(expected);
            // Each callback first checks that this object is still the published client and its
            // binding is still current, so a replaced socket that is still closing cannot touch
            // shared state.
            ChatWebSocketClient attempt = new ChatWebSocketClient(URI.create(clientUrl)) {

                // A frame that parses as a connect-success bean updates the server state; anything
                // else is treated as a chat Message.
                @Override
                public void onMessage(String message) {
                    synchronized (ClientLogUploadContext.GUARD) {
                        if (client != this || socketBinding != binding) return;
                    }
                    WebSocketConnectSuccessBean connectSuccessBean = WebSocketConnectSuccessBean.parseJSON(message);
                    if (null == connectSuccessBean) {
                        Message msg = Message.parseJSON(message);
                        //系统发来的 ping 消息直接忽略
                        if (msg.getMessageSource() == MessageSource.SYSTEM && msg.getMessageType() == MessageType.PING) {
                            AicsLog.i(TAG, "ChatWebSocketClient's message's source is system and message's type is ping, so return");
                            return;
                        }
                        if (WebSocketService.this.consumeAutomaticLog(
                                msg, this, binding)) {
                            return;
                        }
                        if (null != ConstantUtil.getMessageListener) {
                            AicsLog.d(TAG, "ConstantUtil.getMessageListener isn't null, and onReceiveMessage:" + message);
                            ConstantUtil.getMessageListener.onReceiveMessage(msg);
                        } else {
                            AicsLog.e(TAG, "ConstantUtil.getMessageListener is null");
                        }
                    } else {
                        if (connectSuccessBean.isSuccess()) {
                            AicsLog.i(TAG, "ChatWebSocketClient onMessage isDomestic: " + connectSuccessBean.isDomestic());
                            ConstantUtil.isDomestic = connectSuccessBean.isDomestic();
                        } else {
                            AicsLog.e(TAG, "ChatWebSocketClient onMessage is not success, reason: " + connectSuccessBean.getReason());
                        }
                        //服务端未返回时间戳时使用本地时间
                        ConstantUtil.BaseServerTimestamp = connectSuccessBean.getServerTimestamp() > 0 ? connectSuccessBean.getServerTimestamp() : System.currentTimeMillis();
                        ConstantUtil.InitialTimestamp = SystemClock.elapsedRealtime();
                        ConstantUtil.gameNameFromServer = connectSuccessBean.getGameName();
                        ConstantUtil.newEvaluationSystemBean = connectSuccessBean.getNewEvaluationSystemBean();
                        ConstantUtil.customDefineParams = connectSuccessBean.getProjectVar();
                        // setPackage limits the update broadcast to receivers inside this app.
                        Intent intent = new Intent("tgs_aics_game_name_update");
                        intent.setPackage(WebSocketService.this.getPackageName());
                        WebSocketService.this.sendBroadcast(intent);
                    }
                }

                // Opening bumps the generation, which voids log requests tied to the connecting
                // phase, and queues a recovery check in case the identity changed while
                // connecting. Any earlier ping timer is cancelled before a new one starts. The new
                // timer pings through sendMsg after 5 s, then every 30 s.
                @Override
                public void onOpen(ServerHandshake handshake) {
                    synchronized (ClientLogUploadContext.GUARD) {
                        if (client != this || socketBinding != binding) return;
                        binding.generation = ++connectionGeneration;
                        automaticLogs.invalidate();
                        queueIdentityRecovery();
                    }
                    AicsLog.i(TAG, "ChatWebSocketClient onOpen");
                    //开启一个定时ping
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            sendMsg(Message.message2JsonStr(Message.createPingMessage()));
                        }
                    }, 5000, 30000);
                }

                // The generation bump and recovery run only if this socket is still current; after
                // releaseCurrentClient has cleared client, a closing old socket skips them. Only
                // codes other than 1000 are reported as login failures.
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    synchronized (ClientLogUploadContext.GUARD) {
                        if (client == this && socketBinding == binding) {
                            binding.generation = ++connectionGeneration;
                            automaticLogs.invalidate();
                            queueIdentityRecovery();
                        }
                    }
                    AicsLog.e(TAG, "ChatWebSocketClient onClose, code:" + code + ", reason: " + reason + ", remote: " + remote);
                    //非正常的才上传至后台
                    if (code != WEB_SOCKET_CLOSE_NORMAL_CODE) {
                        LogUtil.uploadLogToServerWithType(LogUtil.kAICSLogTypeWebSocketLoginFailed, "" + code, reason, null,WebSocketService.this);
                    }
                }

                // Same ownership rule as onClose; every error is reported, with an empty text when
                // the exception is null.
                @Override
                public void onError(Exception ex) {
                    synchronized (ClientLogUploadContext.GUARD) {
                        if (client == this && socketBinding == binding) {
                            binding.generation = ++connectionGeneration;
                            automaticLogs.invalidate();
                            queueIdentityRecovery();
                        }
                    }
                    LogUtil.uploadLogToServerWithType(LogUtil.kAICSLogTypeWebSocketLoginFailed, "", ex != null ? ex.getMessage() : "",null, WebSocketService.this);
                    AicsLog.e(TAG, "ChatWebSocketClient onError: " + (ex != null ? ex.getMessage() : ""));
                }
            };

            // Authorization comes from the same context snapshot as the URL, so a reconnect of
            // this object always reuses the old identity.
            attempt.addHeader(
                    AUTHORIZATION_HEADER,
                    expected == null ? Utils.headerValue()
                            : expected.authorization());

            // A timeout of 0 turns off the library's own lost-connection checks; liveness rests on
            // the 5/30-second ping timer and the 10-second check loop.
            attempt.setConnectionLostTimeout(0);
            // Second check before publishing: the ticket must still be live and no other client
            // may have been installed. The generation must equal the one returned by the release,
            // and the identity must not have changed since the snapshot. If any of these fails,
            // the unpublished attempt is discarded without connecting.
            synchronized (ClientLogUploadContext.GUARD) {
                if ((ticket != null &&
                        !identityRecovery.isLifecycleCurrent(ticket)) ||
                        (socketTicket != null &&
                                !socketBootstrap.isLifecycleCurrent(
                                        socketTicket)) ||
                        client != null ||
                        connectionGeneration != ownerGeneration ||
                        (expected != null && (!expected.sameIdentity(
                                ClientLogUploadContext.current()) ||
                                expected.identity !=
                                        ClientLogUploadContext.current().identity))) return false;
                binding.generation = ++connectionGeneration;
                socketBinding = binding;
                client = attempt;
            }
            connect(attempt);
            return true;
        }catch (Exception e) {
            LogUtil.uploadLogToServerWithType(LogUtil.kAICSLogTypeWebSocketLoginException,"", "connect exception: "  + e, null,WebSocketService.this);
            ErrorUtils.printExceptionInfo(e);
            return false;
        }
    }

    /**
     * connectBlocking runs on a pool thread, not the handler thread; an attempt already replaced
     * before the task starts is never connected.
     */
    private void connect(ChatWebSocketClient attempt) {
        ThreadPoolUtils.getInstance().execute(() -> {
            try
            {
                synchronized (ClientLogUploadContext.GUARD) {
                    if (client != attempt) return;
                }
                AicsLog.d(TAG, "WebSocketService connect");
                attempt.connectBlocking();
            }
            catch (Exception e)
            {
                ErrorUtils.printExceptionInfo(e);
            }
        });
    }

    /**
     * Shared ping timer, replaced on each open and cancelled in closeConnect, which onDestroy calls.
     */
    private Timer timer;

    /**
     * Reads the volatile client once. When it is not open, a copy of the message is returned to
     * the listener as a failed FEEDBACK carrying error code 1000, except for CHAT_READ_ALL, which
     * returns early and also skips the reconnect step. A closed client is then reconnected and a
     * missing one created; a client that is still connecting is left alone.
     */
    public void sendMsg(String msg) {
        ChatWebSocketClient currentClient = client;
        if (null != currentClient && currentClient.isOpen()) {
            AicsLog.i(TAG, "send msg: " + msg);
            try
            {
                currentClient.send(msg);
            }
            catch (Exception e)
            {
                ErrorUtils.printExceptionInfo(e);
            }
        } else {
            AicsLog.e(TAG, "send msg fail msg: " + msg);
            /* 发消息失败后给玩家一个反馈 */
            if (null != ConstantUtil.getMessageListener) {
                Message msgRet = Message.parseJSON(msg);
                if (msgRet.getMessageType() == MessageType.CHAT_READ_ALL) {
                    return;
                }
                msgRet.setMessageType(MessageType.FEEDBACK);
                MessageReceiptBean messageReceiptBean = new MessageReceiptBean();
                messageReceiptBean.setSuccess(false);
                messageReceiptBean.setErrCode(WEB_SOCKET_CLOSE_NORMAL_CODE);
                messageReceiptBean.setErrorMsg("WebSocket is disconnected");
                msgRet.setMessageReceiptBean(messageReceiptBean);
                ConstantUtil.getMessageListener.onReceiveMessage(msgRet);
            }
            //如果是null,建立新的实例
            //如果是闭,重连
            if (null != currentClient) {
                if (currentClient .isClosed()) {
                    reconnectWs();
                }
            } else {
                initSocketClient();
            }
        }
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * The bootstrap and recovery are closed first so no queued ticket can publish a new client.
     * Then the listener is removed, the connection and ping timer released and the uploader
     * closed. The static service reference is cleared last.
     */
    @Override
    public void onDestroy() {
        AicsLog.d(TAG, "Service onDestroy");
        socketBootstrap.close();
        identityRecovery.close();
        ClientLogUploadContext.removeListener(configurationChanged);
        closeConnect();
        if (automaticLogs != null) automaticLogs.close();
        ConstantUtil.webSocketService = null;
        super.onDestroy();
    }

    /**
     * Stops the check loop and the ping timer and releases with cancelIdentity true, so a pending
     * identity recovery cannot rebuild the socket afterwards.
     */
    public void closeConnect() {
        mHandler.removeCallbacks(reconnectRunnable);
        // The ping timer stops with the connection; its next ping would otherwise rebuild it.
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        releaseCurrentClient(true, null, null);
    }

    /**
     * Returns the generation reached by the release, or -1 when the given recovery or bootstrap
     * ticket no longer matches the live state. A bootstrap is cancelled unless this release is
     * being done for it. client and socketBinding are cleared and the generation bumped inside
     * GUARD, while the old socket is closed outside it. Its onClose then sees client as null and
     * changes nothing shared.
     */
    private long releaseCurrentClient(
            boolean cancelIdentity,
            ClientLogConnectionRecovery.Ticket acceptedRecovery,
            ClientLogSocketBootstrap.Ticket acceptedBootstrap) {
        final ChatWebSocketClient old;
        long generation;
        synchronized (ClientLogUploadContext.GUARD) {
            if (cancelIdentity) identityRecovery.cancel();
            if (acceptedRecovery != null && (socketBinding == null ||
                    !identityRecovery.isCurrent(
                            acceptedRecovery, client,
                            socketBinding.generation))) return -1;
            if (acceptedBootstrap != null &&
                    (socketBinding != null ||
                            !socketBootstrap.isCurrent(
                                    acceptedBootstrap, client,
                                    connectionGeneration))) return -1;
            if (acceptedBootstrap == null) socketBootstrap.cancel();
            old = client;
            client = null;
            socketBinding = null;
            generation = ++connectionGeneration;
            if (automaticLogs != null) automaticLogs.invalidate();
        }
        if (old == null) return generation;
        try { old.close(); } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
        return generation;
    }

    /**
     * Reconnecting reuses the client's old URI and headers, so when the binding's identity no
     * longer matches the current context, an identity recovery is queued instead. That recovery
     * builds a fresh socket. A null client is left to the check loop.
     */
    private void reconnectWs() {
        // 读一次本地引用，后续重连复用它
        final ChatWebSocketClient currentClient = client;
        if (currentClient == null) {
            // client 为空时不在这里重建，交给 reconnectRunnable 的检查链去初始化
            AicsLog.e(TAG, "reconnectWs: client is null, leave the check chain to re-init");
            return;
        }
        synchronized (ClientLogUploadContext.GUARD) {
            if (socketBinding != null &&
                    socketBinding.handshake != null &&
                    (!socketBinding.handshake.sameIdentity(
                            ClientLogUploadContext.current()) ||
                            socketBinding.handshake.identity !=
                                    ClientLogUploadContext.current().identity)) {
                queueIdentityRecovery();
                return;
            }
        }
        // Removes any pending check; when reached from reconnectRunnable, that runnable re-posts
        // itself right after this returns.
        mHandler.removeCallbacks(reconnectRunnable);
        ThreadPoolUtils.getInstance().execute(() -> {
            try {
                AicsLog.e(TAG, "start reconnect ws");
                currentClient.reconnectBlocking();
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
        });

    }

    /**
     * 1000 is the normal-closure code of the WebSocket standard; it also fills the error code of
     * failed-send receipts.
     */
    private static final int WEB_SOCKET_CLOSE_NORMAL_CODE = 1000;
    /**
     * Written only under GUARD, but volatile so sendMsg, isConnected and the check loop can read
     * it without the lock.
     */
    public volatile ChatWebSocketClient client;
    /**
     * Pairs the published client with the context it was built from and the generation it was last
     * stamped with; null whenever no client is installed.
     */
    private SocketBinding socketBinding;
    /**
     * Monotonic counter bumped on every publish, open, close, error and release; a stale callback,
     * ticket or upload request is detected by a mismatch with it.
     */
    private long connectionGeneration;

    public boolean isConnected() {
        ChatWebSocketClient currentClient = client;
        return null != currentClient && currentClient.isOpen();
    }

    private static final class SocketBinding {
        final ClientLogUploadContext handshake;
        long generation;

        SocketBinding(ClientLogUploadContext handshake) {
            this.handshake = handshake;
        }
    }

    /**
     * Runs every 10 seconds on the handler: a closed client is reconnected, a missing one created,
     * and an open or connecting one left as is. It always re-posts itself, so only removeCallbacks
     * stops it.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            ChatWebSocketClient currentClient = client;
            // 重连
            if (currentClient != null) {
                if (currentClient.isClosed()) {
                    AicsLog.d(TAG, "ChatWebSocketClient isClosed, ready to reconnect");
                    reconnectWs();
                }
            } else {
                //建立WebSocket连接
                initSocketClient();
            }
            AicsLog.d(TAG, "ChatWebSocketClient ready to check webSocket's status after 10s");
            mHandler.postDelayed(this, 10 * 1000);
        }
    };


    /**
     * One-shot version of the check loop's test, without re-posting anything.
     */
    public void onResumeReconnect() {
        ChatWebSocketClient currentClient = client;
        // 重连
        if (null != currentClient) {
            if (currentClient .isClosed()) {
                AicsLog.d(TAG, "onResumeReconnect ChatWebSocketClient isClosed, ready to reconnect");
                reconnectWs();
            }
        } else {
            AicsLog.d(TAG, "onResumeReconnect initSocketClient");
            initSocketClient();
        }
    }

    public class JWebSocketClientBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    /**
     * Calls startForeground with the shared id, then at once removes its notification with
     * stopForeground(true) and stops itself.
     */
    public static class GrayInnerService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Notification notification = new Notification();
            startForeground(GRAY_SERVICE_ID, notification);
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
