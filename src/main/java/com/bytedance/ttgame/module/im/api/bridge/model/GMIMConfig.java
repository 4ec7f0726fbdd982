/*
 * Groups global settings for IIMService.setConfig(GMIMConfig) into one call. Every field starts at
 * its Java default except filterDissolvedGroup, which starts as true.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import androidx.annotation.Keep;

/**
 * SDK 全局配置
 */
@Keep
public class GMIMConfig {
    public String roleID;
    public int serverID;
    public int messageCountPerPage;           ///< 每页大小
    public boolean filterEmptyConversation;   ///< 是否过滤空会话，默认不过滤
    public boolean filterDissolvedGroup = true;      ///< 是否过滤群主已解散的群组，默认是过滤，设置为false，会返回群主已解散的群聊。
    public boolean filterSelfRemovedGroup;    ///< 是否过滤被踢群组，默认不过滤，设置为true时过滤
    public int initialMessageCount;
    public boolean isNeedShark;
}
