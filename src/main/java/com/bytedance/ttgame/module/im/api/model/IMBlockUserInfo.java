/*
 * Holds one blocked user's id and when the block was created.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * 被拉黑用户与拉黑时间
 */
public class IMBlockUserInfo {
    public long userId;
    public long createTime;
}
