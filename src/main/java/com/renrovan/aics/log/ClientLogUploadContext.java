/*
 * Holds what automatic client-log upload needs to identify a connection: server address, game,
 * player, device, authorization header, upload URL and log files. refresh builds a new snapshot
 * from ConstantUtil.InitParams and replaces the shared current one under GUARD only when some
 * setting differs. It keeps the previous identity object when address, game, player and device are
 * unchanged, then runs every registered listener outside the lock. forRequest copies a snapshot
 * and binds it to one log request, connection and generation. automaticConfigurationReason tells
 * whether such a copy can be uploaded.
 */
package com.renrovan.aics.log;

import android.content.Context;

import com.renrovan.aics.utils.ConstantUtil;
import com.renrovan.aics.utils.Utils;
import com.renrovan.aics.websocket.ChatWebSocketClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 客户端日志自动上传的上下文：连接身份（游戏、玩家、设备、地址）、鉴权、上传地址和日志文件。
 * refresh 从 ConstantUtil.InitParams 生成快照；身份字段不变时沿用同一个 identity 对象，
 * 任何变化都会通知监听者（WebSocketService 据此作废排队的上传并按新身份重连）。
 * forRequest 生成绑定到某条日志请求、某个连接和某一代连接的副本。
 */
public final class ClientLogUploadContext {
    /**
     * WebSocketService 和本类共用的锁，连接、代数和上下文的读写都在锁内进行
     */
    public static final Object GUARD = new Object();
    /**
     * Copy-on-write, so refresh can iterate while listeners are added or removed from other
     * threads.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    private static ClientLogUploadContext current;
    /**
     * Set by refresh(Context). Until then refresh() does nothing.
     */
    private static Context appContext;

    public String address = "";
    public String clientId = "";
    public String customParamsJson = "{}";
    public String language = "";
    public String playerId = "";
    public String gameVersion = "";
    public String udid = "";
    public String gameId = "";
    /**
     * Empty means no log file is configured, which blocks automatic upload.
     */
    public String[] logFiles = new String[0];
    /**
     * 身份字段相同的快照共用同一个对象，按引用比较
     */
    public Object identity = new Object();
    /**
     * Set only on copies made by forRequest. The shared snapshot from refresh leaves this and the
     * following fields at their defaults.
     */
    public ChatWebSocketClient connection;
    public long connectionGeneration;
    public String messageId = "";
    /**
     * Read only when clientLogDaysProvided is true. A provided value of zero or less is reported
     * as invalid-days.
     */
    public int clientLogDays;
    public boolean clientLogDaysProvided;

    public static ClientLogUploadContext current() {
        synchronized (GUARD) {
            return current;
        }
    }

    public static void addListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(Runnable listener) {
        LISTENERS.remove(listener);
    }

    /**
     * 按当前的初始化参数更新上下文，有变化时通知监听者
     */
    public static void refresh(Context context) {
        // Keeps the application context rather than the caller, so the static field does not hold
        // on to an activity.
        appContext = context.getApplicationContext();
        refresh();
    }

    /**
     * 初始化参数（例如查询到的服务器地址）变化后更新；还未用 Context 初始化过时不做任何事
     */
    public static void refresh() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        ClientLogUploadContext next = new ClientLogUploadContext();
        // Trimmed so that a whitespace-only address becomes empty, which uploadUrl and
        // automaticConfigurationReason treat as no address.
        next.address = nonNull(ConstantUtil.InitParams.aicsUrl).trim();
        next.gameId = nonNull(ConstantUtil.InitParams.gameId);
        String versionName = Utils.getVersionName(context);
        // For example, game "g1" with version name "2.3" gives clientId "g1:2.3".
        next.clientId = next.gameId + ":" + versionName;
        String customParams = ConstantUtil.InitParams.customParams;
        next.customParamsJson = customParams == null || customParams.isEmpty() ? "{}" : customParams;
        next.language = nonNull(ConstantUtil.InitParams.gameLanguage);
        next.playerId = nonNull(ConstantUtil.InitParams.playerId);
        String gameVersion = ConstantUtil.InitParams.gameVersion;
        // Falls back to the app's version name when the game passes no version.
        next.gameVersion = gameVersion == null || gameVersion.isEmpty() ? versionName : gameVersion;
        next.udid = nonNull(ConstantUtil.InitParams.udid);
        // The path array takes precedence over the single path. It is cloned, so later changes to
        // InitParams do not alter this snapshot. With neither set, logFiles stays empty.
        if (ConstantUtil.InitParams.logFilePaths != null && ConstantUtil.InitParams.logFilePaths.length > 0) {
            next.logFiles = ConstantUtil.InitParams.logFilePaths.clone();
        } else if (ConstantUtil.InitParams.logFilePath != null && !ConstantUtil.InitParams.logFilePath.isEmpty()) {
            next.logFiles = new String[] {ConstantUtil.InitParams.logFilePath};
        }
        synchronized (GUARD) {
            // Nothing changed, so return without notifying; repeated refresh calls from screens
            // then cause no listener work.
            if (current != null && current.sameSettings(next)) {
                return;
            }
            // Same identity but another setting changed: keep the old identity object so reference
            // comparisons still match. Any identity change gets a fresh object.
            if (next.sameIdentity(current)) {
                next.identity = current.identity;
            }
            current = next;
        }
        // Listeners run outside GUARD on the caller's thread. That is a background thread when
        // refresh is called from the address lookup.
        for (Runnable listener : LISTENERS) {
            listener.run();
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Compares every field refresh sets, so a difference in any of them leads to a notification.
     */
    private boolean sameSettings(ClientLogUploadContext other) {
        return sameIdentity(other) && clientId.equals(other.clientId) && customParamsJson.equals(other.customParamsJson)
                && language.equals(other.language) && gameVersion.equals(other.gameVersion)
                && Arrays.equals(logFiles, other.logFiles);
    }

    /**
     * 连接身份是否相同：地址、游戏、玩家和设备；other 为 null 时为 false
     */
    public boolean sameIdentity(ClientLogUploadContext other) {
        return other != null && address.equals(other.address) && gameId.equals(other.gameId)
                && playerId.equals(other.playerId) && udid.equals(other.udid);
    }

    /**
     * 不含地址的身份，用于在聊天记录里挑选属于该玩家的日志请求
     */
    public String logicalIdentity() {
        // For example, game "g1", player "p9" and device "d3" give "g1|p9|d3", the prefix
        // ClientLogHistory.Backfill keys on.
        return gameId + "|" + playerId + "|" + udid;
    }

    public String authorization() {
        return Utils.headerValue(gameId, udid);
    }

    public String uploadUrl() {
        return address.isEmpty() ? "" : address + "/upload/log";
    }

    /**
     * 绑定到一条日志请求的副本；身份对象不变
     */
    public ClientLogUploadContext forRequest(String messageId, ChatWebSocketClient source, long generation,
                                             int clientLogDays, boolean daysProvided) {
        ClientLogUploadContext request = new ClientLogUploadContext();
        request.address = address;
        request.clientId = clientId;
        request.customParamsJson = customParamsJson;
        request.language = language;
        request.playerId = playerId;
        request.gameVersion = gameVersion;
        request.udid = udid;
        request.gameId = gameId;
        // The array is shared with the source snapshot, not copied.
        request.logFiles = logFiles;
        request.identity = identity;
        request.messageId = messageId;
        request.connection = source;
        request.connectionGeneration = generation;
        request.clientLogDays = clientLogDays;
        request.clientLogDaysProvided = daysProvided;
        return request;
    }

    public boolean hasUploadConfiguration() {
        return automaticConfigurationReason().isEmpty();
    }

    /**
     * 不能自动上传的原因，可以上传时为空字符串
     */
    public String automaticConfigurationReason() {
        // Checked in order, so with no address and no files the reason is no-address.
        if (address.isEmpty()) {
            return "no-address";
        }
        if (logFiles.length == 0) {
            return "no-log-files";
        }
        if (daysProvidedInvalid()) {
            return "invalid-days";
        }
        return "";
    }

    private boolean daysProvidedInvalid() {
        return clientLogDaysProvided && clientLogDays <= 0;
    }
}
