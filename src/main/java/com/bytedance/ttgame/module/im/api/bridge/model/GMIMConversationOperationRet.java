/*
 * Result of a conversation operation, pairing the SDK status code with the server's check code and
 * message.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import androidx.annotation.Keep;

// 会话操作返回结果
@Keep
public class GMIMConversationOperationRet {
    public int status; // sdk错误码
    public String checkMessage;
    public long checkCode; // 服务器业务消息tips错误码
    public String logId;
    public String extraInfo; // 不能保证一定有
}
