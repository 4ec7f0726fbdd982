package com.bytedance.ttgame.module.im.api.observer;

/**
 * 会话观察者，与 {@link IIMSimpleConversationObserver} 收到同样的回调
 */
public interface IIMConversationObserver extends IIMSimpleConversationObserver {
}
