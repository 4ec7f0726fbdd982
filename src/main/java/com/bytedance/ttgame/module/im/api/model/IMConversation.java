/*
 * Holds one conversation's state as public fields, with a few derived getters on top. The setting
 * flags are read through settingInfo, and each reports false when settingInfo is null. The mention
 * getters read unreadSelfMentionedMessages and treat its last element as the newest one. The
 * counters, indexes and flags are plain values that the getters never check against each other.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.List;
import java.util.Map;

/**
 * 会话实体
 */
public class IMConversation {

    /**
     * 会话 id
     */
    public String conversationId;
    /**
     * 会话短 id
     */
    public long conversationShortId;

    /**
     * 会话类型
     */
    public int conversationType;

    /**
     * 是否还有更多消息
     */
    public boolean hasMore = true;

    /**
     * 该会话是否已解散
     */
    public boolean dissolved = false;

    /**
     * 草稿修改时间
     */
    public long draftTime;

    /**
     * 会话草稿内容
     */
    public String draftContent;

    /**
     * 群聊已读最小index
     *
     * @deprecated 未使用
     */
    @Deprecated
    public long minIndex;

    /**
     * index小于等于readIndex的消息都已被阅读
     *
     * @deprecated 未使用
     */
    @Deprecated
    public long readIndex;


    /**
     * 该会话最新一条消息的index
     *
     * @see IMMessage#index
     */
    public long lastMessageIndex;

    /**
     * 该会话最新一条消息的order_index
     *
     * @see IMMessage#orderIndex
     */
    public long lastMessageOrderIndex;

    /**
     * 该会话未读数
     */
    public long unreadCount;

    /**
     * 该会话最近一条会话更新时间
     */
    public long updatedTime;

    /**
     * 会话成员 id 列表（未使用）
     *
     * @deprecated 未使用
     */
    @Deprecated
    public List<Long> memberIds;

    /**
     * 成员信息
     */
    public IMMember member;

    /**
     * 群人数
     */
    public int memberCount;

    /**
     * 当前用户是否为群成员
     */
    public boolean isMember;

    /**
     * @deprecated 不再使用
     */
    @Deprecated
    public String ticket;

    /**
     * 信箱类型
     */
    public int inboxType;

    /**
     * 该会话的最新一条消息
     */
    public IMMessage lastMessage;

    /**
     * @deprecated 暂不提供接口查询
     */
    @Deprecated
    public List<IMMessage> unreadSelfMentionedMessages;

    /**
     * 本地标记
     */
    public Map<String, String> localExt;

    /**
     * 会话静态基础信息
     */
    public IMConversationCoreInfo coreInfo;

    /**
     * 用户设置的会话信息
     */
    public IMConversationSettingInfo settingInfo;



    /**
     * 返回是否是本地会话
     */
    public boolean isLocal() {
        // A conversation without a positive short id counts as local, so a short id of 0 or -5
        // both return true. Any id above 0 returns false.
        return conversationShortId <= 0;
    }

    /**
     * 该会话是否置顶
     * @deprecated 该字段已经没有用
     */
    @Deprecated
    public boolean isStickTop() {
        return settingInfo != null && settingInfo.stickTop;
    }

    /**
     * 用户是否免打扰
     */
    public boolean isMute() {
        // A null settingInfo reads as not muted rather than throwing, the same guard the stickTop
        // and favor getters use.
        return settingInfo != null && settingInfo.mute;
    }

    /**
     * 会话是否已收藏
     *
     * @deprecated 已经用不到了
     */
    @Deprecated
    public boolean isFavorite() {
        return settingInfo != null && settingInfo.favor;
    }

    /**
     * 是否有新@当前用户消息
     */
    public boolean hasUnreadSelfMentionedMsg() {
        // Returns true only for a non-null, non-empty list. Any list with at least one element
        // counts, whatever its size.
        return unreadSelfMentionedMessages != null && !unreadSelfMentionedMessages.isEmpty();
    }

    /**
     * 获取该会话的最新一条@当前用户消息id，参见{@link IMConversation#getFirstUnreadSelfMentionedMsg}
     */
    public String getFirstUnreadSelfMentionedMsgId() {
        // Delegates to the list lookup, so a null or empty list, or a null last element, gives
        // null. Otherwise it returns the uuid of the list's last element.
        IMMessage msg = getFirstUnreadSelfMentionedMsg();
        return msg == null ? null : msg.uuid;
    }

    /**
     * 获取本该会话最新一条@当前用户消息
     */
    public IMMessage getFirstUnreadSelfMentionedMsg() {
        // 取列表最后一个
        return unreadSelfMentionedMessages != null &&
                !unreadSelfMentionedMessages.isEmpty() ? unreadSelfMentionedMessages.get(unreadSelfMentionedMessages.size() - 1) : null;
    }

}
