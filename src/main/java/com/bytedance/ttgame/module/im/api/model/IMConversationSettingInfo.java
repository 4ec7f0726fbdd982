package com.bytedance.ttgame.module.im.api.model;

import java.util.Map;

/**
 * im 会话相关的设置
 */
public class IMConversationSettingInfo {

    /**
     * sdk 内部使用, 其他老的字段不要使用
     */
    public Map<String, String> ext;

    /**
     * 用户设置的会话相关的免打扰属性
     */
    public boolean mute;

    /**
     * @deprecated 该字段已被弃用，不能保证结果正确
     */
    @Deprecated
    public boolean stickTop;

    /**
     * 是否收藏，已弃用暂时无法使用
     *
     * @deprecated 已经用不到了
     */
    @Deprecated
    public boolean favor;

    /**
     * @deprecated 使用 {@link IMConversation#coreInfo} 代替
     */
    @Deprecated
    public String conversationId;

    /**
     * @deprecated 这个字段没用了, 不要使用
     */
    @Deprecated
    public long version;
}
