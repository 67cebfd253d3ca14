/*
 * Delivers the current unread message count as a single int.
 */
package com.renrovan.aics.listener;

/**
 * 未读消息数回调
 */
public interface IUnreadMessageCountListener {
    void onResult(int count);
}
