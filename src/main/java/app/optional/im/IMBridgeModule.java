/*
 * Exposes an instant-messaging service to a bridge. handleBridgeCall maps each incoming method
 * name to a helper that reads its arguments from the parameter map, fetches IIMService from
 * ModuleManager, and answers through the IResultCallback. Plain lookups answer at once with one
 * field in a result map. Service calls with listeners turn the listener's outcome into a success
 * or failure map carrying a status code, extra info and sometimes a log id. Login state,
 * conversation and message list changes, and send results are reported as named events through
 * sendEvent, not through the callback. Images read from broadcast pages are kept in IMImageCache
 * so that getImage can find them later.
 */
package app.optional.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBlockListUser;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBroadCastRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversation;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversationOperationRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMImage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessageRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMUserProfile;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.listener.SdkListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMBlockUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgImgData;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;
import com.bytedance.ttgame.sdk.module.bridge.IResultCallback;
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData;
import com.google.gson.reflect.TypeToken;

import app.main.BaseBridgeModule;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Bridge module that forwards IM calls to {@link IIMService} and reports IM events.
 */
public class IMBridgeModule extends BaseBridgeModule {
    /**
     * Returns the fixed module name that this subclass reports to BaseBridgeModule.
     */
    @Override
    public String getName() {
        return "IMBridge";
    }

    /**
     * Dispatches one bridge call by its method name. Each case reads its arguments from params
     * with ParamUtils and then either answers the callback itself or passes the callback on to a
     * helper that answers it later. A method name with no matching case leaves the callback
     * uncalled. Several cases, such as loginIM, setDraft and userWillEnterCurrentConversation,
     * answer success before the service has finished. Their real outcome, if any, comes back later
     * as an event.
     */
    @Override
    public void handleBridgeCall(String method, HashMap params, IResultCallback callback) {
        IMLog.log(logTag + " onBridgeCalled, method:" + method);

        switch (method) {
            // The login outcome does not reach the bridge callback. The inner callback turns both
            // success and failure into an "onloginIM" event, so callers have to listen for that
            // event to learn the result.
            case "loginIM":
                long userid = ParamUtils.getLong(params, "userID");
                String token = ParamUtils.getString(params, "token");
                login(userid, token, new IResultCallback() {
                    @Override
                    public void onSuccess(HashMap data) {
                        sendEvent("onloginIM", data);
                    }

                    @Override
                    public void onFailed(HashMap error) {
                        sendEvent("onloginIM", error);
                    }
                });
                // The field instances are registered, not new objects, so that logoutIM can pass
                // the same references to the remove calls. They are registered right after the
                // login request is issued, whatever its eventual result.
                addTokenListener(tokenListener);
                addSdkListener(sdkListener);
                // Resolves at once with an empty map, before login completes; this only confirms
                // that the request was dispatched.
                callback.onSuccess(new HashMap());
                break;
            case "logoutIM":
                // Logs out first and then removes the two listeners that loginIM added, so
                // token-expiry and init-end events stop once logout begins.
                logout();
                removeTokenListener(tokenListener);
                removeSdkListener(sdkListener);
                callback.onSuccess(new HashMap());
                break;
            case "refreshIMToken":
                refreshToken(ParamUtils.getString(params, "token"));
                callback.onSuccess(new HashMap());
                break;
            case "configIM":
                // 配置IM被调用
                GMIMConfig config = ParamUtils.getObject(params, "config", GMIMConfig.class);
                // setConfig does nothing when IIMService is missing, but the callback is still
                // resolved as a success.
                this.setConfig(config);
                callback.onSuccess(new HashMap());
                break;
            case "initConversationDataSourceWithInboxes":
                List inboxes = ParamUtils.getLongList(params, "inboxes");
                // The data source id returned here is the key for later calls to
                // numberOfConversations and conversationAtIndex. It is also copied into each
                // list-update event so the bridge side can tell several data sources apart.
                final String conversationDataSourceId = initWithInboxes(inboxes);
                // The observer is registered under the new data source id and is never
                // unregistered in this dispatch path. It turns service notifications into bridge
                // events until the service drops it.
                registerConversationObserver(conversationDataSourceId, new IIMSimpleConversationObserver() {

                    @Override
                    public void onConversationListChange(List<String> beforeUpdateConversation,
                                                         List<String> afterUpdateConversation) {
                        // Each list-change event carries the data source id and the conversation
                        // id lists from before and after the update, under the keys the bridge
                        // side reads.
                        HashMap map = new HashMap<>();
                        map.put("conversationDataSourceID", conversationDataSourceId);
                        map.put("beforeUpdateConversationIds", beforeUpdateConversation);
                        map.put("afterUpdateConversationIds", afterUpdateConversation);
                        sendEvent("onConversationDataSourceDidUpdate", map);
                    }

                    // The overload without arguments sends no event. Only the overload that
                    // carries before and after lists produces "onConversationDataSourceDidUpdate".
                    @Override
                    public void onConversationListChange() {

                    }

                    @Override
                    public void onConversationUpdate(String cid) {
                        // A change to a single conversation is sent as an event holding just the
                        // conversation id. The bridge side must fetch the new state itself, for
                        // example with getConversationWithID.
                        HashMap map = new HashMap<>();
                        map.put("conversationId", cid);
                        sendEvent("onIMConversationUpdated", map);
                    }

                    @Override
                    public void onMemberUpdate(String cid) {
                        // Membership changes use their own event name, so listeners can refresh
                        // participant lists without reloading the whole conversation.
                        HashMap map = new HashMap<>();
                        map.put("conversationId", cid);
                        sendEvent("onIMParticipantsUpdated", map);
                    }
                });
                // The id is returned after the observer is registered, so an update raised at once
                // by the service can already be seen as an event.
                resolveWithValue(callback, "conversationDataSourceID",
                        conversationDataSourceId);
                break;
            case "numberOfConversations":
                // Reads the count straight from the service for the given data source. An unknown
                // id gives whatever the service returns for it.
                resolveWithValue(callback, "count",
                        getConversationCount(ParamUtils.getString(params, "conversationDataSourceID")));
                break;
            case "conversationAtIndex":
                // Fetches by position in the data source and converts the service model to
                // GMIMConversation before it is turned into a bridge value. A position with no
                // conversation hands null to the converter.
                resolveWithValue(callback, "conversation", ParamUtils.toBridgeValue(getConversationAtIndex(
                        ParamUtils.getString(params, "conversationDataSourceID"),
                        ParamUtils.getInt(params, "index"))));
                break;
            case "getConversationWithID":
                // Looks up one conversation by id from the service's local state, without waiting
                // on any listener.
                resolveWithValue(callback, "conversation",
                        ParamUtils.toBridgeValue(getConversationById(ParamUtils.getString(params, "conversationId"))));
                break;
            case "getConversationAsync":
                // Unlike getConversationWithID, this path goes through a listener and also needs
                // the inbox and conversation type, so it can fetch a conversation that is not yet
                // held locally.
                getConversationAsync(
                        ParamUtils.getInt(params, "inbox"),
                        ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getInt(params, "conversationType"),
                        callback
                );
                break;
            case "updateCurrentIfNeeded":
                // Refreshes one conversation. The result map includes the service's log id, which
                // most other conversation operations do not return.
                updateConversation(ParamUtils.getString(params, "conversationId"), callback);
                break;
            case "setName":
                setConversationName(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getString(params, "name"), callback);
                break;
            case "setDesc":
                setConversationDesc(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getString(params, "desc"), callback);
                break;
            case "setIcon":
                setConversationIcon(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getString(params, "icon"), callback);
                break;
            case "setNotice":
                setConversationNotice(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getString(params, "notice"), callback);
                break;
            case "setConversationLocalExt":
                // The three ext cases differ only in which service setter receives the string map.
                // Each checks for an empty id and a missing service before the call.
                setConversationLocalExt(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getStringMap(params, "ext"), callback);
                break;
            case "setConversationSettingExt":
                setConversationSettingExt(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getStringMap(params, "ext"), callback);
                break;
            case "setConversationCoreExt":
                setConversationCoreExt(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getStringMap(params, "ext"), callback);
                break;
            case "createConversationWithOtherParticipants":
                // The bridge's argument order (participants, type, inbox) differs from the
                // helper's order, which in turn differs from the service's order. Changing any one
                // of them means matching all three.
                createConversation(ParamUtils.getLongList(params, "otherParticipants"),
                        ParamUtils.getInt(params, "type"),
                        ParamUtils.getInt(params, "inbox"),
                        ParamUtils.getString(params, "idempotentID"),
                        callback
                );
                break;
            case "deleteWithMode":
                // The integer mode becomes a boolean inside deleteConversation: only mode 0 passes
                // true, and any other value passes false.
                deleteConversation(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getInt(params, "mode"),
                        callback
                );
                break;
            case "deleteAllMessages":
                clearConversationMsg(ParamUtils.getString(params, "conversationId"), callback);
                break;
            case "addParticipants":
                // The bizExtension map is handed through unchanged. The answer lists the uids the
                // service reports as added, not the ones that were requested.
                addMembers(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getLongList(params, "participants"),
                        ParamUtils.getStringMap(params, "bizExtension"),
                        callback);
                break;
            case "removeParticipants":
                removeMembers(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getLongList(params, "participants"),
                        ParamUtils.getStringMap(params, "bizExtension"),
                        callback);
                break;
            case "leaveConversation":
                leaveConversation(ParamUtils.getString(params, "conversationId"),
                        callback);
                break;
            case "dismissConversation":
                dissolveConversation(ParamUtils.getString(params, "conversationId"),
                        callback);
                break;
            case "setRoleForParticipant":
                setMemberRole(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getLong(params, "participant"),
                        ParamUtils.getInt(params, "role"),
                        callback);
                break;
            case "setAliasForParticipant":
                setMemberName(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getLong(params, "participant"),
                        ParamUtils.getString(params, "alias"),
                        callback);
                break;
            case "setDraft":
                // The draft is saved without a listener, so the callback reports success whether
                // or not the service stored it.
                saveDraft(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getString(params, "draft"));
                callback.onSuccess(new HashMap());
                break;
            case "setMute":
                setConversationMute(
                        ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getBoolean(params, "shouldMute"),
                        callback
                );
                break;
            case "userWillEnterCurrentConversation":
                // The observer built here sees message id lists after enterChatRoom may already
                // have reversed them. It copies them into the event unchanged, with the inserted
                // and deleted id lists, which may be null.
                enterChatRoom(ParamUtils.getString(params, "conversationId"), new IIMSimpleMessageObserver() {

                    @Override
                    public void onMessageListChange(String cid, int reason, @NonNull List<String>
                            beforeUpdateMessageIds, @NonNull List<String> afterUpdateMessageIds, @Nullable
                                                            List<String> insertedMsgIds, @Nullable List<String> deletedMsgIds) {
                        HashMap map = new HashMap<>();
                        map.put("conversationId", cid);
                        map.put("beforeUpdateMessageIds", beforeUpdateMessageIds);
                        map.put("afterUpdateMessageIds", afterUpdateMessageIds);
                        map.put("reason", reason);
                        map.put("insertMessageIds", insertedMsgIds);
                        map.put("deleteMessageIds", deletedMsgIds);
                        sendEvent("onIMMessageListUpdated", map);
                    }

                    @Override
                    public void onMessageUpdate(String cid, String messageId) {
                        HashMap map = new HashMap<>();
                        map.put("conversationId", cid);
                        map.put("messageId", messageId);
                        sendEvent("onIMMessageUpdated", map);
                    }
                });
                // Resolves once the observer is attached. Message pages then arrive only as
                // "onIMMessageListUpdated" events.
                callback.onSuccess(new HashMap());
                break;
            case "userWillExitCurrentConversation":
                // Leaving the chat room must use the same conversation id that was entered, so the
                // service can stop the observer for that conversation.
                exitChatRoom(ParamUtils.getString(params, "conversationId"));
                callback.onSuccess(new HashMap());
                break;
            case "fetchConversationAllParticipants":
                getConversationMembers(ParamUtils.getString(params, "conversationId"), callback);
                break;
            case "markAllMessagesAsRead":
                // markConversationRead returns a status, but it is ignored here. The bridge always
                // receives success, even for a conversation the service does not know.
                markConversationRead(ParamUtils.getString(params, "conversationId"));
                callback.onSuccess(new HashMap());
                break;
            case "sendMessage":
                // With false, the helper uses the service overload that returns the message id at
                // once. With true, it uses the inbox and conversation-type overload, and the id
                // reaches the callback from a listener.
                sendMessage(params, false, callback);
                break;
            case "sendMessageAsync":
                // 异步发消息
                sendMessage(params, true, callback);
                break;
            case "resendMessage":
                resendMessage(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getString(params, "messageId"),
                        callback);
                break;
            case "getMessageWithID":
                // getMessage falls back to the conversation's last message when the message is not
                // in the loaded set.
                resolveWithValue(callback, "message",
                        ParamUtils.toBridgeValue(getMessage(
                                ParamUtils.getString(params, "conversationId"),
                                ParamUtils.getString(params, "messageId"))));
                break;
            case "deleteMessageID":
                deleteMessage(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getString(params, "messageId"),
                        callback
                );
                break;
            case "numberOfMessages":
                // The count is not adjusted for reversed order, because reversing a list does not
                // change its length.
                resolveWithValue(callback, "count", getMessageCount(ParamUtils.getString(params, "conversationId")));
                break;
            case "messageAtIndex":
                // The index given by the bridge is mirrored inside getMessageAtIndex when reversed
                // order is on, so it lines up with the id lists sent in "onIMMessageListUpdated".
                resolveWithValue(callback, "message",
                        ParamUtils.toBridgeValue(getMessageAtIndex(
                                ParamUtils.getString(params, "conversationId"),
                                ParamUtils.getInt(params, "index")))
                );
                break;
            case "loadOlderMessages":
                loadOlderMessages(ParamUtils.getString(params, "conversationId"),
                        callback);
                break;
            case "loadNewerMessages":
                loadNewerMessages(ParamUtils.getString(params, "conversationId"),
                        callback);
                break;
            case "constructTextMessage":
                // Building a text message needs no service call. The reply carries code 0, a
                // success flag and the message converted for the bridge.
                GMIMSendMessage textMessage = constructTextMessage(ParamUtils.getString(params, "text"));
                HashMap textReply = ParamUtils.resultMap(0, "");
                textReply.put("success", true);
                textReply.put("sendMessage", ParamUtils.toBridgeValue(textMessage));
                callback.onSuccess(textReply);
                break;
            case "constructImageMessage":
                // The image path may be a content URI rather than a file. constructImageMessage
                // resolves it away from the call path and answers the callback later.
                constructImageMessage(
                        ParamUtils.getString(params, "imagePath"),
                        ParamUtils.getInt(params, "imageWidth"),
                        ParamUtils.getInt(params, "imageHeight"),
                        ParamUtils.getString(params, "mime"),
                        ParamUtils.getString(params, "format"),
                        ParamUtils.getInt(params, "thumbWidth"),
                        ParamUtils.getInt(params, "thumbHeight"),
                        ParamUtils.getInt(params, "previewWidth"),
                        ParamUtils.getInt(params, "previewHeight"),
                        callback);
                break;
            case "constructVoiceMessage":
                // A voice message is built only from the voice id and, like a text message, is
                // answered at once.
                GMIMSendMessage voiceMessage = constructVoiceMessage(ParamUtils.getString(params, "voiceId"));
                HashMap voiceReply = ParamUtils.resultMap(0, "");
                voiceReply.put("success", true);
                voiceReply.put("sendMessage", ParamUtils.toBridgeValue(voiceMessage));
                callback.onSuccess(voiceReply);
                break;
            case "getTextContent":
                getTextContent(params, callback);
                break;
            case "getImage":
                getImage(params, callback);
                break;
            case "getVoiceId":
                getVoiceId(params, callback);
                break;
            case "skipRealSendAndMarkAsSent":
                // Marks a caller-supplied message so that a later send will not really transmit
                // it, then echoes it back. Nothing is sent to the service here.
                GMIMSendMessage skipSendMessage = ParamUtils.getObject(params,
                        "sendMessage", GMIMSendMessage.class);
                skipSendMessage.bSkipRealSend = true;
                resolveWithValue(callback, "sendMessage", ParamUtils.toBridgeValue(skipSendMessage));
                break;
            case "recallMessage":
                recallMessage(ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getString(params, "messageId"),
                        callback);
                break;
            case "broadCastSendMessage":
                // These checks repeat the ones inside broadcastSendMessage. A failure here returns
                // from handleBridgeCall at once instead of breaking out of the switch, with the
                // same effect.
                String conversationId = ParamUtils.getString(params, "conversationId");
                GMIMSendMessage message = ParamUtils.getObject(params, "message", GMIMSendMessage.class);
                int inbox = ParamUtils.getInt(params, "inbox");
                if (TextUtils.isEmpty(conversationId)) {
                    callback.onFailed(ParamUtils.resultMap(-9999, "empty conversationId " + conversationId));
                    return;
                }
                if (message == null) {
                    callback.onFailed(ParamUtils.resultMap(-9999, "message == null"));
                    return;
                }
                broadcastSendMessage(message, inbox, conversationId, callback);
                break;
            case "loadNewBroadCastMessage":
                // The conversation id is later parsed as a long, so for broadcast loading it must
                // be a decimal number.
                broadcastRecvNewMessage(
                        ParamUtils.getString(params, "conversationId"), ParamUtils.getInt(params, "inbox"),
                        ParamUtils.getLong(params, "cursor"),
                        ParamUtils.getLong(params, "limit"),
                        callback
                );
                break;
            case "broadCastUserCounter":
                // The TypeToken keeps the element type, so Gson builds GMIMBroadCastRet items
                // instead of plain maps. A null JSON string gives null, which getUserCount rejects.
                Type listType = new TypeToken<List<GMIMBroadCastRet>>(){}.getType();
                getUserCount(JsonUtils.gson.fromJson((String) params.get("conversationsArray"), listType), ParamUtils.getInt(params, "inbox"), callback);
                break;
            case "fetchUserInfoInInbox":
                fetchUserInfoInInbox(
                        ParamUtils.getInt(params, "inbox"),
                        ParamUtils.getLong(params, "userID"),
                        callback
                );
                break;
            case "modifyUsersBlockList":
                // The same blockType, conversationId, shortId and conversationType group goes to
                // all three block-list calls, so a change to one case's keys should be applied to
                // the others.
                modifyUsersBlockList(
                        ParamUtils.getInt(params, "inbox"),
                        ParamUtils.getLongList(params, "arrUserID"),
                        ParamUtils.getBoolean(params, "toBlockList"),
                        ParamUtils.getBoolean(params, "blockType"),
                        ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getLong(params, "shortId"),
                        ParamUtils.getIntOrDefault(params, "conversationType", 1),
                        callback
                );
                break;
            case "fetchUserBlockStatusInInbox":
                fetchUserBlockStatusInInbox(
                        ParamUtils.getInt(params, "inbox"),
                        ParamUtils.getLong(params, "userID"),
                        ParamUtils.getBoolean(params, "blockType"),
                        ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getLong(params, "shortId"),
                        ParamUtils.getIntOrDefault(params, "conversationType", 1),
                        callback
                );
                break;
            case "fetchBlockListUsersInInbox":
                fetchBlockListUsersInInbox(
                        ParamUtils.getInt(params, "inbox"),
                        ParamUtils.getLong(params, "cursor"),
                        ParamUtils.getInt(params, "limit"),
                        ParamUtils.getBoolean(params, "blockType"),
                        ParamUtils.getString(params, "conversationId"),
                        ParamUtils.getLong(params, "shortId"),
                        ParamUtils.getIntOrDefault(params, "conversationType", 1),
                        callback
                );
                break;
        }
    }

    /**
     * Looks the message up in the service's loaded messages before reading the caller's copy. The
     * service call happens even when the caller supplied a message.
     */
    private void getVoiceId(HashMap params, IResultCallback callback) {
        String cid = ParamUtils.getString(params, "conversationId");
        String mid = ParamUtils.getString(params, "messageId");
        GMIMMessage jsmsg = ParamUtils.getObject(params,"message", GMIMMessage.class);
        IIMService service = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        IMMessage message = service.getLoadMessage(cid, mid);
        // The voice id is read from the caller-supplied "message" object, else from the stored
        // message; an unknown message without one resolves with null.
        resolveWithValue(callback, "voiceID", null != jsmsg ? jsmsg.getVoiceId()
                : null != message ? message.getVoiceIdFromContent() : null);
    }

    /**
     * Prefers a message the service has loaded and converts it to read its image. When the service
     * has no such message, it falls back to the per-uuid cache that broadcastRecvNewMessage fills.
     * A loaded message that has no image resolves with null, and the cache is not checked.
     */
    private void getImage(HashMap params, IResultCallback callback) {
        String cid = ParamUtils.getString(params, "conversationId");
        String mid = ParamUtils.getString(params, "messageId");
        IIMService service = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        IMMessage message = service.getLoadMessage(cid, mid);
        GMIMImage img = null;
        if (null != message) {
            GMIMMessage jsmsg = IMModelConverter.toMessage(message);
            if (null != jsmsg) {
                img = jsmsg.getImage();
            }
        } else {
            // This cache path only finds images of broadcast messages seen by an earlier page load
            // in this process.
            img = IMImageCache.get(mid);
        }
        resolveWithValue(callback, "image", null == img ? null : ParamUtils.toBridgeValue(img));
    }

    /**
     * Falls back to the empty string, not null, when the message is not loaded, so the bridge side
     * always receives a string for "text".
     */
    private void getTextContent(HashMap params, IResultCallback callback) {
        String cid = ParamUtils.getString(params, "conversationId");
        String mid = ParamUtils.getString(params, "messageId");
        IIMService service = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        IMMessage message = service.getLoadMessage(cid, mid);
        String text = "";
        if (null != message) {
            text = message.getTextFromContent();
        }
        resolveWithValue(callback, "text", text);
    }

    /**
     * Kept as a field so that loginIM and logoutIM add and remove the same instance. The expiry
     * event carries no payload.
     */
    private TokenListener tokenListener = new TokenListener() {
        @Override
        public void onTokenInvalid() {
            sendEvent("onIMTokenExpired", null);
        }
    };

    /**
     * Also held as a field so registration and removal use one reference. Each callback turns an
     * init-end notice into an event, and the per-inbox variant includes the inbox number.
     */
    private SdkListener sdkListener = new SdkListener() {
        @Override
        public void onInboxInitMessageEnd(int inbox) {
            // Calls the SdkListener base method first, so any default handling there still runs
            // before the event is sent.
            super.onInboxInitMessageEnd(inbox);
            HashMap map = new HashMap();
            map.put("inbox", inbox);
            sendEvent("onInboxInitMessageEnd", map);
        }

        @Override
        public void onInitMessageEnd() {
            super.onInitMessageEnd();
            sendEvent("onInitMessageEnd", null);
        }
    };

    /**
     * Activity results are not used by this module. Returning false reports them as unhandled.
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode,
                                    int resultCode, Intent data) {
        return false;
    }

    /**
     * Logs in with the application context taken from SdkCoreData. On success the user id given
     * back by the listener is dropped, and only code 0 is passed on.
     */
    public void login(long userId, String token, IResultCallback callback) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.login(SdkCoreData.getInstance().getAppContext().getApplicationContext(), userId, token
                , new IMRequestListener<Long>() {
                    @Override
                    public void onSuccess(Long uid) {
                        callback.onSuccess(buildResultMap(0, ""));
                    }

                    @Override
                    public void onFailure(IMErrorInfo errorInfo) {
                        callback.onFailed(buildErrorMap(errorInfo));
                    }
                });
    }

    public void logout() {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.logout();
    }

    /**
     * Passes the new token with the application context. No result comes back here, and any later
     * rejection shows up through the token listener.
     */
    public void refreshToken(String token) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.refreshToken(SdkCoreData.getInstance().getAppContext().getApplicationContext(), token);
    }

    public void addTokenListener(TokenListener listener) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.addTokenListener(listener);
    }

    public void removeTokenListener(TokenListener listener) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.removeTokenListener(listener);
    }

    /**
     * The null check lets loginIM and logoutIM run even when the IM service is not registered. The
     * token listener calls next to these have no such check.
     */
    public void addSdkListener(SdkListener listener) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        if(null != imService){
            imService.addSdkListener(listener);
        }
    }

    public void removeSdkListener(SdkListener listener) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        if(null != imService){
            imService.removeSdkListener(listener);
        }
    }

    public void setConfig(GMIMConfig config) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        if(null != imService){
            imService.setConfig(config);
        }
    }

    /**
     * Returns the service's id for a conversation list built from the given inboxes. The
     * dispatcher relies on this id for every later data-source call.
     */
    public String initWithInboxes(List<Long> inboxes) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        return imService.initWithInboxes(inboxes);
    }

    public void registerConversationObserver(String conversationDataSourceId,
                                            IIMSimpleConversationObserver observer) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.registerConversationObserver(conversationDataSourceId, observer);
    }

    /**
     * No dispatch case calls this, but it takes the same data source id and observer reference
     * that registration used.
     */
    public void unregisterConversationObserver(String conversationDataSourceId,
                                              IIMSimpleConversationObserver observer) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.unregisterConversationObserver(conversationDataSourceId, observer);
    }

    public int getConversationCount(String conversationDataSourceId) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        return imService.getConversationCount(conversationDataSourceId);
    }

    /**
     * Conversion happens here, so callers receive GMIMConversation. A null service result is
     * passed into the converter unchanged.
     */
    public GMIMConversation getConversationAtIndex(String conversationDataSourceId, int index) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        IMConversation conv = imService.getConversationByPosition(conversationDataSourceId, index);
        return IMModelConverter.toConversation(conv);
    }

    public GMIMConversation getConversationById(String conversationId) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        IMConversation conv = imService.getConversation(conversationId);
        return IMModelConverter.toConversation(conv);
    }

    /**
     * Rejects with code -9999 for an empty id, or when the service cannot be found, before any
     * request is made. On success, the converted conversation is returned under "conversation".
     */
    public void getConversationAsync(int inbox,
                                   String conversationId,
                                   int conversationType,
                                   IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        IIMService im = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        if (im == null) {
            rejectServiceUnavailable(callback);
            return;
        }
        im.getConversationAsync(inbox, conversationId, conversationType,
                new IMRequestListener<IMConversation>() {
                    @Override
                    public void onSuccess(IMConversation conv) {
                        HashMap data = buildResultMap(0, "");
                        data.put("conversation", ParamUtils.toBridgeValue(IMModelConverter.toConversation(conv)));
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onFailure(IMErrorInfo errorInfo) {
                        callback.onFailed(buildErrorMap(errorInfo));
                    }
                });
    }

    /**
     * The listener result decides between success and failure. A status of 0 resolves with code 0;
     * any other status is passed through as the failure code together with its extra info and log
     * id.
     */
    public void updateConversation(String conversationId, IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.updateConversation(conversationId, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation imConversation) {
                if (opResult.status == 0) {
                    callback.onSuccess(buildResultMapWithLogId(
                            0,
                            opResult.extraInfo,
                            opResult.logId
                    ));
                } else {
                    callback.onFailed(buildResultMapWithLogId(
                            opResult.status,
                            opResult.extraInfo,
                            opResult.logId
                    ));
                }
            }
        });

    }

    /**
     * Rejects empty names, while setDesc and setNotice accept empty text. An empty description or
     * notice can therefore be set, but an empty name cannot.
     */
    public void setConversationName(String conversationId, String name, IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        if (TextUtils.isEmpty(name)) {
            rejectWithMessage(callback, "empty name " + name);
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.setConversationName(conversationId, name, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation imConversation) {
                // The pattern used by most conversation operations: the top-level code and message
                // mirror the operation status, "ret" holds the full converted result, and the
                // status picks success or failure.
                HashMap map = buildResultMap(opResult.status, opResult.extraInfo);
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toOperationRet(opResult)));
                if (opResult.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });

    }

    /**
     * The description may be empty or null; only the conversation id is checked before it is
     * passed to the service.
     */
    public void setConversationDesc(String conversationId, String desc, IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId");
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.setConversationDesc(conversationId, desc, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation imConversation) {
                HashMap map = buildResultMap(opResult.status, opResult.extraInfo);
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toOperationRet(opResult)));
                if (opResult.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });

    }

    /**
     * An empty icon value is rejected, the same as an empty name.
     */
    public void setConversationIcon(String conversationId, String icon, IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId");
            return;
        }
        if (TextUtils.isEmpty(icon)) {
            rejectWithMessage(callback, "empty icon");
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.setConversationIcon(conversationId, icon, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation imConversation) {
                HashMap map = buildResultMap(opResult.status, opResult.extraInfo);
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toOperationRet(opResult)));
                if (opResult.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });

    }

    /**
     * Unlike the older setters, the ext setters check for a missing service and for a null
     * operation result. A null result is rejected with "result is null" rather than read.
     */
    public void setConversationLocalExt(String cid, Map<String, String> ext, IResultCallback callback) {
        if (TextUtils.isEmpty(cid)) {
            rejectWithMessage(callback, "empty conversationId");
            return;
        }
        IIMService im = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        if (im == null) {
            rejectServiceUnavailable(callback);
            return;
        }
        im.setConversationLocalExt(cid, ext, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation imConversation) {
                if (opResult == null) {
                    rejectWithMessage(callback, "result is null");
                    return;
                }
                HashMap map = buildResultMap(opResult.status, opResult.extraInfo);
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toOperationRet(opResult)));
                if (opResult.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * Same flow as setConversationLocalExt; only the service method differs.
     */
    public void setConversationSettingExt(String cid, Map<String, String> ext, IResultCallback callback) {
        if (TextUtils.isEmpty(cid)) {
            rejectWithMessage(callback, "empty conversationId");
            return;
        }
        IIMService im = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        if (im == null) {
            rejectServiceUnavailable(callback);
            return;
        }
        im.setConversationSettingExt(cid, ext, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation imConversation) {
                if (opResult == null) {
                    rejectWithMessage(callback, "result is null");
                    return;
                }
                HashMap map = buildResultMap(opResult.status, opResult.extraInfo);
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toOperationRet(opResult)));
                if (opResult.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * Same flow as the other two ext setters; only the service method differs.
     */
    public void setConversationCoreExt(String cid, Map<String, String> ext, IResultCallback callback) {
        if (TextUtils.isEmpty(cid)) {
            rejectWithMessage(callback, "empty conversationId");
            return;
        }
        IIMService im = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        if (im == null) {
            rejectServiceUnavailable(callback);
            return;
        }
        im.setConversationCoreExt(cid, ext, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation imConversation) {
                if (opResult == null) {
                    rejectWithMessage(callback, "result is null");
                    return;
                }
                HashMap map = buildResultMap(opResult.status, opResult.extraInfo);
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toOperationRet(opResult)));
                if (opResult.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * The notice text is not checked, so empty text is passed to the service as it is.
     */
    public void setConversationNotice(String conversationId, String notice, IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId");
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.setConversationNotice(conversationId, notice, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation imConversation) {
                HashMap map = buildResultMap(opResult.status, opResult.extraInfo);
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toOperationRet(opResult)));
                if (opResult.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });

    }

    /**
     * A null participant list is rejected, but an empty list goes to the service. The idempotent
     * id is passed through as given.
     */
    public void createConversation(List<Long> otherParticipants,
                                  int type,
                                  int inbox,
                                  String idempotentId,
                                  IResultCallback callback) {
        if (otherParticipants == null) {
            rejectWithMessage(callback, "otherParticipants == null");
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.createConversation(inbox, type, otherParticipants,
                idempotentId, null, new ConversationOpListener() {
                    @Override
                    public void onResult(ConversationOpResult opResult, IMConversation imConversation) {
                        HashMap map = buildResultMap(opResult.status, opResult.extraInfo);
                        map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toOperationRet(opResult)));
                        // The new conversation's id is added whenever the service returns a
                        // conversation, so even a failure map can carry "conversationIdentifier".
                        if (imConversation != null) map.put("conversationIdentifier", imConversation.conversationId);
                        if (opResult.status == 0) {
                            callback.onSuccess(map);
                        } else {
                            callback.onFailed(map);
                        }
                    }
                });

    }

    /**
     * Deletion reports success without content. The boolean computed from mode is the only
     * variation the bridge can pick.
     */
    public void deleteConversation(String conversationId, int mode, IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.deleteConversation(conversationId, (mode == 0), new IMRequestListener<Boolean>() {
            @Override
            public void onSuccess(Boolean b) {
                callback.onSuccess(buildResultMap(0, ""));

            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(buildErrorMap(errorInfo));
            }
        });

    }

    /**
     * Clears the messages of a conversation through the service. Success carries only code 0;
     * failure carries the service's code, extra info and log id.
     */
    public void clearConversationMsg(String conversationId, IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.clearConversationMsg(conversationId, new IMRequestListener<Boolean>() {
            @Override
            public void onSuccess(Boolean b) {
                callback.onSuccess(buildResultMap(0, ""));
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(buildErrorMap(errorInfo));
            }
        });

    }

    /**
     * Both the id and the participant list are checked first. A null bizExtension is not checked
     * and goes to the service as it is.
     */
    public void addMembers(String cid,
                            List<Long> participants,
                            Map<String,String> bizExtension,
                            IResultCallback callback) {
        if (TextUtils.isEmpty(cid)) {
            rejectWithMessage(callback, "empty conversationId " + cid);
            return;
        }
        if(participants == null) {
            rejectWithMessage(callback, "participants == null");
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.addMembers(cid, participants, bizExtension, new IMRequestListener<List<IMMember>>() {
            @Override
            public void onSuccess(List<IMMember> list) {
                HashMap map = buildResultMap(0, "");
                // Collects only the uids of the members the service says were added. For example,
                // asking for three users of whom two are added gives a list of two.
                List<Long> uids = new ArrayList<>();
                for(IMMember member : list) {
                    uids.add(member.uid);
                }
                map.put("addedParticipants", uids);
                GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
                ret.status = 0;
                ret.extraInfo = "";
                map.put("ret", ParamUtils.toBridgeValue(ret));
                callback.onSuccess(map);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                // A failure returns the same code at top level and inside "ret", which also
                // carries the service's check code, check message and log id.
                HashMap map = buildResultMap(errorInfo.code, errorInfo.extraInfo);
                GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
                ret.status = errorInfo.code;
                ret.extraInfo = errorInfo.extraInfo;
                ret.checkCode = errorInfo.checkCode;
                ret.checkMessage = errorInfo.checkMsg;
                ret.logId = errorInfo.logId;
                map.put("ret", ParamUtils.toBridgeValue(ret));
                callback.onFailed(map);
            }
        });
    }

    /**
     * Mirrors addMembers, but reports the uids the service says were removed under
     * "removedParticipants".
     */
    public void removeMembers(String cid,
                               List<Long> participants,
                               Map<String,String> bizExtension,
                               IResultCallback callback) {
        if (TextUtils.isEmpty(cid)) {
            rejectWithMessage(callback, "empty conversationId " + cid);
            return;
        }
        if(participants == null) {
            rejectWithMessage(callback, "participants == null");
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.removeMembers(cid, participants, bizExtension, new IMRequestListener<List<IMMember>>() {
            @Override
            public void onSuccess(List<IMMember> list) {
                HashMap map = buildResultMap(0, "");
                List<Long> uids = new ArrayList<>();
                for(IMMember member : list) {
                    uids.add(member.uid);
                }
                map.put("removedParticipants", uids);
                GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
                ret.status = 0;
                ret.extraInfo = "";
                map.put("ret", ParamUtils.toBridgeValue(ret));
                callback.onSuccess(map);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                HashMap map = buildResultMap(errorInfo.code, errorInfo.extraInfo);
                GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
                ret.status = errorInfo.code;
                ret.extraInfo = errorInfo.extraInfo;
                ret.checkCode = errorInfo.checkCode;
                ret.checkMessage = errorInfo.checkMsg;
                ret.logId = errorInfo.logId;
                map.put("ret", ParamUtils.toBridgeValue(ret));
                callback.onFailed(map);
            }
        });
    }

    /**
     * Leaving is reported with the usual operation-result map, and the status decides success or
     * failure.
     */
    public void leaveConversation(String conversationId, IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.leaveConversation(conversationId, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation imConversation) {
                HashMap map = buildResultMap(opResult.status, opResult.extraInfo);
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toOperationRet(opResult)));
                if (opResult.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });

    }

    /**
     * Dissolving uses the same result mapping as leaving, but calls the service's dissolve
     * operation for the whole conversation.
     */
    public void dissolveConversation(String conversationId, IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.dissolveConversation(conversationId, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation imConversation) {
                HashMap map = buildResultMap(opResult.status, opResult.extraInfo);
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toOperationRet(opResult)));
                if (opResult.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });

    }

    /**
     * The role number is passed to the service without any range check. The result mapping matches
     * the other conversation operations.
     */
    public void setMemberRole(String conversationId, long participant,
                             int role, IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.setMemberRole(conversationId, participant, role, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation imConversation) {
                HashMap map = buildResultMap(opResult.status, opResult.extraInfo);
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toOperationRet(opResult)));
                if (opResult.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });

    }

    /**
     * The alias is not checked, so an empty alias is passed through. Only the conversation id is
     * checked.
     */
    public void setMemberName(String conversationId, long participant,
                             String alias, IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.setMemberName(conversationId, participant, alias, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation imConversation) {
                HashMap map = buildResultMap(opResult.status, opResult.extraInfo);
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toOperationRet(opResult)));
                if (opResult.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });

    }

    /**
     * Runs even for an empty id, with no check and no result.
     */
    public void saveDraft(String conversationId, String draft) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.saveDraft(conversationId, draft);
    }

    /**
     * The mute flag is passed as a boolean, and the result mapping matches the other conversation
     * operations.
     */
    public void setConversationMute(String conversationId, boolean shouldMute, IResultCallback
            callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.setConversationMute(conversationId, shouldMute, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation imConversation) {
                HashMap map = buildResultMap(opResult.status, opResult.extraInfo);
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toOperationRet(opResult)));
                if (opResult.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });

    }

    /**
     * Wraps the bridge's observer so every list change passes through the order setting and a
     * read-marking step first. Single-message updates are forwarded as they are.
     */
    public void enterChatRoom(String conversationId, IIMSimpleMessageObserver observer) {
        IIMService service = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        service.enterChatRoom(conversationId, new IIMSimpleMessageObserver() {
            @Override
            public void onMessageListChange(String conversationId, int reason,
                                            @NonNull List<String> beforeUpdateMessageIds,
                                            @NonNull List<String> afterUpdateMessageIds,
                                            @Nullable List<String> insertedMsgIds,
                                            @Nullable List<String> deletedMsgIds) {

                // 非常规反转
                if (!IMSettings.keepMessageOrder) {
                    // Both id lists are reversed in place, so the observer sees the same objects
                    // the service passed in, now reversed. The inserted and deleted lists are not
                    // reversed.
                    Collections.reverse(beforeUpdateMessageIds);
                    Collections.reverse(afterUpdateMessageIds);
                }
                // The observer runs before markRead, so the list event is sent before any read
                // state changes.
                observer.onMessageListChange(
                        conversationId, reason, beforeUpdateMessageIds, afterUpdateMessageIds, insertedMsgIds, deletedMsgIds);
                if(2 == reason)//需要这个reason才去修改已读未读
                    service.markRead(conversationId);
            }
            // Single-message updates skip both the reversal and the read marking.
            @Override
            public void onMessageUpdate(String conversationId, String messageId) {
                observer.onMessageUpdate(conversationId, messageId);
            }
        });
    }

    /**
     * Pairs with enterChatRoom; it takes only the conversation id and gives no result.
     */
    public void exitChatRoom(String conversationId) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.exitChatRoom(conversationId);
    }

    /**
     * Each member is converted with IMModelConverter.toParticipant and then the list is turned
     * into a bridge list. An empty member list gives an empty "participants" list.
     */
    public void getConversationMembers(String conversationId, IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.getConversationMembers(conversationId, new IMRequestListener<List<IMMember>>() {

            @Override
            public void onSuccess(List<IMMember> participants) {
                HashMap data = buildResultMap(0, "");
                List list = new ArrayList<>();
                for(IMMember m : participants) {
                    list.add(IMModelConverter.toParticipant(m));
                }
                data.put("participants", ParamUtils.toBridgeList(list));
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(buildErrorMap(errorInfo));
            }
        });
    }

    /**
     * Returns 3 without calling the service when the conversation is unknown, and 0 after asking
     * the service to mark it read.
     */
    public int markConversationRead(String conversationId) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        IMConversation conv = imService.getConversation(conversationId);
        if(null == conv) return 3;
        imService.markRead(conversationId);
        return 0;
    }

    /**
     * Checks run in order: parameter map, conversation id, message object, then service. The first
     * failure rejects with code -9999 and stops. The final send result never reaches the callback;
     * it arrives as an "onSendMessage" event holding the message id and the converted send result.
     */
    public void sendMessage(Map params, boolean isAsync, IResultCallback callback) {
        if(null == params) {
            rejectWithMessage(callback, "param map is null");
            return;
        }
        String conversationId = ParamUtils.getString(params, "conversationId");
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        GMIMSendMessage message = ParamUtils.getObject(params, "message", GMIMSendMessage.class);
        if(message == null) {
            rejectWithMessage(callback, "message == null");
            return;
        }
        IIMService im = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        if (im == null) {
            rejectServiceUnavailable(callback);
            return;
        }
        // One listener serves both modes. In async mode it also resolves the callback with the
        // message's uuid, because that overload does not return an id.
        MsgOpListener listener = new MsgOpListener() {
            @Override
            public void onResult(MsgOpResult opResult, IMMessage iMMessage) {
                HashMap map = new HashMap<>();
                if(null != iMMessage) {

                    // Resolves only when the service gives a message object. The event below is
                    // sent in every case, with "messageId" left out when there is no message.
                    if (isAsync) {
                        resolveWithValue(callback, "messageId", iMMessage.uuid);
                    }
                    map.put("messageId", iMMessage.uuid);
                }
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toSendMessageRet(opResult)));
                sendEvent("onSendMessage", map);
            }
        };
        // Conversion also attaches the upload listener, so media sends can report upload failures
        // through the same "onSendMessage" event as normal results.
        MsgSendData data = IMModelConverter.toSendData(message, new MediaMsgUploadListener() {
            @Override
            public void onUploadProgress(String uuid) {

            }

            @Override
            public void onUploadSuccess(String uuid, boolean b) {

            }

            @Override
            public void onUploadFail(String uuid, boolean b) {
                // Upload failures use code 2 and failed upload-URL requests use code 4, placed in
                // the send result's file-upload fields.
                reportFailure(uuid, 2, "upload fail");
            }

            @Override
            public void onGetUrlSuccess(String uuid, boolean b) {

            }

            @Override
            public void onGetUrlFail(String uuid, boolean b) {
                reportFailure(uuid, 4, "get upload url fail");
            }


            // Builds a send result holding only the upload error fields and the message id. In
            // async mode it also resolves the callback with that id, since no send id may be
            // returned otherwise.
            private void reportFailure(String uuid, int code, String message) {
                if (isAsync) {
                    resolveWithValue(callback, "messageId", uuid);
                }
                HashMap map = new HashMap<>();
                map.put("messageId", uuid);

                GMIMSendMessageRet opRet = new GMIMSendMessageRet();
                opRet.fileUploadErrorCode = code;
                opRet.fileUploadErrorMessage = message;
                opRet.messageIdentifier = uuid;
                map.put("ret", ParamUtils.toBridgeValue(opRet));
                sendEvent("onSendMessage", map);
            }
        });

        if(!isAsync) {
            // In sync mode the returned id resolves the callback at once, before the listener
            // reports the outcome.
            String uuid = im.sendMessage(conversationId, data, listener);
            if(!TextUtils.isEmpty(uuid)) {
                resolveWithValue(callback, "messageId", uuid);
            }
        } else {
            // The async overload needs inbox and conversationType from the parameters, which the
            // sync overload does not take.
            im.sendMessage(ParamUtils.getInt(params, "inbox"),
                    conversationId,
                    ParamUtils.getInt(params, "conversationType"), data, listener);
        }
    }

    /**
     * One exit point for all events, so every event this module produces goes through
     * BaseBridgeModule.emitEvent.
     */
    private void sendEvent(String event, HashMap data) {
        emitEvent(event, data);
    }

    /**
     * Both ids are required. The outcome comes from the operation's resultCode rather than a
     * status field.
     */
    public void resendMessage(String conversationId, String messageId,
                             IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        if (TextUtils.isEmpty(messageId)) {
            rejectWithMessage(callback, "empty messageId " + messageId);
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.resendMessage(conversationId, messageId, new MsgOpListener() {
            @Override
            public void onResult(MsgOpResult opResult, IMMessage message) {
                // The map keeps the result code at top level and the converted send result under
                // "ret". A resultCode of 0 means success.
                HashMap map = buildResultMap(opResult.resultCode, opResult.extraInfo);
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toSendMessageRet(opResult)));
                if (opResult.resultCode == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });

    }

    /**
     * Looks in the loaded messages first. If the message is missing there, it checks whether the
     * conversation's last message has the requested uuid. If neither matches, null goes to the
     * converter.
     */
    public GMIMMessage getMessage(String conversationId, String messageId) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        IMMessage msg = imService.getLoadMessage(conversationId, messageId);
        if(null == msg) {
            IMConversation conv = imService.getConversation(conversationId);
            if(null != conv) {
                // Only the last message is checked. Any other message that is not loaded is not
                // found this way.
                if(null != conv.lastMessage
                        && conv.lastMessage.uuid.equals(messageId)) {
                    msg = conv.lastMessage;
                }
            }
        }
        return IMModelConverter.toMessage(msg);
    }

    /**
     * Deletion reports through buildResultMapWithLogId, so both outcomes carry the log id even
     * when it is null.
     */
    public void deleteMessage(String conversationId, String messageId,
                             IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        if (TextUtils.isEmpty(messageId)) {
            rejectWithMessage(callback, "empty messageId " + messageId);
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.deleteMessage(conversationId, messageId, new MsgOpListener() {
            @Override
            public void onResult(MsgOpResult opResult, IMMessage message) {
                // The result code alone decides success or failure. No message content is
                // returned.
                HashMap map = buildResultMapWithLogId(opResult.resultCode, opResult.extraInfo, opResult.logId);
                if (opResult.resultCode == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * Returns the service's count for the conversation's message list; reversal is handled by the
     * index lookup, not here.
     */
    public int getMessageCount(String conversationId) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        return imService.getMessageCount(conversationId);
    }

    /**
     * When reversed order is on, the bridge index is mirrored so that index 0 means the last
     * position in the service's list.
     */
    public GMIMMessage getMessageAtIndex(String conversationId, int index) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        // 非常规反转
        if (!IMSettings.keepMessageOrder) {
            int count = imService.getMessageCount(conversationId);
            // For example, with 10 messages, index 0 becomes 9 and index 9 becomes 0. An index
            // outside 0 to count-1 stays out of range after mirroring.
            index = count - 1 - index;
        }
        IMMessage message = imService.getMessageByPosition(conversationId, index);
        return IMModelConverter.toMessage(message);
    }

    /**
     * A conversation the service does not hold is rejected with -1001 before paging. Loaded
     * messages themselves arrive later through the chat-room observer.
     */
    public void loadOlderMessages(String conversationId, IResultCallback callback) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        if (null == imService.getConversation(conversationId)) {
            callback.onFailed(buildResultMap(-1001, ""));
            return;
        }
        imService.loadOldMessages(conversationId, new IMRequestListener<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                callback.onSuccess(buildResultMap(0, ""));
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(buildErrorMap(errorInfo));
            }
        });
    }

    /**
     * Same guard and code as loadOlderMessages, but pages toward newer messages.
     */
    public void loadNewerMessages(String conversationId, IResultCallback callback) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        if (null == imService.getConversation(conversationId)) {
            callback.onFailed(buildResultMap(-1001, ""));
            return;
        }
        imService.loadNewMessages(conversationId, new IMRequestListener<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                callback.onSuccess(buildResultMap(0, ""));
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(buildErrorMap(errorInfo));
            }
        });
    }

    /**
     * Delegates to GMIMSendMessage; no service call is made.
     */
    public GMIMSendMessage constructTextMessage(String text) {
        return GMIMSendMessage.constructTextMessage(text);
    }

    /**
     * Path resolution is wrapped in a BackgroundTask, and the message is built in the TaskCallback
     * from the path it returns. The callback is answered from that TaskCallback, not from this
     * method.
     */
    public void constructImageMessage(final String imagePath,
                                    final int imageWidth,
                                    final int imageHeight,
                                    final String mime,
                                    final String format,
                                    final int thumbWidth,
                                    final int thumbHeight,
                                    final int previewWidth,
                                    final int previewHeight,
                                    IResultCallback callback) {
        TaskRunner.run(new BackgroundTask() {
            // Copies a content URI into the cache dir when the path is not a local file
            public String resolveLocalPath() {
                // A path naming an existing file is used as it is. Anything else is treated as a
                // URI to copy into the cache.
                String path = imagePath;
                File f = new File(path);
                if(!f.exists()) {
                    Context context = SdkCoreData.getInstance().getAppContext().getApplicationContext();
                    Uri uri = Uri.parse(imagePath);
                    String fileName = getDisplayName(context, uri);
                    // The descriptor and both streams are closed when the copy ends or fails.
                    try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
                        if(null != parcelFileDescriptor) {
                            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                            File dir = context.getCacheDir();
                            // new File(fileName).getName() keeps only the last part of the display
                            // name. For example, "a/b/photo.jpg" becomes "photo.jpg" in the cache
                            // directory.
                            File file = new File(dir, new File(fileName).getName());
                            // The separator is added to the directory before the prefix test, so a
                            // sibling such as "<cache>x/photo.jpg" does not count as inside
                            // "<cache>". The file must lie directly inside the cache directory.
                            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                                throw new IOException("invalid file name: " + fileName);
                            }
                            try (FileInputStream is = new FileInputStream(fileDescriptor);
                                 FileOutputStream fos = new FileOutputStream(file)) {
                                copyStream(is, fos);
                            }
                            // The path is switched to the copy only after the copy has finished.
                            path = file.getPath();
                        }
                    } catch (Exception e) {
                        // Any failure is logged and the original string is returned unchanged, so
                        // the message is still built from the unresolved path.
                        IMLog.logException(logTag, e);
                    }
                }
                return path;
            }

            // The task's result is the resolved path, which the TaskCallback receives as its
            // string argument.
            @Override
            public Object doInBackground() {
                return resolveLocalPath();
            }
        }, new TaskCallback<String>() {
            @Override
            public void onResult(String path) {
                // The message is built from whatever path came back, with the sizes and formats
                // captured from the outer parameters.
                GMIMSendMessage message = GMIMSendMessage.constructImageMessage(
                        path, imageWidth, imageHeight, mime, format, thumbWidth, thumbHeight, previewWidth, previewHeight
                );
                // A null message from the builder is reported as code -9999 with "message not
                // found" and the success flag set to false.
                if (message != null) {
                    HashMap map = buildResultMap(0, "");
                    map.put("sendMessage", ParamUtils.toBridgeValue(message));
                    map.put("success", true);
                    callback.onSuccess(map);
                } else {
                    HashMap map = buildResultMap(-9999, "message not found");
                    map.put("success", false);
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * Asks the content resolver for the URI's display name. The name is used only to choose the
     * cache file name.
     */
    private String getDisplayName(Context context, Uri uri){
        // Fallback name used when the content resolver returns no cursor, no row or no display-name
        // column.
        String fileName = "tmp_" + System.currentTimeMillis();
        Cursor cursor = context.getContentResolver().query(uri, null, null,null,null);
        if(cursor!=null){
            int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);//获取列名在哪列
            // getColumnIndex gives -1 when the column is missing, and moveToFirst is false for an
            // empty cursor; either way the fallback name stays.
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                fileName = cursor.getString(columnIndex);
            }
            // The cursor is closed here when it exists. A null cursor needs no close.
            cursor.close();
        }
        return fileName;
    }

    /**
     * Uses the class buffer length for the copy.
     */
    public static long copyStream(InputStream is, OutputStream os) throws IOException {
        return copyStream(is, os, bufferSize);
    }

    /**
     * Copies until the input stream reports end of stream and returns the total number of bytes
     * written. Neither stream is closed here; the caller owns both.
     */
    public static long copyStream(InputStream is, OutputStream os, int bufferLength) throws IOException
    {
        byte[] bytes = new byte[bufferLength];
        int count = -1;
        long size = 0;
        // Each read can fill less than the buffer, so only count bytes are written. For example,
        // 20000 bytes with an 8024-byte buffer might arrive as 8024, 8024 and 3952, giving a total
        // of 20000.
        while ((count = is.read(bytes)) != -1) {
            os.write(bytes, 0, count);
            size += count;
        }
        return size;
    }

    /**
     * Like constructTextMessage, this only delegates to GMIMSendMessage.
     */
    public GMIMSendMessage constructVoiceMessage(String voiceId) {
        return GMIMSendMessage.constructVoiceMessage(voiceId);
    }

    /**
     * Recall reports only a code and message. The recalled message the listener gives back is not
     * passed on.
     */
    public void recallMessage(String conversationId, String messageId,
                             IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        if (TextUtils.isEmpty(messageId)) {
            rejectWithMessage(callback, "empty messageId " + messageId);
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.recallMessage(conversationId, messageId, new IMRequestListener<IMMessage>() {
            @Override
            public void onSuccess(IMMessage message) {
                callback.onSuccess(buildResultMap(0, ""));
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(buildErrorMap(errorInfo));
            }
        });
    }

    /**
     * Checks the message, the conversation id and the service, in that order, rejecting with
     * -9999. Unlike sendMessage, the final result is delivered through the callback, not an event.
     * The value returned by the service is passed back, but the dispatcher does not use it.
     */
    public String broadcastSendMessage(GMIMSendMessage message,
                                     int inbox,
                                     String conversationId,
                                     IResultCallback callback) {
        if(message == null) {
            rejectWithMessage(callback, "message == null");
            return null;
        }
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return null;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        if (imService == null) {
            rejectServiceUnavailable(callback);
            return null;
        }
        // The upload listener's failure path calls the same callback that the send listener later
        // uses.
        MsgSendData data = IMModelConverter.toSendData(message, new MediaMsgUploadListener() {
            @Override
            public void onUploadProgress(String uuid) {

            }

            @Override
            public void onUploadSuccess(String uuid, boolean b) {

            }

            @Override
            public void onUploadFail(String uuid, boolean b) {
                reportFailure(uuid, 2, "upload fail");
            }

            @Override
            public void onGetUrlSuccess(String uuid, boolean b) {

            }

            @Override
            public void onGetUrlFail(String uuid, boolean b) {
                reportFailure(uuid, 4, "get upload url fail");
            }


            // Failure reports carry the upload error code, the message and the uuid in "ret", and
            // go straight to the callback's failure path.
            private void reportFailure(String uuid, int code, String message) {
                HashMap map = new HashMap<>();
                map.put("messageId", uuid);

                GMIMSendMessageRet opRet = new GMIMSendMessageRet();
                opRet.fileUploadErrorCode = code;
                opRet.fileUploadErrorMessage = message;
                opRet.messageIdentifier = uuid;
                map.put("ret", ParamUtils.toBridgeValue(opRet));
                callback.onFailed(map);
            }
        });
        // The string id is converted by ConvertUtils.parseConversationId before it reaches the
        // service.
        return imService.broadcastSendMessage(inbox, ConvertUtils.parseConversationId(conversationId), data, new MsgOpListener() {
            @Override
            public void onResult(MsgOpResult opResult, IMMessage iMMessage) {
                // The result code and extra info sit at top level and the converted send result
                // sits in "ret". A non-zero resultCode gives failure.
                HashMap map = buildResultMap(opResult.resultCode, opResult.extraInfo);
                if(null != iMMessage) {
                    map.put("messageId", iMMessage.uuid);
                }
                map.put("ret", ParamUtils.toBridgeValue(IMModelConverter.toSendMessageRet(opResult)));
                if (opResult.resultCode == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * Fetches one page of broadcast messages starting at cursor, up to limit. The answer holds
     * "nextCursor" and, when the page has a message list, "messagesArray".
     */
    public void broadcastRecvNewMessage(String conversationId, int inbox, long cursor, long limit, IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            rejectWithMessage(callback, "empty conversationId " + conversationId);
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        // Long.parseLong throws NumberFormatException on a non-numeric id, and it is not caught
        // here.
        imService.broadcastRecvNewMessage(inbox, Long.parseLong(conversationId), cursor, limit, new IMRequestListener<IMMsgPageData>() {
            @Override
            public void onSuccess(IMMsgPageData msgPageData) {
                HashMap data = buildResultMap(0, "");
                data.put("nextCursor", msgPageData.nextCursor);
                if(null != msgPageData.messageList) {
                    List list = new ArrayList<>();
                    for(IMMessage msg : msgPageData.messageList) {
                        // Every message with image data has its converted image stored in
                        // IMImageCache under its uuid. getImage reads that cache when the service
                        // has not loaded the message.
                        MsgImgData imgData = msg.getImgDataFromContent();
                        if(null != imgData) {
                            GMIMImage img = IMModelConverter.toImage(imgData);
                            IMImageCache.put(msg.uuid, img);
                        }
                        list.add(IMModelConverter.toMessage(msg));
                    }
                    data.put("messagesArray", ParamUtils.toBridgeList(list));
                }
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(buildErrorMap(errorInfo));
            }
        });
    }

    /**
     * The list comes from JSON in the dispatcher. A missing or null JSON value becomes a null
     * list, which is rejected here with -9999.
     */
    public void getUserCount(List<GMIMBroadCastRet> conversationsArray, int inbox, IResultCallback callback) {
        if(null == conversationsArray) {
            rejectWithMessage(callback, "conversationsArray == null");
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        // The bridge's broadcast entries are converted into the service's conversation form, and
        // the returned counts are converted back into bridge values under "infosArray".
        imService.getUserCount(inbox, IMModelConverter.toBroadcastConversations(conversationsArray), new IMRequestListener<List<IMConversationUserCount>>() {
            @Override
            public void onSuccess(List<IMConversationUserCount> conversationUserCounts) {
                HashMap map = buildResultMap(0, "");
                List list  = new ArrayList<>();
                for(IMConversationUserCount count : conversationUserCounts) {
                    list.add(IMModelConverter.toUserCount(count));
                }
                map.put("infosArray", ParamUtils.toBridgeList(list));
                callback.onSuccess(map);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(buildErrorMap(errorInfo));
            }
        });
    }

    /**
     * No checks are made on the inbox or user id; failures come from the service listener.
     */
    public void fetchUserInfoInInbox(int inbox, long userId, IResultCallback callback) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.fetchUserInfoInInbox(inbox, userId, new IMRequestListener<IMDetailUserInfo>() {
            @Override
            public void onSuccess(IMDetailUserInfo info) {
                HashMap data = buildResultMap(0, "");
                GMIMUserProfile profile = new GMIMUserProfile();
                // The service's snake_case getters are copied into GMIMUserProfile fields, so only
                // these four values reach the bridge.
                profile.basicExtInfo = info.getBasic_ext_info();
                profile.detailExtInfo = info.getDetail_ext_info();
                profile.userNickName = info.getNick_name();
                profile.userPortrait = info.getPortrait();
                data.put("profile", ParamUtils.toBridgeValue(profile));
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(buildErrorMap(errorInfo));
            }
        });
    }

    /**
     * Only a null user list is rejected. An empty list is passed to the service.
     */
    public void modifyUsersBlockList(int inbox, List<Long> arrUserID,
                                    boolean toBlockList,
                                    boolean blockType,
                                    String conversationId,
                                    long shortId,
                                    int conversationType,
                                    IResultCallback callback) {
        if(arrUserID == null) {
            rejectWithMessage(callback, "arrUserID == null");
            return;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        // The service receives the negation of toBlockList, so toBlockList=true is passed as false
        // and false as true. The answer lists the users the service reports as changed.
        imService.modifyUsersBlockList(inbox, arrUserID, !toBlockList, blockType, conversationId, shortId,
                conversationType, new IMRequestListener<List<Long>>() {
                    @Override
                    public void onSuccess(List<Long> list) {
                        HashMap data = buildResultMap(0, "");
                        data.put("modifiedUsers", list);
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onFailure(IMErrorInfo errorInfo) {
                        callback.onFailed(buildErrorMap(errorInfo));
                    }
                });
    }

    /**
     * Answers with "isInBlackList" taken straight from the service's boolean, which may be null if
     * the service passes null.
     */
    public void fetchUserBlockStatusInInbox(int inbox, long userId,
                                           boolean blockType,
                                           String conversationId,
                                           long shortId,
                                           int conversationType,
                                           IResultCallback callback) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.fetchUserBlockStatusInInbox(inbox, userId, blockType, conversationId, shortId,
                conversationType, new IMRequestListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        HashMap data = buildResultMap(0, "");
                        data.put("isInBlackList", aBoolean);
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onFailure(IMErrorInfo errorInfo) {
                        callback.onFailed(buildErrorMap(errorInfo));
                    }
                });
    }

    /**
     * The cursor and limit page through the block list. "nextCursor" and "hasMore" are returned
     * for the next request.
     */
    public void fetchBlockListUsersInInbox(int inbox, long cursor, int limit,
                                          boolean blockType,
                                          String conversationId,
                                          long shortId,
                                          int conversationType,
                                          IResultCallback callback) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        imService.fetchBlockListUsersInInbox(inbox, cursor, limit, blockType, conversationId, shortId,
                conversationType, new IMRequestListener<IMBlockListInfo>() {
                    @Override
                    public void onSuccess(IMBlockListInfo info) {
                        HashMap data = buildResultMap(0, "");
                        data.put("nextCursor", info.nextCursor);
                        data.put("hasMore", info.hasMore);
                        // "blackListUsers" is left out when the service gives no user list. Each
                        // entry keeps only the user id and creation time.
                        if(null != info.userList) {
                            List<GMIMBlockListUser> list = new ArrayList<>();
                            for(IMBlockUserInfo block : info.userList) {
                                GMIMBlockListUser user = new GMIMBlockListUser();
                                user.createAt = block.createTime;
                                user.userID = block.userId;
                                list.add(user);
                            }
                            data.put("blackListUsers", ParamUtils.toBridgeList(list));
                        }
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onFailure(IMErrorInfo errorInfo) {
                        callback.onFailed(buildErrorMap(errorInfo));
                    }
                });
    }

    /**
     * Shared builder for code and message maps. Every result in this module starts from
     * ParamUtils.resultMap.
     */
    @NotNull
    private HashMap buildResultMap(int code, String msg) {
        return ParamUtils.resultMap(code, msg);
    }

    /**
     * Adds "logId" even when it is null, so the key is present on every map built this way.
     */
    private HashMap buildResultMapWithLogId(int code, String msg, String logId) {
        HashMap data = ParamUtils.resultMap(code, msg);
        data.put("logId", logId);
        return data;
    }

    /**
     * A null error becomes an empty map with no code, so the bridge receives a failure without a
     * code.
     */
    private HashMap buildErrorMap(IMErrorInfo info) {
        if (info == null) {
            return new HashMap();
        }
        return buildResultMapWithLogId(info.code, info.extraInfo, info.logId);
    }

    /**
     * Does nothing when there is no callback. Otherwise it resolves with code 0 plus the single
     * named field, which may hold null.
     */
    private void resolveWithValue(
            IResultCallback callback,
            String fieldName,
            Object value) {
        if (callback == null) {
            return;
        }
        HashMap data = ParamUtils.resultMap(0, "");
        data.put(fieldName, value);
        callback.onSuccess(data);
    }

    /**
     * Every rejection by message uses code -9999.
     */
    private void rejectWithMessage(IResultCallback callback, String message) {
        rejectWithCode(callback, -9999, message);
    }

    private void rejectWithCode(IResultCallback callback, int code, String message) {
        // The message is logged before the null-callback check, so rejections are recorded even
        // when nobody receives them.
        IMLog.logError(message);
        if (callback == null) {
            return;
        }
        callback.onFailed(buildResultMap(
                code,
                message
        ));
    }

    /**
     * Skips both the log and the rejection when the callback is null, unlike rejectWithMessage,
     * which always logs.
     */
    private void rejectServiceUnavailable(IResultCallback callback) {
        if (callback != null) {
            rejectWithMessage(callback, "cannot find IIMService");
        }
    }
    /**
     * Prefix for this module's log lines, including the dispatch log and the exception log from
     * image path resolution.
     */
    public final static String logTag = "RNIMBridge";
    /**
     * Length in bytes of the buffer that copyStream uses when copying content URIs into the cache.
     */
    private final static int bufferSize = 8024;
}
