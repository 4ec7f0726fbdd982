/*
 * One block-list entry: the blocked user's id and the blocking timestamp.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import androidx.annotation.Keep;

@Keep
public class GMIMBlockListUser {
    public long userID;  // 被拉人用户id
    public long createAt;  // 拉黑时间戳
}
