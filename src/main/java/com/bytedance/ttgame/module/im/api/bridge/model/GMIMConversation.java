/*
 * Plain snapshot of one conversation, covering identity, membership, unread and mention state,
 * draft and display attributes. name, desc, icon, notice, mute and the three ext maps match the
 * values that IIMService's conversation setters take. selfUserInfo reuses GMIMParticipant, so the
 * caller's own role and alias read the same way as any member's. The class holds data only: no
 * field is validated or derived here.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import androidx.annotation.Keep;

import java.util.Map;

@Keep
public class GMIMConversation {

    public String conversationID;                ///< 会话的唯一id，比 shortID 使用上更方便一些
    public GMIMParticipant selfUserInfo;              ///< 我的身份，当自己不在会话中时不存在
    public long shortID;                ///< 会话的唯一id，用于发送、接受消息
    public int conversationType;            ///< 会话类型，参考GMIMConversationType
    public int participantsCount;                 ///< 会话中人数
    public boolean isCurrentUserAParticipant;  ///< 自己 是否还在这个信箱内
    public boolean isDissolved;               ///< 会话是否已经被解散
    public int unreadCount;                   ///< 未读数
    public int belongingInbox;           ///< 所属收件箱，参考GMIMConversationInboxType
    public long updatedAt;                    ///< 上次更新时间，初始：创建时间
    public Map<String, String> settingExt;
    public Map<String, String> coreExt;
    public Map<String, String> localExt;
    public long ownerID;
    public String name;
    public String desc;
    public String icon;
    public String notice;
    public boolean mute;
    public String lastMessageIdentifier;            ///< 上次消息的唯一id
    public long draftAt;                      ///< 草稿更新的时间
    public String draftText;                        ///< 草稿
    public boolean hasUnreadMention;               ///< 是否存在@我信息
    public String oldestUnreadMentionMessageIdentifier; ///< 最先@我的信息id
    public boolean hasOlderMessages;                ///< 是否还有旧的消息存在
}
