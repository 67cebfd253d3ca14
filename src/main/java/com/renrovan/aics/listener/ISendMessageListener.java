/*
 * Reports a send outcome with error code, text and the Message concerned.
 */
package com.renrovan.aics.listener;

import com.renrovan.aics.bean.Message;

/**
 * 发送消息的结果回调
 */
public interface ISendMessageListener {
    void onResult(boolean isSuccess, int errCode, String msg, Message curMsg);
}
