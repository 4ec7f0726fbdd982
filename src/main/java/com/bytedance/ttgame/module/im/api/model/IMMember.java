/*
 * Plain holder of one member's uid, role, alias, sort order and conversation id.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * 会话成员，role: 0 成员, 1 群主, 2 管理员
 */
public class IMMember {
    public long uid;
    public int role;
    public String alias;
    public long sortOrder;
    public String conversationId;
}
