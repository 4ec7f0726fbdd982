/*
 * Display data for a message sender: nickname, portrait and a basic extension string.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import androidx.annotation.Keep;

@Keep
public class GMIMSenderProfile {
    public String senderNickName;        ///< 发送者的昵称
    public String senderPortrait;  ///< 发送者的头像
    public String basicExtInfo;           ///< 其他扩展字段，基础信息
}
