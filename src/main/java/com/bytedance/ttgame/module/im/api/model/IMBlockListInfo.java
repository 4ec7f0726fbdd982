/*
 * One page of a block list: the users, plus nextCursor and hasMore, which say where and whether to
 * continue.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.List;

/**
 * 拉黑列表的一页
 */
public class IMBlockListInfo {
    public List<IMBlockUserInfo> userList;
    public long nextCursor;
    public boolean hasMore;
}
