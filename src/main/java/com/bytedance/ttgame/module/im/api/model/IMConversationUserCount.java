/*
 * Pairs a conversation's type and short id with its member count.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * 会话人数
 */
public class IMConversationUserCount {
    public int conversationType;
    public long conversationShortId;
    public int count;
}
