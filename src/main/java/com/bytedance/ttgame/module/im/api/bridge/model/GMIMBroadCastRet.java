/*
 * Broadcast send result holding the target conversation type, its short id and the recipient
 * count.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import androidx.annotation.Keep;

@Keep
public class GMIMBroadCastRet {
    public int conversationType;         //<信箱 type
    public long conversationShortId;      //<信箱 id
    public int counter;                  //<群发范围的人数
}
