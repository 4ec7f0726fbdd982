package com.bytedance.ttgame.module.im.api.bridge.model;

import androidx.annotation.Keep;

// 发送消息返回结果
@Keep
public class GMIMSendMessageRet {
    /**
     * resultCode is the SDK error code. Upload failures are reported separately in
     * fileUploadErrorCode and fileUploadErrorMessage.
     */
    public String messageIdentifier; // 消息的uuid
    public int resultCode; // sdk错误码
    public String checkMessage;
    public long checkCode; // 服务器业务消息tips错误码
    public String logId;
    public String extraInfo; // 不能保证一定有
    public int fileUploadErrorCode; // [API] SDK发送过程中, 文件上传报错的错误码
    public String fileUploadErrorMessage; // [API] SDK发送过程中, 文件上传报错的错误信息
    public int blockListStatus; // [API] api 屏蔽名单 0: 未加入过, 1: 加入过, 2: 离开过
}
