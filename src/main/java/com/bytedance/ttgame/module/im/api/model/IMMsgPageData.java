/*
 * One page of messages, with the cursor at which the next page starts.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.List;

/**
 * 一页消息
 */
public class IMMsgPageData {
    public List<IMMessage> messageList;
    public long nextCursor;
}
