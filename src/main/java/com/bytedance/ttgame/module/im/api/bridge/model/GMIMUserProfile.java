/*
 * User display data: nickname, portrait, and basic and detailed extension strings, all stored as
 * plain strings.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import androidx.annotation.Keep;

@Keep
public class GMIMUserProfile {
    public String detailExtInfo; ///< 其他扩展字段，详细信息
    public String basicExtInfo; ///< 其他扩展字段，基础信息
    public String userPortrait;
    public String userNickName;  ///< 用户昵称
}
