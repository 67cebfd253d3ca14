package com.renrovan.aics.bean;

import com.renrovan.aics.log.ClientLogUploadContext;
import com.renrovan.aics.utils.AicsLog;
import com.renrovan.aics.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 客服聊天消息，收发都以 JSON 文本在 WebSocket 上传输
 */
public class Message {
    private static final String TAG = "aics.Message";

    public enum MessageType {
        CHAT, CHAT_WITHDRAW, CHAT_READ_ALL, CHAT_RECORD, FEEDBACK, PING, WORK_ORDER_STATUS, WORK_ORDER, RATING_REQUEST
    }

    public enum MessageSource {
        PLAYER, AGENT, SYSTEM
    }

    public enum MessageSendStatus {
        SENDING, SENT, FAILED
    }

    public enum MessageContentType {
        TEXT, IMAGE, VIDEO, FILE, ISSUE, RATING_FORM, RATING_SCORE, LOG_REQUEST, NOTICE
    }

    private String messageId = UUID.randomUUID().toString();
    private long timestamp = Utils.getRealTimeStamp();
    private MessageType messageType = MessageType.CHAT;
    private MessageSource messageSource = MessageSource.PLAYER;
    private MessageContentType contentType = MessageContentType.TEXT;
    private MessageSendStatus sendStatus = MessageSendStatus.SENT;
    private boolean read;
    private String msg = "";
    private boolean formCommitted;
    private String ratingMessageId = "";
    private List<Message> historyMessageList;
    private WorkOrderInfo workOrderInfo;
    private MessageReceiptBean messageReceiptBean;
    private OriginalMessageContent messageContent = new OriginalMessageContent();

    public static class WorkOrderInfo {
        private boolean canChat = true;

        public boolean isCanChat() {
            return canChat;
        }
    }

    public static class OriginalMessageContent {
        private String messageId = "";
        private String content = "";
        private List<Files> files = new ArrayList<>();
        private int clientLogDays;
        private boolean clientLogDaysProvided;
        private boolean automatic;
        private String issue = "";
        private String style = "";
        private int[] tagIds = new int[0];
        private int score;

        public String getMessageId() {
            return messageId;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public List<Files> getFiles() {
            return files;
        }

        public int getClientLogDays() {
            return clientLogDays;
        }

        public boolean isClientLogDaysProvided() {
            return clientLogDaysProvided;
        }

        public int getScore() {
            return score;
        }

        public static class Files {
            private String name = "";
            private String size = "";
            private String localUrl = "";
            private String url = "";
            private String thumbnailUrl = "";
            private String urlCn = "";
            private String thumbnailUrlCn = "";

            public String getName() {
                return name;
            }

            public String getSize() {
                return size;
            }

            public String getLocalUrl() {
                return localUrl;
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public void setThumbnailUrl(String thumbnailUrl) {
                this.thumbnailUrl = thumbnailUrl;
            }

            public void setUrlCn(String urlCn) {
                this.urlCn = urlCn;
            }

            public void setThumbnailUrlCn(String thumbnailUrlCn) {
                this.thumbnailUrlCn = thumbnailUrlCn;
            }
        }
    }

    // ===== 工厂方法 =====

    private static Message create(MessageType type, MessageContentType contentType) {
        Message message = new Message();
        message.messageType = type;
        message.contentType = contentType;
        return message;
    }

    public static Message createMessageWithText(String text) {
        Message message = create(MessageType.CHAT, MessageContentType.TEXT);
        message.messageContent.content = text;
        return message;
    }

    private static Message createMessageWithMedia(MessageContentType type, String name, String size, String localUrl,
                                                  String thumbnailUrl, String url, String thumbnailUrlCn, String urlCn) {
        Message message = create(MessageType.CHAT, type);
        OriginalMessageContent.Files file = new OriginalMessageContent.Files();
        file.name = name;
        file.size = size;
        file.localUrl = localUrl;
        file.thumbnailUrl = thumbnailUrl;
        file.url = url;
        file.thumbnailUrlCn = thumbnailUrlCn;
        file.urlCn = urlCn;
        message.messageContent.files.add(file);
        return message;
    }

    public static Message createMessageWithImage(String name, String size, String localUrl, String thumbnailUrl,
                                                 String url, String thumbnailUrlCn, String urlCn) {
        return createMessageWithMedia(MessageContentType.IMAGE, name, size, localUrl, thumbnailUrl, url, thumbnailUrlCn, urlCn);
    }

    public static Message createMessageWithVideo(String name, String size, String localUrl, String thumbnailUrl,
                                                 String url, String thumbnailUrlCn, String urlCn) {
        return createMessageWithMedia(MessageContentType.VIDEO, name, size, localUrl, thumbnailUrl, url, thumbnailUrlCn, urlCn);
    }

    /**
     * 日志等文件消息；requestMessageId 为请求上传日志的那条消息
     */
    public static Message createMessageWithFile(String requestMessageId, String fileName, String size, String url, String displayName) {
        Message message = createMessageWithMedia(MessageContentType.FILE, fileName, size, "", "", url, "", url);
        message.messageContent.messageId = requestMessageId;
        message.messageContent.content = displayName;
        return message;
    }

    /**
     * 自动上传客户端日志后告知服务端的文件消息：消息 ID 为上传方给出的 sourceId，
     * 内容中的 messageId 为服务端的日志请求
     */
    public static Message createAutomaticLogFile(ClientLogUploadContext request, String url, String sourceId) {
        Message message = createMessageWithFile(request.messageId, request.gameId + "_" + System.currentTimeMillis() + ".zip", "", url, "");
        message.messageId = sourceId;
        message.messageContent.automatic = true;
        message.messageContent.clientLogDays = request.clientLogDays;
        message.messageContent.clientLogDaysProvided = request.clientLogDaysProvided;
        return message;
    }

    public static Message createMessageWithIssue(String showMsg, String issue) {
        Message message = create(MessageType.CHAT, MessageContentType.ISSUE);
        message.messageContent.content = showMsg;
        message.messageContent.issue = issue;
        return message;
    }

    public static Message createRatingWithScore(String style, int[] tagIds, String text, int score) {
        Message message = create(MessageType.CHAT, MessageContentType.RATING_SCORE);
        message.messageContent.style = style;
        message.messageContent.tagIds = tagIds;
        message.messageContent.content = text;
        message.messageContent.score = score;
        return message;
    }

    public static Message createStatusMessage() {
        return create(MessageType.WORK_ORDER_STATUS, MessageContentType.TEXT);
    }

    public static Message createWorkOrderMessage() {
        return create(MessageType.WORK_ORDER, MessageContentType.TEXT);
    }

    public static Message createRatingRequestMessage() {
        return create(MessageType.RATING_REQUEST, MessageContentType.TEXT);
    }

    /**
     * 拉取 timestamp 之前的一页历史消息
     */
    public static Message createHistoryMessage(long timestamp) {
        Message message = create(MessageType.CHAT_RECORD, MessageContentType.TEXT);
        message.timestamp = timestamp;
        return message;
    }

    public static Message createChatReadAllMessage() {
        return create(MessageType.CHAT_READ_ALL, MessageContentType.TEXT);
    }

    public static Message createPingMessage() {
        return create(MessageType.PING, MessageContentType.TEXT);
    }

    // ===== JSON =====

    public static String message2JsonStr(Message message) {
        try {
            return message.toJSON().toString();
        } catch (Exception e) {
            AicsLog.e(TAG, "message2JsonStr: " + e);
            return "{}";
        }
    }

    private JSONObject toJSON() throws Exception {
        JSONArray files = new JSONArray();
        for (OriginalMessageContent.Files file : messageContent.files) {
            files.put(new JSONObject().put("name", file.name).put("size", file.size).put("localUrl", file.localUrl)
                    .put("url", file.url).put("thumbnailUrl", file.thumbnailUrl)
                    .put("urlCn", file.urlCn).put("thumbnailUrlCn", file.thumbnailUrlCn));
        }
        JSONArray tagIds = new JSONArray();
        for (int tagId : messageContent.tagIds) {
            tagIds.put(tagId);
        }
        JSONObject content = new JSONObject().put("messageId", messageContent.messageId)
                .put("content", messageContent.content).put("files", files)
                .put("automatic", messageContent.automatic).put("issue", messageContent.issue)
                .put("style", messageContent.style).put("tagIds", tagIds).put("score", messageContent.score);
        if (messageContent.clientLogDaysProvided || messageContent.clientLogDays > 0) {
            content.put("clientLogDays", messageContent.clientLogDays);
        }
        JSONObject json = new JSONObject().put("messageId", messageId).put("timestamp", timestamp)
                .put("type", messageType.name()).put("source", messageSource.name())
                .put("contentType", contentType.name()).put("read", read).put("msg", msg)
                .put("formCommitted", formCommitted).put("ratingMessageId", ratingMessageId)
                .put("content", content);
        return json;
    }

    /**
     * 无法解析的文本得到一条 SYSTEM 的 PING 消息（会被忽略），调用方无需判空
     */
    public static Message parseJSON(String json) {
        try {
            return parseJSON(new JSONObject(json));
        } catch (Exception e) {
            AicsLog.e(TAG, "parseJSON: " + e);
            Message message = create(MessageType.PING, MessageContentType.NOTICE);
            message.messageSource = MessageSource.SYSTEM;
            return message;
        }
    }

    private static Message parseJSON(JSONObject json) throws Exception {
        Message message = new Message();
        message.messageId = json.optString("messageId");
        message.timestamp = json.optLong("timestamp");
        message.messageType = MessageType.valueOf(json.optString("type", MessageType.CHAT.name()));
        message.messageSource = MessageSource.valueOf(json.optString("source", MessageSource.SYSTEM.name()));
        message.contentType = MessageContentType.valueOf(json.optString("contentType", MessageContentType.TEXT.name()));
        message.read = json.optBoolean("read");
        message.msg = json.optString("msg");
        message.formCommitted = json.optBoolean("formCommitted");
        message.ratingMessageId = json.optString("ratingMessageId");
        JSONArray history = json.optJSONArray("history");
        if (history != null) {
            message.historyMessageList = new ArrayList<>();
            for (int i = 0; i < history.length(); i++) {
                message.historyMessageList.add(parseJSON(history.getJSONObject(i)));
            }
        }
        JSONObject workOrder = json.optJSONObject("workOrder");
        if (workOrder != null) {
            message.workOrderInfo = new WorkOrderInfo();
            message.workOrderInfo.canChat = workOrder.optBoolean("canChat", true);
        }
        message.messageReceiptBean = MessageReceiptBean.parseJSON(json.optJSONObject("receipt"));
        JSONObject content = json.optJSONObject("content");
        if (content != null) {
            OriginalMessageContent c = message.messageContent;
            c.messageId = content.optString("messageId");
            c.content = content.optString("content");
            c.automatic = content.optBoolean("automatic");
            c.issue = content.optString("issue");
            c.style = content.optString("style");
            c.score = content.optInt("score");
            c.clientLogDaysProvided = content.has("clientLogDays");
            c.clientLogDays = content.optInt("clientLogDays");
            JSONArray tagIds = content.optJSONArray("tagIds");
            c.tagIds = new int[tagIds == null ? 0 : tagIds.length()];
            for (int i = 0; i < c.tagIds.length; i++) {
                c.tagIds[i] = tagIds.getInt(i);
            }
            JSONArray files = content.optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONObject f = files.getJSONObject(i);
                OriginalMessageContent.Files file = new OriginalMessageContent.Files();
                file.name = f.optString("name");
                file.size = f.optString("size");
                file.localUrl = f.optString("localUrl");
                file.url = f.optString("url");
                file.thumbnailUrl = f.optString("thumbnailUrl");
                file.urlCn = f.optString("urlCn");
                file.thumbnailUrlCn = f.optString("thumbnailUrlCn");
                c.files.add(file);
            }
        }
        return message;
    }

    /**
     * 自动日志请求和自动上传的日志文件只在后台流转，不显示在聊天记录里
     */
    public static List<Message> visibleClientLogHistory(List<Message> history) {
        List<Message> visible = new ArrayList<>();
        for (Message message : history) {
            if (!message.isAutoClientLogRequest()
                    && !(message.contentType == MessageContentType.FILE && message.messageContent.automatic)) {
                visible.add(message);
            }
        }
        return visible;
    }

    public static boolean isLogFileUpload(MessageContentType contentType) {
        return contentType == MessageContentType.FILE;
    }

    public boolean isAutoClientLogRequest() {
        return contentType == MessageContentType.LOG_REQUEST && messageContent.automatic;
    }

    // ===== 属性 =====

    public String getMessageId() {
        return messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageSource getMessageSource() {
        return messageSource;
    }

    public MessageContentType getContentType() {
        return contentType;
    }

    public MessageSendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(MessageSendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public boolean isRead() {
        return read;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isFormCommitted() {
        return formCommitted;
    }

    public void setFormCommitted(boolean formCommitted) {
        this.formCommitted = formCommitted;
    }

    public String getRatingMessageId() {
        return ratingMessageId;
    }

    public List<Message> getHistoryMessageList() {
        return historyMessageList;
    }

    public WorkOrderInfo getWorkOrderInfo() {
        return workOrderInfo;
    }

    public MessageReceiptBean getMessageReceiptBean() {
        return messageReceiptBean;
    }

    public void setMessageReceiptBean(MessageReceiptBean messageReceiptBean) {
        this.messageReceiptBean = messageReceiptBean;
    }

    public OriginalMessageContent getMessageContent() {
        return messageContent;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Message && messageId.equals(((Message) o).messageId);
    }

    @Override
    public int hashCode() {
        return messageId.hashCode();
    }
}
