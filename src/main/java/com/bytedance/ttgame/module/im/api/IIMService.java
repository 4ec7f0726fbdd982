/*
 * Defines the instant-messaging contract the game uses: global configuration, login and token
 * handling, observer registration, conversation and member management, chat rooms, message loading
 * and sending, broadcasts, and inbox-scoped user and block-list queries. Calls that contact the
 * server report through listener callbacks typed by their result. Getters such as
 * getConversationList, getMessageList and the count/position pairs return values directly. Many
 * operations come in pairs: an older deprecated form, and a newer one that adds a listener or
 * inbox and conversation types. GMIMMessage.getImage depends on getLoadMessage to rebuild image
 * details from a loaded message.
 */
package com.bytedance.ttgame.module.im.api;

import android.content.Context;

import com.bytedance.ttgame.framework.module.spi.IService;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.listener.SdkListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

import java.util.List;
import java.util.Map;

/**
 * IM api
 * 通过 ModuleManager.getService(IIMService.class) 获取
 */
public interface IIMService extends IService {

    // 全局配置
    void setConfig(String key, String value, boolean isGlobal);
    /**
     * Same as the three-argument form, plus a role id and a server id; GMIMConfig carries the same
     * pair as roleID and serverID.
     */
    void setConfig(String key, String value, boolean isGlobal, int roleId, int serverId);
    /**
     * Takes a whole GMIMConfig at once; a freshly built one holds Java defaults except
     * filterDissolvedGroup, which starts as true.
     */
    void setConfig(GMIMConfig config);

    // imsdk初始化
    @Deprecated
    void login(Context context, long appId, String sdkOpenId);
    /**
     * Replaces the deprecated overload above and reports the login outcome to a listener typed
     * with Long.
     */
    void login(Context context, long appId, String sdkOpenId, IMRequestListener<Long> listener);

    /**
     * Token and SDK listeners are registered and unregistered in add/remove pairs, so pass the
     * same instance to the remove call.
     */
    void addTokenListener(TokenListener listener);
    void removeTokenListener(TokenListener listener);
    void addSdkListener(SdkListener listener);
    void removeSdkListener(SdkListener listener);
    void logout();
    void setLogOpen(boolean isOpen);
    void setIMBehavior(IMBehavior behavior);
    long getCurrentUid();
    int getAppId();

    void refreshToken(Context context, String token);
    void connectWebSocket(Context context);
    void disconnectWebSocket();

    /**
     * Paired with isReverseMessageOrder, which exposes the same ordering flag.
     */
    void setReverseMessageOrder(boolean value);
    boolean isReverseMessageOrder();

    // 会话通知观察者
    void registerConversationObserver(IIMConversationObserver observer);
    void unregisterConversationObserver(IIMConversationObserver observer);
    void registerConversationObserver(IIMSimpleConversationObserver observer);
    void unregisterConversationObserver(IIMSimpleConversationObserver observer);
    /**
     * This overload narrows a simple observer to one conversationId; unregister it with the same
     * id and observer.
     */
    void registerConversationObserver(String conversationId, IIMSimpleConversationObserver observer);
    void unregisterConversationObserver(String conversationId, IIMSimpleConversationObserver observer);

    // 会话
    void syncConversationList();
    /**
     * Inbox ids go in here as Long values, while the inbox-scoped getters below take the inbox id
     * as a String.
     */
    String initWithInboxes(List<Long> inboxes);
    // 获取会话列表
    List<IMConversation> getConversationList(boolean filter);
    /**
     * Inbox-scoped variant of getConversationList; the filter flag of the other overload has no
     * counterpart here.
     */
    List<IMConversation> getConversationList(String inboxId);
    // 单个会话
    IMConversation getConversation(String conversationId);
    // 异步获取会话
    void getConversationAsync(int inboxType, String conversationId, int conversationType, IMRequestListener<IMConversation> listener);
    // 会话条数
    int getConversationCount();
    /**
     * Per-inbox count; pair it with getConversationByPosition(inboxId, index) on the same inbox
     * when walking that inbox's list by index.
     */
    int getConversationCount(String inboxId);
    // 缓存的会话列表
    IMConversation getConversationByPosition(int index);
    IMConversation getConversationByPosition(String inboxId, int index);
    // 草稿箱
    void saveDraft(String conversationId, String draft);
    // 标记已读
    void markRead(String conversationId);
    /**
     * Extended markRead that names the last viewed message and reports success as a Boolean
     * through the listener.
     */
    void markRead(String conversationId, String viewedMessageId, IMRequestListener<Boolean> listener);
    // 更新会话
    void updateConversation(String conversationId, ConversationOpListener listener);
    /**
     * Each setter below changes one conversation attribute and reports through
     * ConversationOpListener; the three ext maps line up with GMIMConversation's localExt, coreExt
     * and settingExt fields.
     */
    void setConversationName(String conversationId, String name, ConversationOpListener listener);
    void setConversationDesc(String conversationId, String desc, ConversationOpListener listener);
    void setConversationIcon(String conversationId, String iconUrl, ConversationOpListener listener);
    void setConversationNotice(String conversationId, String notice, ConversationOpListener listener);
    void setConversationLocalExt(String conversationId, Map<String, String> localExt, ConversationOpListener listener);
    void setConversationCoreExt(String conversationId, Map<String, String> coreExt, ConversationOpListener listener);
    void setConversationSettingExt(String conversationId, Map<String, String> settingExt, ConversationOpListener listener);
    // 创建会话
    void createConversation(int inboxType, int conversationType, List<Long> participants, String name,
                            Map<String, String> ext, ConversationOpListener listener);
    // 删除会话
    void deleteConversation(String conversationId, boolean removeAll, IMRequestListener<Boolean> listener);
    // 清空会话消息
    void clearConversationMsg(String conversationId, IMRequestListener<Boolean> listener);

    // 成员
    void addMembers(String conversationId, List<Long> participants, Map<String, String> ext, IMRequestListener<List<IMMember>> listener);

    /**
     * Mirror of addMembers with the same participant list, ext map and listener type; the listener
     * receives a list of IMMember.
     */
    void removeMembers(String conversationId, List<Long> participants, Map<String, String> ext, IMRequestListener<List<IMMember>> listener);

    /**
     * Leaving and dissolving are separate calls, and both take only the conversation id and a
     * ConversationOpListener.
     */
    void leaveConversation(String conversationId, ConversationOpListener listener);

    void dissolveConversation(String conversationId, ConversationOpListener listener);

    /**
     * role is an int here, while GMIMParticipant stores role as a long.
     */
    void setMemberRole(String conversationId, long participantId, int role, ConversationOpListener listener);

    /**
     * alias corresponds to GMIMParticipant.alias.
     */
    void setMemberName(String conversationId, long participantId, String alias, ConversationOpListener listener);

    /**
     * enable corresponds to the mute flag exposed as GMIMConversation.mute.
     */
    void setConversationMute(String conversationId, boolean enable, ConversationOpListener listener);

    void getConversationMembers(String conversationId, IMRequestListener<List<IMMember>> listener);

    // 同步接口
    void setConversationRead(String conversationId);

    // 聊天室
    @Deprecated
    int enterChatRoom(String roomId, IIMMessageObserver messageObserver);
    /**
     * The deprecated chat-room entries take the full IIMMessageObserver; the non-deprecated ones
     * below take IIMSimpleMessageObserver.
     */
    @Deprecated
    int enterChatRoom(String roomId, int conversationType, int inboxType, IIMMessageObserver messageObserver);
    int enterChatRoom(String roomId, IIMSimpleMessageObserver messageObserver);
    int enterChatRoom(String roomId, int conversationType, int inboxType, IIMSimpleMessageObserver messageObserver);
    /**
     * Exit, resume and stop address the room only by roomId, the same id passed to enterChatRoom.
     */
    void exitChatRoom(String roomId);
    void resumeChatRoom(String roomId);
    void stopChatRoom(String roomId);

    // 消息
    List<IMMessage> getMessageList(String conversationId);
    @Deprecated
    void loadOldMessages(String conversationId);
    /**
     * The listener forms take over from the deprecated loadOldMessages and loadNewMessages and
     * report a Boolean result.
     */
    void loadOldMessages(String conversationId, IMRequestListener<Boolean> listener);
    @Deprecated
    void loadNewMessages(String conversationId);
    void loadNewMessages(String conversationId, IMRequestListener<Boolean> listener);
    /**
     * Fetches asynchronously through the listener; getLoadMessage below instead returns at once,
     * and GMIMMessage.getImage handles a null return from it.
     */
    void getMessage(String conversationId, String messageId, IMRequestListener<IMMessage> listener);
    IMMessage getLoadMessage(String conversationId, String messageId);
    /**
     * The deprecated sends return a String; the newer overloads return nothing and take inboxType
     * and conversationType around roomId.
     */
    @Deprecated
    String sendMessage(String roomId, MsgSendData data, MsgOpListener listener);
    @Deprecated
    String sendMessage(String roomId, IMMessage message, MediaMsgUploadListener uploadListener, MsgOpListener listener);
    void sendMessage(int inboxType, String roomId, int conversationType, MsgSendData data, MsgOpListener listener);
    void sendMessage(int inboxType, String roomId, int conversationType, IMMessage message, MediaMsgUploadListener uploadListener, MsgOpListener listener);
    /**
     * addMessage comes in the same two shapes: a String-returning roomId form, and a void form
     * with inbox and conversation types.
     */
    String addMessage(String roomId, MsgSendData message, MsgOpListener listener);
    void addMessage(int inboxType, String roomId, int conversationType, MsgSendData message, MsgOpListener listener);
    /**
     * msgIndex is passed as a String here, while initMessageList(roomId, msgIndex, msgCount) takes
     * it as an int.
     */
    void resendMessage(String roomId, String msgIndex, MsgOpListener listener);
    void recallMessage(String roomId, String messageId, IMRequestListener<IMMessage> listener);
    void deleteMessage(String roomId, String messageIds, MsgOpListener listener);

    /**
     * Count, position and index lookups are used together to walk one room's message list; the
     * second initMessageList form adds a starting msgIndex and a msgCount.
     */
    int getMessageCount(String roomId);
    IMMessage getMessageByPosition(String roomId, int index);
    int getMessagePosition(String roomId, String msgIndex);
    void initMessageList(String roomId);
    void initMessageList(String roomId, int msgIndex, int msgCount);
    /**
     * Broadcast sends take an int inboxId and return a String; the first form targets a broadcast
     * conversation by long id.
     */
    String broadcastSendMessage(int inboxId, long broadcastConvId, MsgSendData sendData, MsgOpListener listener);
    String broadcastSendMessage(int inboxId, IMMessage msg, MediaMsgUploadListener imgEncodeListener, MsgOpListener listener);
    /**
     * Fetches with max and min bounds and delivers an IMMsgPageData page to the listener.
     */
    void broadcastRecvNewMessage(int inboxId, long broadcastConvId, long max, long min, IMRequestListener<IMMsgPageData> listener);
    /**
     * The listener receives a list of the same IMConversationUserCount type that is passed in.
     */
    void getUserCount(int inboxId, List<IMConversationUserCount> conversations, IMRequestListener<List<IMConversationUserCount>> listener);
    // 用户信息 deprecated
    @Deprecated
    void getUserInfo(long uid, IMRequestListener<IMDetailUserInfo> listener);
    // 用户信息 inbox关联
    void fetchUserInfoInInbox(int inboxType, long userId, IMRequestListener<IMDetailUserInfo> listener);
    // 拉黑相关接口, inbox关联
    // reason: 拉黑理由, oprId: 操作者id, reasonId: 理由id
    void modifyUsersBlockList(int inboxType, List<Long> uids, boolean isUnBlock, IMRequestListener<List<Long>> listener);
    /**
     * Short block-list overloads; the forms below add isAnonymous along with the reason, operator
     * and reason-id arguments.
     */
    void fetchUserBlockStatusInInbox(int inboxType, long uid, IMRequestListener<Boolean> listener);
    /**
     * offset (long) and limit (int) page through the block list, and each page is returned as an
     * IMBlockListInfo.
     */
    void fetchBlockListUsersInInbox(int inboxType, long offset, int limit, IMRequestListener<IMBlockListInfo> listener);
    void modifyUsersBlockList(int inboxType, List<Long> uids, boolean isUnBlock, boolean isAnonymous, String reason, long oprId, int reasonId, IMRequestListener<List<Long>> listener);
    void fetchUserBlockStatusInInbox(int inboxType, long uid, boolean isAnonymous, String reason, long oprId, int reasonId, IMRequestListener<Boolean> listener);
    void fetchBlockListUsersInInbox(int inboxType, long offset, int limit, boolean isAnonymous, String reason, long oprId, int reasonId, IMRequestListener<IMBlockListInfo> listener);
}
