/*
 * No-op callbacks that signal the end of message pulling, both for one inbox and for all inboxes.
 */
package com.bytedance.ttgame.module.im.api.listener;

public abstract class SdkListener {

    /**
     * im拉取消息结束后回调
     * @param inboxType 信箱类型
     */
    public void onInboxInitMessageEnd(int inboxType) {}

    /**
     * im拉取所有消息结束后回调
     */
    public void onInitMessageEnd() {}
}
