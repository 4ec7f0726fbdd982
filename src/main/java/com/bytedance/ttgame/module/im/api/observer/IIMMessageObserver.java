package com.bytedance.ttgame.module.im.api.observer;

/**
 * 聊天室消息观察者，与 {@link IIMSimpleMessageObserver} 收到同样的回调
 */
public interface IIMMessageObserver extends IIMSimpleMessageObserver {
}
