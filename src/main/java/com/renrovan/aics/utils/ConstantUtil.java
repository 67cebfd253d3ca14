/*
 * Static holders for the parameters the game passes at initialization and for state shared between
 * screens and the socket service. That state includes the bound service, stashed messages,
 * orientation flags and the server-provided game name. Most fields are plain statics without
 * synchronization; only getMessageListener is volatile, and tmpStashMessageList is copy-on-write.
 */
package com.renrovan.aics.utils;

import com.renrovan.aics.bean.Message;
import com.renrovan.aics.bean.NewEvaluationSystemBean;
import com.renrovan.aics.listener.IGetMessageListener;
import com.renrovan.aics.listener.IUnreadMessageCountListener;
import com.renrovan.aics.websocket.WebSocketService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 客服 SDK 的全局参数和各界面共享的状态
 */
public class ConstantUtil {
    public static volatile IGetMessageListener getMessageListener;
    /**
     * FAQ 页面打开期间收到的消息，回到聊天页后合并
     */
    public static List<Message> tmpStashMessageList = new CopyOnWriteArrayList<>();
    /**
     * Set when an FAQ page is opened for a result from a form message.
     */
    public static String tmpStashFormMessageId = "";
    /**
     * Set when BaseActivity's binding connects and cleared if the service connection is lost.
     */
    public static WebSocketService webSocketService;
    public static IUnreadMessageCountListener unreadMessageCountListener;
    public static IUnreadMessageCountListener gameUnreadMessageCountListener;
    public static boolean isLandscape;
    public static boolean isReverseLandscape;
    public static NewEvaluationSystemBean newEvaluationSystemBean;
    public static String deviceId = "";
    public static boolean isDomestic;
    public static long BaseServerTimestamp;
    public static long InitialTimestamp;
    public static String gameNameFromServer = "";
    public static String customDefineParams = "";

    /**
     * 游戏初始化时传入的参数
     */
    public static class InitParams {
        /**
         * 地址服务的地址（设置项），由它查询客服服务器地址
         */
        public static String addressServerUrl = "";
        /**
         * Filled in by the address lookup. ClientLogUploadContext treats a blank value as no
         * address.
         */
        public static String aicsUrl = "";
        public static String gameId = "";
        public static String customParams = "";
        public static String gameLanguage = "";
        public static String playerId = "";
        public static String gameVersion = "";
        public static String udid = "";
        /**
         * Takes precedence over logFilePath when non-empty.
         */
        public static String[] logFilePaths;
        public static String logFilePath = "";
    }

    public static class EvaluationSystemStyle {
        public static final String star = "star";
        public static final String nps = "nps";
    }

    public static class MessageErrorCode {
        public static final int NOT_RATED = 1001;
        public static final int EXPIRED = 1002;
    }
}
