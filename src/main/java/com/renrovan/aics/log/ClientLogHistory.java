/*
 * Picks, from a fetched chat history, the unanswered and uncommitted automatic client-log request
 * nearest the end of the list. It hands each such request out at most once per logical identity.
 * Backfill keeps the set of chosen identity/message pairs for its whole lifetime, so a repeated
 * call with the same history returns null.
 */
package com.renrovan.aics.log;

import com.renrovan.aics.bean.Message;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 聊天记录中的客户端日志请求
 */
public final class ClientLogHistory {
    private ClientLogHistory() {}

    /**
     * 从拉到的聊天记录里补上断线期间错过的自动日志请求：挑出最新的一条尚未回复的请求，
     * 每个身份对同一条请求只挑一次。
     */
    public static final class Backfill {
        private final Set<String> selected = new HashSet<>();

        public synchronized Message select(String logicalIdentity, List<Message> history) {
            if (history == null) {
                return null;
            }
            // Collects the message ids that upload messages point to through their content. A
            // request whose id is in this set counts as answered, wherever the upload sits in the
            // list.
            Set<String> answered = new HashSet<>();
            for (Message message : history) {
                if (Message.isLogFileUpload(message.getContentType())) {
                    answered.add(message.getMessageContent().getMessageId());
                }
            }
            // Walks from the end and returns on the first match. Older unanswered requests are
            // never returned, even when the last one was already selected.
            for (int i = history.size() - 1; i >= 0; i--) {
                Message message = history.get(i);
                if (message.isAutoClientLogRequest() && !message.isFormCommitted()
                        && !answered.contains(message.getMessageId())) {
                    // The key is the identity plus the message id, for example "g|p|u#42". add
                    // returns false for a pair seen before, so the second call yields null.
                    return selected.add(logicalIdentity + "#" + message.getMessageId()) ? message : null;
                }
            }
            return null;
        }
    }
}
