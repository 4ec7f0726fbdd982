/*
 * Callbacks for message changes in a conversation: onMessageListChange reports a list change with
 * its reason code and the id lists before, after, inserted and deleted, while onMessageUpdate
 * names the single message that changed.
 */
package com.bytedance.ttgame.module.im.api.observer;

import java.util.List;

/**
 * 聊天室消息观察者
 */
public interface IIMSimpleMessageObserver {
    /**
     * reason: 0 loaded or reloaded, 1 this user sent, 2 a message arrived or was added, 3 deleted,
     * 4 changed. The id lists follow the service's message order.
     */
    void onMessageListChange(String conversationId, int reason, List<String> beforeUpdateMessageIds,
                             List<String> afterUpdateMessageIds, List<String> insertedMsgIds,
                             List<String> deletedMsgIds);

    void onMessageUpdate(String conversationId, String messageId);
}
