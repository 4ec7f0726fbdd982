/*
 * Callback for the outcome of an operation on a message, passing the result with the message
 * concerned.
 */
package com.bytedance.ttgame.module.im.api.listener;

import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;

/**
 * 消息操作结果回调
 */
public interface MsgOpListener {
    void onResult(MsgOpResult result, IMMessage message);
}
