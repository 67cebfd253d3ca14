/*
 * One method, called with each incoming Message; the interface holds no state.
 */
package com.renrovan.aics.listener;

import com.renrovan.aics.bean.Message;

/**
 * 收到 WebSocket 消息的回调
 */
public interface IGetMessageListener {
    void onReceiveMessage(Message message);
}
