/*
 * Callbacks for conversation changes: whole-list changes with or without before and after id
 * lists, an update to a single conversation, and an update to its members, the last two addressed
 * by conversation id.
 */
package com.bytedance.ttgame.module.im.api.observer;

import java.util.List;

/**
 * 会话变化观察者
 */
public interface IIMSimpleConversationObserver {
    /**
     * A data source's ordered conversation ids before and after a change.
     */
    void onConversationListChange(List<String> beforeUpdateConversation, List<String> afterUpdateConversation);

    /**
     * The current user's conversation list changed.
     */
    void onConversationListChange();

    void onConversationUpdate(String conversationId);

    void onMemberUpdate(String conversationId);
}
