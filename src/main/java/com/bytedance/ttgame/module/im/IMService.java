/*
 * Implements the IM service API on in-memory maps, using the IMServer only for token checks,
 * uploads and profiles. Nearly every call follows the same steps: find the conversation the
 * current user holds an entry for, check login, connection, membership or role, change the store,
 * answer the listener, then call changed so that observers and the list snapshots catch up. Conv
 * holds what every user shares, while Own is keyed by uid and conversation id. Rooms hold the
 * messages loaded for each entered conversation and the uuid list last reported to its observer. A
 * user's view of a conversation is rebuilt from these maps each time it is asked for.
 */
package com.bytedance.ttgame.module.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.listener.SdkListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMAttachment;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMBlockUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationCoreInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversationSettingInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import imserver.IMServer;
import timber.log.Timber;

/**
 * The IM service. It keeps every conversation, its members and its messages in memory for the
 * process; what is one user's own (read point, draft, local and setting ext, mute, deleted or
 * cleared messages, block lists) is kept per uid. Each call does its work at once and hands its
 * results to listeners and observers on the main thread, posted after the call has returned.
 */
public class IMService implements IIMService {

    /**
     * Result codes handed to listeners. describe turns each one into the failure text, and any
     * other value reads as bad argument.
     */
    public static final int CODE_OK = 0;
    public static final int CODE_NOT_LOGGED_IN = 1;
    public static final int CODE_NOT_FOUND = 2;
    public static final int CODE_NOT_MEMBER = 3;
    public static final int CODE_NO_PERMISSION = 4;
    public static final int CODE_NOT_CONNECTED = 5;
    public static final int CODE_BAD_ARGUMENT = 6;

    private static final String TAG = "IMService";
    /**
     * Used as the page size when the config's messageCountPerPage is not positive.
     */
    private static final int DEFAULT_PAGE_SIZE = 20;
    /** The send check code that the server answers when one side of a one-to-one has blocked the other. */
    private static final long CHECK_CODE_BLOCKED = -1;
    /**
     * On a blocked send the check code is also written into the message's localExt under this key;
     * resendMessage removes it before the checks run again.
     */
    private static final String EXT_KEY_SEND_CHECK_CODE = "s:send_response_check_code";

    /** A conversation as the server side holds it, the same for every user. */
    private static class Conv {
        /**
         * createConversation builds the id as inbox:type:shortId. shortId rises by one for each
         * conversation across the process.
         */
        String id;
        long shortId;
        int inbox;
        int type;
        final IMConversationCoreInfo core = new IMConversationCoreInfo();
        /**
         * Members by uid, in the order they joined; each member's sortOrder is taken from
         * lastSortOrder at the moment of joining.
         */
        final Map<Long, IMMember> members = new LinkedHashMap<>();
        /**
         * Every message ever added, in the order added; visible filters what a given user sees.
         */
        final List<IMMessage> messages = new ArrayList<>();
        /** Uuids of messages sent with skipRealSend: only their sender sees them. */
        final Set<String> unsent = new HashSet<>();
        boolean dissolved;
        long updatedTime;
        /**
         * The last server index given out in this conversation; stamp raises it by one for each
         * accepted message.
         */
        long lastIndex;
        long lastSortOrder;
    }

    /** What of a conversation is one user's own. */
    private static class Own {
        /**
         * In view, messages sent by others with an index above this count as unread.
         */
        long readIndex;
        String draft;
        long draftTime;
        Map<String, String> localExt;
        Map<String, String> settingExt;
        boolean mute;
        /**
         * Keeps the conversation out of this user's lists. stamp and addMember clear it, so a new
         * message or rejoining brings the conversation back.
         */
        boolean deleted;
        /**
         * Uuids this user deleted or cleared. visible skips them, but the messages stay in Conv
         * for other members.
         */
        final Set<String> hidden = new HashSet<>();
    }

    /**
     * A data source made by initWithInboxes: the inboxes it covers and the ordered conversation
     * ids last reported for them.
     */
    private static class DataSource {
        final Set<Integer> inboxes = new HashSet<>();
        List<String> ids = new ArrayList<>();
    }

    /** An entered conversation: its one observer and its loaded messages, oldest first. */
    private static class Room {
        IIMSimpleMessageObserver observer;
        final List<IMMessage> loaded = new ArrayList<>();
        boolean stopped;
        /**
         * The uuids last sent to the observer, in the order reported; they become the before list
         * of the next report.
         */
        List<String> reported = new ArrayList<>();
    }

    private final IMServer server = new IMServer();
    private Context context;
    private GMIMConfig config = new GMIMConfig();
    private IMBehavior behavior;
    private final Set<TokenListener> tokenListeners = new LinkedHashSet<>();
    private final Set<SdkListener> sdkListeners = new LinkedHashSet<>();
    private Timber.Tree logTree;
    /**
     * When true, the lists handed out and reported to room observers run newest first; the stored
     * lists stay oldest first.
     */
    private boolean reverseMessageOrder;

    /**
     * 0 means no session; find, check and userList all treat 0 as logged out.
     */
    private long uid;
    private int appId;
    /**
     * Set by login and connectWebSocket. While it is false, calls checked with server=true fail
     * with CODE_NOT_CONNECTED.
     */
    private boolean connected;

    /**
     * All conversations by id, in creation order; userList sorts them again for every list.
     */
    private final Map<String, Conv> convs = new LinkedHashMap<>();
    /**
     * Per-user state keyed by key(uid, id). Having an entry here is what lets find return a
     * conversation to that user.
     */
    private final Map<String, Own> owns = new HashMap<>();
    /**
     * Block lists keyed "owner/inbox". Each maps a blocked uid to the time it was first blocked,
     * in the order blocked.
     */
    private final Map<String, Map<Long, Long>> blockLists = new HashMap<>();
    private final Map<String, DataSource> sources = new LinkedHashMap<>();
    /**
     * The ordered ids of the current user's filtered list, as last reported to the global
     * observers.
     */
    private List<String> globalIds = new ArrayList<>();
    private final Set<IIMSimpleConversationObserver> globalObservers = new LinkedHashSet<>();
    /**
     * Observers registered under a conversation id and those registered under a data source id
     * share this one map; keyed looks up both kinds.
     */
    private final Map<String, Set<IIMSimpleConversationObserver>> keyedObservers = new HashMap<>();
    /**
     * Rooms by conversation id; a room is dropped on exit and all rooms are dropped whenever a
     * session ends.
     */
    private final Map<String, Room> rooms = new HashMap<>();
    /**
     * Process-wide counters, each increased before use, so the first short id, message id and
     * source number are all 1.
     */
    private long lastShortId;
    private long lastMsgId;
    private long lastSourceId;
    private long lastTime;

    public void onInit(Context context, Map<String, Object> moduleConfig) {
        // Only the application context is kept; moduleConfig is not read.
        this.context = context.getApplicationContext();
    }

    // ---- session ----

    @Override
    public void setConfig(String key, String value, boolean isGlobal) {
        // Looks up a public GMIMConfig field with exactly the name key. Int and boolean fields get
        // the parsed value, and any other field gets the string itself. A missing field, a bad
        // number or a field that cannot hold a String is logged and leaves the config unchanged.
        // isGlobal plays no part, and no list refresh follows, so a changed filter shows on the
        // next list read without notifying observers.
        try {
            Field field = GMIMConfig.class.getField(key);
            if (field.getType() == int.class) {
                field.setInt(config, Integer.parseInt(value));
            } else if (field.getType() == boolean.class) {
                field.setBoolean(config, Boolean.parseBoolean(value));
            } else {
                field.set(config, value);
            }
        } catch (Exception e) {
            Timber.tag(TAG).w("config %s not set: %s", key, e);
        }
    }

    @Override
    public void setConfig(String key, String value, boolean isGlobal, int roleId, int serverId) {
        // roleID and serverID are set after the keyed field, so they win even when key names one
        // of them.
        setConfig(key, value, isGlobal);
        config.roleID = String.valueOf(roleId);
        config.serverID = serverId;
    }

    @Override
    public void setConfig(GMIMConfig config) {
        if (config != null) {
            // The given object is kept, not copied, so later changes by the caller are seen here.
            // The lists are refreshed at once so that changed filters reach observers.
            this.config = config;
            refreshLists();
        }
    }

    @Override
    public void login(Context context, long appId, String sdkOpenId) {
        login(context, appId, sdkOpenId, null);
    }

    @Override
    public void login(Context context, long appId, String sdkOpenId, IMRequestListener<Long> listener) {
        // A null context keeps the one from onInit.
        if (context != null) {
            this.context = context.getApplicationContext();
        }
        long found = 0;
        try {
            // The token is resolved before the old session ends. An IOException is logged and
            // leaves found at 0, the same as an unknown token.
            found = server.uidOfToken(sdkOpenId, headers());
        } catch (IOException e) {
            Timber.tag(TAG).e(e);
        }
        // The old session ends even when the new login fails, so a failed login also logs the
        // previous user out and drops every room.
        endSession();
        if (found == 0) {
            // answer and behave only post, so the listener and the behavior hear the result after
            // login has returned.
            answer(listener, CODE_BAD_ARGUMENT, null);
            behave(b -> b.onLogin(false, CODE_BAD_ARGUMENT));
            refreshLists();
            return;
        }
        uid = found;
        // The long appId is narrowed to an int.
        this.appId = (int) appId;
        connected = true;
        answer(listener, CODE_OK, found);
        behave(b -> b.onLogin(true, CODE_OK));
        // Each inbox's unfiltered list size is counted now, under the new uid. The posted
        // callbacks report these counts even if the lists change before the callbacks run.
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        // inboxesInUse is sorted, so the per-inbox callbacks run in rising inbox order; with no
        // data source only inbox 0 is reported.
        for (int inbox : inboxesInUse()) {
            counts.put(inbox, userList(false, Collections.singleton(inbox)).size());
        }
        post(() -> {
            for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
                int inbox = e.getKey();
                // The listener set is copied before the loop, so a listener that removes itself
                // does not break the iteration.
                for (SdkListener l : new ArrayList<>(sdkListeners)) {
                    l.onInboxInitMessageEnd(inbox);
                }
                if (behavior != null) {
                    behavior.onPullMsg(CODE_OK, inbox);
                    behavior.onInboxInitMessageEnd(1);
                    behavior.onInboxInitEnd(1);
                    behavior.onIMInitResult(1, inbox);
                    behavior.onIMInitPageResult(1, e.getValue(), e.getValue());
                }
            }
            for (SdkListener l : new ArrayList<>(sdkListeners)) {
                l.onInitMessageEnd();
            }
            if (behavior != null) {
                behavior.onInitMessageEnd();
                behavior.onInitEnd();
            }
        });
        // Refreshing after the post queues the list-change notices behind the init callbacks on
        // the main looper.
        refreshLists();
    }

    @Override
    public void addTokenListener(TokenListener listener) {
        tokenListeners.add(listener);
    }

    @Override
    public void removeTokenListener(TokenListener listener) {
        tokenListeners.remove(listener);
    }

    @Override
    public void addSdkListener(SdkListener listener) {
        sdkListeners.add(listener);
    }

    @Override
    public void removeSdkListener(SdkListener listener) {
        sdkListeners.remove(listener);
    }

    @Override
    public void logout() {
        // Clears the session and reports the emptied lists. The store keeps every conversation, so
        // logging in again as the same user restores them.
        endSession();
        refreshLists();
    }

    private void endSession() {
        uid = 0;
        appId = 0;
        connected = false;
        // Rooms belong to a session, so after logout or a new login each conversation must be
        // entered again to get message notices.
        rooms.clear();
    }

    @Override
    public void setLogOpen(boolean isOpen) {
        // Only one debug tree is planted however often logging is switched on, and only that tree
        // is uprooted.
        if (isOpen && logTree == null) {
            logTree = new Timber.DebugTree();
            Timber.plant(logTree);
        } else if (!isOpen && logTree != null) {
            Timber.uproot(logTree);
            logTree = null;
        }
    }

    @Override
    public void setIMBehavior(IMBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public long getCurrentUid() {
        return uid;
    }

    @Override
    public int getAppId() {
        return appId;
    }

    @Override
    public void refreshToken(Context context, String token) {
        // An IOException counts as an invalid token. On an invalid token the token listeners and
        // the behavior are each told on a later main-looper turn; a valid token changes nothing.
        boolean valid = false;
        try {
            valid = server.isTokenOf(uid, token, headers());
        } catch (IOException e) {
            Timber.tag(TAG).e(e);
        }
        if (!valid) {
            post(() -> {
                for (TokenListener l : new ArrayList<>(tokenListeners)) {
                    l.onTokenInvalid();
                }
            });
            behave(IMBehavior::onTokenInvalid);
        }
    }

    @Override
    public void connectWebSocket(Context context) {
        // Connecting succeeds only with a session; context is not read.
        connected = uid != 0;
    }

    @Override
    public void disconnectWebSocket() {
        connected = false;
    }

    @Override
    public void setReverseMessageOrder(boolean value) {
        // Affects only lists and reports produced after this call; the rooms' earlier reports are
        // not sent again.
        reverseMessageOrder = value;
    }

    @Override
    public boolean isReverseMessageOrder() {
        return reverseMessageOrder;
    }

    // ---- conversations ----

    @Override
    public void registerConversationObserver(IIMConversationObserver observer) {
        // Both observer kinds share one set, so an object registered through either method is held
        // once.
        globalObservers.add(observer);
    }

    @Override
    public void unregisterConversationObserver(IIMConversationObserver observer) {
        globalObservers.remove(observer);
    }

    @Override
    public void registerConversationObserver(IIMSimpleConversationObserver observer) {
        globalObservers.add(observer);
    }

    @Override
    public void unregisterConversationObserver(IIMSimpleConversationObserver observer) {
        globalObservers.remove(observer);
    }

    @Override
    public void registerConversationObserver(String conversationId, IIMSimpleConversationObserver observer) {
        // The key may be a conversation id or a data source id from initWithInboxes. Each set
        // keeps registration order and ignores duplicates.
        keyedObservers.computeIfAbsent(conversationId, k -> new LinkedHashSet<>()).add(observer);
    }

    @Override
    public void unregisterConversationObserver(String conversationId, IIMSimpleConversationObserver observer) {
        Set<IIMSimpleConversationObserver> set = keyedObservers.get(conversationId);
        if (set != null) {
            set.remove(observer);
        }
    }

    @Override
    public void syncConversationList() {
        // Each global observer gets its own posted callback. Data source observers get the stored
        // ids as both before and after, since nothing is recomputed here.
        for (IIMSimpleConversationObserver o : new ArrayList<>(globalObservers)) {
            post(o::onConversationListChange);
        }
        for (Map.Entry<String, DataSource> e : sources.entrySet()) {
            List<String> ids = e.getValue().ids;
            for (IIMSimpleConversationObserver o : keyed(e.getKey())) {
                post(() -> o.onConversationListChange(new ArrayList<>(ids), new ArrayList<>(ids)));
            }
        }
        // The behavior hears one onGlobalPulling for each inbox in use, in rising order.
        for (int inbox : inboxesInUse()) {
            behave(b -> b.onGlobalPulling(CODE_OK, inbox));
        }
    }

    @Override
    public String initWithInboxes(List<Long> inboxes) {
        // Inbox ids arrive as Long and are narrowed to int; a null or empty list means inbox 0
        // alone.
        DataSource source = new DataSource();
        if (inboxes != null) {
            for (Long inbox : inboxes) {
                source.inboxes.add(inbox.intValue());
            }
        }
        if (source.inboxes.isEmpty()) {
            source.inboxes.add(0);
        }
        // The ids are taken now, so the next refreshLists does not report the existing
        // conversations as a change. The first source is "source-1", the next "source-2".
        source.ids = ids(userList(true, source.inboxes));
        String id = "source-" + (++lastSourceId);
        sources.put(id, source);
        return id;
    }

    @Override
    public List<IMConversation> getConversationList(boolean filter) {
        // Null inboxes means every inbox; filter decides whether the config's filters apply.
        return views(userList(filter, null));
    }

    @Override
    public List<IMConversation> getConversationList(String inboxId) {
        DataSource source = sources.get(inboxId);
        // An unknown source id gives an empty list, not null.
        return source == null ? new ArrayList<>() : views(userList(true, source.inboxes));
    }

    @Override
    public IMConversation getConversation(String conversationId) {
        Conv c = find(conversationId);
        // Builds a new view on each call; gives null without a session or when the user holds no
        // entry for the conversation.
        return c == null ? null : view(c);
    }

    @Override
    public void getConversationAsync(int inboxType, String conversationId, int conversationType,
                                     IMRequestListener<IMConversation> listener) {
        Conv c = find(conversationId);
        // inboxType and conversationType are not used. The listener fails with not logged in or
        // not found, or otherwise gets a new view.
        answer(listener, check(c, false, false), c == null ? null : view(c));
    }

    @Override
    public int getConversationCount() {
        // Counts the filtered list across all inboxes, the same list getConversationList(true)
        // returns.
        return userList(true, null).size();
    }

    @Override
    public int getConversationCount(String inboxId) {
        return getConversationList(inboxId).size();
    }

    @Override
    public IMConversation getConversationByPosition(int index) {
        // An out-of-range position gives null rather than throwing.
        return at(getConversationList(true), index);
    }

    @Override
    public IMConversation getConversationByPosition(String inboxId, int index) {
        return at(getConversationList(inboxId), index);
    }

    @Override
    public void saveDraft(String conversationId, String draft) {
        Conv c = find(conversationId);
        if (c != null) {
            // The draft time is the wall clock, not the rising now() used for updates, so saving a
            // draft does not move the conversation up the list.
            own(uid, c).draft = draft;
            own(uid, c).draftTime = System.currentTimeMillis();
            changed(c, false);
        }
    }

    @Override
    public void markRead(String conversationId) {
        Conv c = find(conversationId);
        if (c != null) {
            // Reading up to lastIndex marks every stamped message as read, which brings the unread
            // count in view to 0.
            own(uid, c).readIndex = c.lastIndex;
            changed(c, false);
        }
    }

    @Override
    public void markRead(String conversationId, String viewedMessageId, IMRequestListener<Boolean> listener) {
        Conv c = find(conversationId);
        int code = check(c, false, false);
        // The viewed message is looked up by uuid among those the user sees. The read position
        // then moves to its index, which may be lower than before.
        IMMessage m = code == CODE_OK ? visibleMessage(c, viewedMessageId) : null;
        if (code == CODE_OK && m == null) {
            code = CODE_NOT_FOUND;
        }
        if (code == CODE_OK) {
            own(uid, c).readIndex = m.index;
        }
        // The true value reaches the listener only on success; a failure carries the code instead.
        answer(listener, code, true);
        if (code == CODE_OK) {
            changed(c, false);
        }
    }

    @Override
    public void setConversationRead(String conversationId) {
        markRead(conversationId);
    }

    @Override
    public void updateConversation(String conversationId, ConversationOpListener listener) {
        Conv c = find(conversationId);
        // Changes nothing; it only answers with a new view or the failure code.
        reply(listener, check(c, false, false), c);
    }

    @Override
    public void setConversationName(String conversationId, String name, ConversationOpListener listener) {
        setCore(conversationId, listener, core -> core.name = name);
    }

    @Override
    public void setConversationDesc(String conversationId, String desc, ConversationOpListener listener) {
        setCore(conversationId, listener, core -> core.desc = desc);
    }

    @Override
    public void setConversationIcon(String conversationId, String iconUrl, ConversationOpListener listener) {
        setCore(conversationId, listener, core -> core.icon = iconUrl);
    }

    @Override
    public void setConversationNotice(String conversationId, String notice, ConversationOpListener listener) {
        setCore(conversationId, listener, core -> core.notice = notice);
    }

    @Override
    public void setConversationCoreExt(String conversationId, Map<String, String> coreExt, ConversationOpListener listener) {
        // The ext map is copied, so later changes to the caller's map do not reach the store.
        setCore(conversationId, listener, core -> core.ext = copy(coreExt));
    }

    /**
     * Core fields are shared by every member, so the user must be a connected member. The change
     * goes into Conv itself and is reported to all of the conversation's observers.
     */
    private void setCore(String conversationId, ConversationOpListener listener, Consumer<IMConversationCoreInfo> change) {
        Conv c = find(conversationId);
        int code = check(c, true, true);
        if (code == CODE_OK) {
            change.accept(c.core);
        }
        reply(listener, code, c);
        if (code == CODE_OK) {
            changed(c, false);
        }
    }

    @Override
    public void setConversationLocalExt(String conversationId, Map<String, String> localExt, ConversationOpListener listener) {
        // Local ext is the user's own and needs no connection. Setting ext and mute go through the
        // server check, so they fail while disconnected. None of the three needs membership.
        setOwn(conversationId, false, listener, own -> own.localExt = copy(localExt));
    }

    @Override
    public void setConversationSettingExt(String conversationId, Map<String, String> settingExt, ConversationOpListener listener) {
        setOwn(conversationId, true, listener, own -> own.settingExt = copy(settingExt));
    }

    @Override
    public void setConversationMute(String conversationId, boolean enable, ConversationOpListener listener) {
        setOwn(conversationId, true, listener, own -> own.mute = enable);
    }

    /**
     * Works like setCore, but the change lands in the user's Own entry, so other members' views
     * are untouched.
     */
    private void setOwn(String conversationId, boolean server, ConversationOpListener listener, Consumer<Own> change) {
        Conv c = find(conversationId);
        int code = check(c, false, server);
        if (code == CODE_OK) {
            change.accept(own(uid, c));
        }
        reply(listener, code, c);
        if (code == CODE_OK) {
            changed(c, false);
        }
    }

    @Override
    public void createConversation(int inboxType, int conversationType, List<Long> participants, String name,
                                   Map<String, String> ext, ConversationOpListener listener) {
        // The set drops repeated participants and keeps their order. The caller is removed because
        // the caller is always added as a member.
        Set<Long> others = new LinkedHashSet<>();
        if (participants != null) {
            others.addAll(participants);
        }
        others.remove(uid);
        // Codes are tested in order: not logged in, not connected, then type. Type 1 needs exactly
        // one other participant and type 2 any number. So [7, 7, self] is a valid type 1 call,
        // while [] or [7, 8] as type 1, or any other type, gives CODE_BAD_ARGUMENT.
        int code = uid == 0 ? CODE_NOT_LOGGED_IN : !connected ? CODE_NOT_CONNECTED
                : (conversationType == 1 && others.size() == 1) || conversationType == 2 ? CODE_OK : CODE_BAD_ARGUMENT;
        if (code != CODE_OK) {
            reply(listener, code, null);
            return;
        }
        Conv c = null;
        // A type 1 conversation in the same inbox that already holds both users is reused instead
        // of making a second one; if several match, the last in creation order wins.
        if (conversationType == 1) {
            for (Conv x : convs.values()) {
                if (x.type == 1 && x.inbox == inboxType && x.members.containsKey(uid)
                        && x.members.keySet().containsAll(others)) {
                    c = x;
                }
            }
        }
        if (c == null) {
            db();
            c = new Conv();
            c.shortId = ++lastShortId;
            c.inbox = inboxType;
            c.type = conversationType;
            // For example, inbox 0, type 1 and short id 3 give "0:1:3".
            c.id = inboxType + ":" + conversationType + ":" + c.shortId;
            c.updatedTime = now();
            c.core.name = name;
            c.core.ext = copy(ext);
            // Only a group gets an owner: the creator, who joins with role 1. In a one-to-one both
            // sides join with role 0.
            c.core.owner = conversationType == 2 ? uid : 0;
            addMember(c, uid, conversationType == 2 ? 1 : 0);
            for (long other : others) {
                addMember(c, other, 0);
            }
            // addMember has already made an Own entry for every member, so find returns the new
            // conversation to each of them.
            convs.put(c.id, c);
        }
        // Reusing a conversation the user had deleted brings it back into that user's list.
        own(uid, c).deleted = false;
        reply(listener, CODE_OK, c);
        changed(c, false);
    }

    @Override
    public void deleteConversation(String conversationId, boolean removeAll, IMRequestListener<Boolean> listener) {
        Conv c = find(conversationId);
        int code = check(c, false, false);
        if (code == CODE_OK) {
            // Deleting hides the conversation only for this user. With removeAll, its messages are
            // also hidden for that user, so a later message brings the conversation back with only
            // the new message showing.
            own(uid, c).deleted = true;
            if (removeAll) {
                hide(c, visible(c));
            }
        }
        answer(listener, code, true);
        if (code == CODE_OK) {
            changed(c, false);
        }
    }

    @Override
    public void clearConversationMsg(String conversationId, IMRequestListener<Boolean> listener) {
        Conv c = find(conversationId);
        int code = check(c, false, false);
        if (code == CODE_OK) {
            // Clears messages only for the current user; other members still see all of them.
            hide(c, visible(c));
        }
        answer(listener, code, true);
        if (code == CODE_OK) {
            changed(c, false);
        }
    }

    @Override
    public void addMembers(String conversationId, List<Long> participants, Map<String, String> ext,
                           IMRequestListener<List<IMMember>> listener) {
        Conv c = find(conversationId);
        int code = group(c);
        List<IMMember> added = new ArrayList<>();
        if (code == CODE_OK) {
            // Participants already in the conversation and null entries are skipped. Each added
            // member is answered as a copy, so the listener cannot change the store.
            for (Long p : participants) {
                if (p != null && !c.members.containsKey(p)) {
                    added.add(copy(addMember(c, p, 0)));
                }
            }
        }
        answer(listener, code, added);
        if (code == CODE_OK) {
            // members=true sends onMemberUpdate instead of onConversationUpdate.
            changed(c, true);
        }
    }

    @Override
    public void removeMembers(String conversationId, List<Long> participants, Map<String, String> ext,
                              IMRequestListener<List<IMMember>> listener) {
        Conv c = find(conversationId);
        int code = group(c);
        List<IMMember> removed = new ArrayList<>();
        if (code == CODE_OK) {
            // group has already checked membership, so the caller's entry exists here.
            int role = c.members.get(uid).role;
            for (Long p : participants) {
                IMMember m = c.members.get(p);
                // The owner removes anyone but itself; an admin removes plain members only.
                if (m != null && (role == 1 ? m.role == 1 : role != 2 || m.role != 0)) {
                    // A caller with role 0 is refused for every participant found, and unknown
                    // uids are skipped. One refusal fails the whole call and nobody is removed,
                    // because removal waits until the loop ends.
                    code = CODE_NO_PERMISSION;
                } else if (m != null) {
                    removed.add(m);
                }
            }
        }
        if (code == CODE_OK) {
            for (IMMember m : removed) {
                c.members.remove(m.uid);
            }
        }
        // The removed members are reported as copies. Their Own entries stay, so find still
        // reaches the conversation for them, now as non-members.
        answer(listener, code, code == CODE_OK ? copies(removed) : null);
        if (code == CODE_OK) {
            changed(c, true);
        }
    }

    @Override
    public void leaveConversation(String conversationId, ConversationOpListener listener) {
        Conv c = find(conversationId);
        // The user must be a connected member. Leaving keeps the user's Own entry, so the
        // conversation stays findable for them as a non-member; it drops out of their lists only
        // when filterSelfRemovedGroup is set.
        int code = check(c, true, true);
        if (code == CODE_OK) {
            c.members.remove(uid);
        }
        reply(listener, code, c);
        if (code == CODE_OK) {
            changed(c, true);
        }
    }

    @Override
    public void dissolveConversation(String conversationId, ConversationOpListener listener) {
        Conv c = find(conversationId);
        // Only the group owner, role 1, may dissolve. Members stay, but every later send fails
        // with CODE_NO_PERMISSION.
        int code = ownerCheck(c);
        if (code == CODE_OK) {
            c.dissolved = true;
        }
        reply(listener, code, c);
        if (code == CODE_OK) {
            changed(c, false);
        }
    }

    @Override
    public void setMemberRole(String conversationId, long participantId, int role, ConversationOpListener listener) {
        Conv c = find(conversationId);
        int code = ownerCheck(c);
        if (code == CODE_OK && !c.members.containsKey(participantId)) {
            code = CODE_NOT_FOUND;
        } else if (code == CODE_OK && role != 0 && role != 2) {
            code = CODE_BAD_ARGUMENT;
        }
        if (code == CODE_OK) {
            c.members.get(participantId).role = role;
        }
        reply(listener, code, c);
        if (code == CODE_OK) {
            changed(c, true);
        }
    }

    @Override
    public void setMemberName(String conversationId, long participantId, String alias, ConversationOpListener listener) {
        Conv c = find(conversationId);
        // Any connected member may set any member's alias, including their own.
        int code = check(c, true, true);
        if (code == CODE_OK && !c.members.containsKey(participantId)) {
            code = CODE_NOT_FOUND;
        }
        if (code == CODE_OK) {
            c.members.get(participantId).alias = alias;
        }
        reply(listener, code, c);
        if (code == CODE_OK) {
            changed(c, true);
        }
    }

    @Override
    public void getConversationMembers(String conversationId, IMRequestListener<List<IMMember>> listener) {
        Conv c = find(conversationId);
        int code = check(c, false, false);
        // Members are returned as copies, in join order.
        answer(listener, code, code == CODE_OK ? copies(c.members.values()) : null);
    }

    // ---- chat rooms and messages ----

    @Override
    public int enterChatRoom(String roomId, IIMMessageObserver messageObserver) {
        // Every overload ends in the two-argument form; the type and inbox arguments are not used.
        return enterChatRoom(roomId, (IIMSimpleMessageObserver) messageObserver);
    }

    @Override
    public int enterChatRoom(String roomId, int conversationType, int inboxType, IIMMessageObserver messageObserver) {
        return enterChatRoom(roomId, (IIMSimpleMessageObserver) messageObserver);
    }

    @Override
    public int enterChatRoom(String roomId, int conversationType, int inboxType, IIMSimpleMessageObserver messageObserver) {
        return enterChatRoom(roomId, messageObserver);
    }

    @Override
    public int enterChatRoom(String roomId, IIMSimpleMessageObserver messageObserver) {
        Conv c = find(roomId);
        int code = check(c, false, false);
        if (code == CODE_OK) {
            // Entering again keeps the same room but sets the new observer, restarts reporting and
            // reloads the newest messages.
            Room room = rooms.computeIfAbsent(roomId, k -> new Room());
            room.observer = messageObserver;
            room.stopped = false;
            loadNewest(c, room);
        }
        return code;
    }

    @Override
    public void exitChatRoom(String roomId) {
        // Dropping the room also drops its observer and loaded messages; later sends into the
        // conversation reach no room.
        rooms.remove(roomId);
    }

    @Override
    public void resumeChatRoom(String roomId) {
        Room room = rooms.get(roomId);
        if (room != null) {
            room.stopped = false;
            // Reports the whole loaded list with reason 0. The before list is the one reported
            // before the stop, so everything that changed while stopped arrives in this one
            // report.
            listChanged(roomId, room, 0, null, null);
        }
    }

    @Override
    public void stopChatRoom(String roomId) {
        Room room = rooms.get(roomId);
        if (room != null) {
            // While stopped, the room still takes new messages into its list, but nothing is
            // reported to its observer.
            room.stopped = true;
        }
    }

    @Override
    public List<IMMessage> getMessageList(String conversationId) {
        Room room = rooms.get(conversationId);
        // Returns a copy that callers may change, though the messages in it are the store's own
        // objects.
        List<IMMessage> list = room == null ? new ArrayList<>() : new ArrayList<>(room.loaded);
        if (reverseMessageOrder) {
            Collections.reverse(list);
        }
        return list;
    }

    @Override
    public void loadOldMessages(String conversationId) {
        loadOldMessages(conversationId, null);
    }

    @Override
    public void loadOldMessages(String conversationId, IMRequestListener<Boolean> listener) {
        // older=true pages back from the oldest loaded message; false pages forward from the
        // newest.
        loadPage(conversationId, true, listener);
    }

    @Override
    public void loadNewMessages(String conversationId) {
        loadNewMessages(conversationId, null);
    }

    @Override
    public void loadNewMessages(String conversationId, IMRequestListener<Boolean> listener) {
        loadPage(conversationId, false, listener);
    }

    private void loadPage(String conversationId, boolean older, IMRequestListener<Boolean> listener) {
        Conv c = find(conversationId);
        int code = check(c, false, false);
        boolean more = false;
        if (code == CODE_OK) {
            // Paging works without entering: a room without an observer is created and filled, but
            // nothing is reported until an observer is set.
            Room room = rooms.computeIfAbsent(conversationId, k -> new Room());
            List<IMMessage> v = visible(c);
            List<IMMessage> loaded = new ArrayList<>(room.loaded);
            if (older) {
                // Example with 45 visible messages, none loaded and a page size of 20: end is 45
                // and start is 25, so positions 25 to 44 load and more is true. The next call
                // holds 5 to 44, and the third holds 0 to 44 with more false.
                int end = loaded.isEmpty() ? v.size() : v.indexOf(loaded.get(0));
                int start = Math.max(0, end - pageSize());
                loaded.addAll(0, v.subList(start, end));
                more = start > 0;
            } else {
                // With nothing loaded, the forward page starts at the oldest message; otherwise it
                // starts just after the newest loaded one.
                int start = loaded.isEmpty() ? 0 : v.indexOf(loaded.get(loaded.size() - 1)) + 1;
                int end = Math.min(v.size(), start + pageSize());
                loaded.addAll(v.subList(start, end));
                more = end < v.size();
            }
            // The room's list is replaced, so the observer gets a single reason 0 report that
            // already includes the new page.
            load(c, room, loaded);
        }
        // more is false on failure, and then the listener sees only the code.
        answer(listener, code, more);
    }

    @Override
    public void getMessage(String conversationId, String messageId, IMRequestListener<IMMessage> listener) {
        Conv c = find(conversationId);
        int code = check(c, false, false);
        IMMessage m = code == CODE_OK ? visibleMessage(c, messageId) : null;
        // A message the user cannot see, whether hidden or another user's unsent one, reads as not
        // found.
        answer(listener, code == CODE_OK && m == null ? CODE_NOT_FOUND : code, m);
    }

    @Override
    public IMMessage getLoadMessage(String conversationId, String messageId) {
        Room room = rooms.get(conversationId);
        // Finds only messages already loaded in the room; gives null when the room was never
        // entered or paged.
        return room == null ? null : byUuid(room.loaded, messageId);
    }

    @Override
    public String sendMessage(String roomId, MsgSendData data, MsgOpListener listener) {
        // Uses the send data's own upload listener and skipRealSend. The new message's uuid is
        // returned even when the send fails.
        return send(roomId, newMessage(roomId, data), data.mediaMsgUploadListener, data.skipRealSend, listener);
    }

    @Override
    public String sendMessage(String roomId, IMMessage message, MediaMsgUploadListener uploadListener, MsgOpListener listener) {
        // A message without a uuid is treated as new and gets the current user and time. One with
        // a uuid keeps its sender and time, so a stored message can go through send again
        // unchanged.
        if (message.uuid == null) {
            message.uuid = UUID.randomUUID().toString();
            message.sender = uid;
            message.createdAt = System.currentTimeMillis();
        }
        if (message.localExt == null) {
            // send may write the check code into localExt, so localExt must exist.
            message.localExt = new HashMap<>();
        }
        return send(roomId, message, uploadListener, false, listener);
    }

    @Override
    public void sendMessage(int inboxType, String roomId, int conversationType, MsgSendData data, MsgOpListener listener) {
        // inboxType and conversationType are not used; the room id alone picks the conversation.
        sendMessage(roomId, data, listener);
    }

    @Override
    public void sendMessage(int inboxType, String roomId, int conversationType, IMMessage message,
                            MediaMsgUploadListener uploadListener, MsgOpListener listener) {
        sendMessage(roomId, message, uploadListener, listener);
    }

    /**
     * Adds the message to its conversation (reason 1), uploads its attachments, then lets the
     * server side check and accept it. Answers the uuid at once.
     */
    private String send(String roomId, IMMessage m, MediaMsgUploadListener uploadListener, boolean skipRealSend,
                        MsgOpListener listener) {
        // A conversation the user cannot find fails at once with status 3, and the message is not
        // stored.
        Conv c = find(roomId);
        int code = check(c, false, false);
        if (code != CODE_OK) {
            m.msgStatus = 3;
            result(listener, code, 0, m);
            return m.uuid;
        }
        // 0 marks the message as in flight until it is accepted with status 2 or failed with
        // status 3.
        m.msgStatus = 0;
        // A resent message is already in the list, so it is only reported as updated rather than
        // added a second time.
        if (!c.messages.contains(m)) {
            db();
            m.conversationId = c.id;
            m.conversationShortId = c.shortId;
            m.conversationType = c.type;
            c.messages.add(m);
            // The message is stored before the remaining checks, so a send that fails below still
            // leaves a failed message that the sender sees and can resend.
            added(c, m, 1);
        } else {
            messageUpdated(c, m);
        }
        // A skipRealSend message is accepted at once, without the membership, connection, upload
        // or block checks. Because its uuid is in unsent, only its sender sees it.
        if (skipRealSend) {
            c.unsent.add(m.uuid);
            accept(c, m, listener);
            return m.uuid;
        }
        // Not a member is tested before dissolved, and both before any upload.
        code = !c.members.containsKey(uid) ? CODE_NOT_MEMBER : c.dissolved ? CODE_NO_PERMISSION : CODE_OK;
        // When an upload fails, upload has already failed the message and told the listeners, so
        // send only returns the uuid.
        if (code == CODE_OK && !upload(c, m, uploadListener, listener)) {
            return m.uuid;
        }
        // A message with nothing to upload meets the connection check here. One with pending
        // uploads has already failed in upload when offline.
        if (code == CODE_OK && !connected) {
            code = CODE_NOT_CONNECTED;
        }
        long checkCode = 0;
        // Only one-to-one conversations are checked, in both directions, within the conversation's
        // inbox. If either side blocked the other, the send fails with CODE_NO_PERMISSION and
        // check code -1, which is also kept in localExt.
        if (code == CODE_OK && c.type == 1) {
            for (long other : c.members.keySet()) {
                if (other != uid && (isBlocked(uid, c.inbox, other) || isBlocked(other, c.inbox, uid))) {
                    code = CODE_NO_PERMISSION;
                    checkCode = CHECK_CODE_BLOCKED;
                    m.localExt.put(EXT_KEY_SEND_CHECK_CODE, String.valueOf(checkCode));
                }
            }
        }
        // The listener hears of the failure before the room gets the update; both are posted, so
        // they run in that order.
        if (code != CODE_OK) {
            m.msgStatus = 3;
            result(listener, code, checkCode, m);
            messageUpdated(c, m);
            return m.uuid;
        }
        accept(c, m, listener);
        return m.uuid;
    }

    /**
     * Uploads each attachment that has a local file and no remote URL yet. False when one fails:
     * the message is failed, and the upload listener (or, without one, the send listener) is told.
     */
    private boolean upload(Conv c, IMMessage m, MediaMsgUploadListener uploadListener, MsgOpListener listener) {
        // No attachments means nothing to upload.
        if (m.attachments == null) {
            return true;
        }
        String uuid = m.uuid;
        for (IMAttachment a : m.attachments) {
            // Attachments with no local file, or already uploaded on an earlier try, are skipped,
            // so a resend does not upload them again.
            if (a == null || TextUtils.isEmpty(a.localPath) || a.remoteUrl != null) {
                continue;
            }
            // Being offline counts as failing to get an upload URL. An IOException from the server
            // counts as a failed upload, with CODE_BAD_ARGUMENT.
            int code = CODE_NOT_CONNECTED;
            if (connected) {
                tell(uploadListener, l -> l.onGetUrlSuccess(uuid, true));
                try {
                    // The returned URL is stored as the remote URL and also under both the thumb
                    // and preview keys of the attachment ext.
                    String url = server.upload(context, a.localPath, headers());
                    a.remoteUrl = url;
                    a.ext = a.ext == null ? new HashMap<>() : a.ext;
                    a.ext.put("s:file_ext_key_thumb_url", url);
                    a.ext.put("s:file_ext_key_preview_url", url);
                    tell(uploadListener, l -> {
                        l.onUploadProgress(uuid);
                        l.onUploadSuccess(uuid, true);
                    });
                    continue;
                } catch (IOException e) {
                    Timber.tag(TAG).w(e);
                    code = CODE_BAD_ARGUMENT;
                }
            }
            m.msgStatus = 3;
            messageUpdated(c, m);
            // With no upload listener, the send listener gets the failure. Otherwise only the
            // upload listener hears of it: through onGetUrlFail when offline, or onUploadFail when
            // the upload threw.
            if (uploadListener == null) {
                result(listener, code, 0, m);
            } else if (code == CODE_NOT_CONNECTED) {
                tell(uploadListener, l -> l.onGetUrlFail(uuid, false));
            } else {
                tell(uploadListener, l -> l.onUploadFail(uuid, false));
            }
            // The first failing attachment stops the loop, and later attachments are not tried.
            return false;
        }
        return true;
    }

    private void accept(Conv c, IMMessage m, MsgOpListener listener) {
        // Stamping comes first, so the listener receives a message that already has its index,
        // msgId and sent status.
        stamp(c, m);
        result(listener, CODE_OK, 0, m);
        messageUpdated(c, m);
        changed(c, false);
    }

    /** The server side's acceptance: index, msgId, sent, and the conversation back in its members' lists. */
    private void stamp(Conv c, IMMessage m) {
        // For example, with lastIndex 4 the message gets index and orderIndex 5. msgId comes from
        // one counter shared by all conversations.
        m.index = ++c.lastIndex;
        m.orderIndex = m.index;
        m.msgId = ++lastMsgId;
        m.msgStatus = 2;
        // now() gives a time above any earlier one, so this conversation sorts first in every
        // list.
        c.updatedTime = now();
        for (long member : c.members.keySet()) {
            // A real message un-deletes the conversation for every member; an unsent one does so
            // only for its sender.
            if (member == uid || !c.unsent.contains(m.uuid)) {
                own(member, c).deleted = false;
            }
        }
    }

    @Override
    public String addMessage(String roomId, MsgSendData message, MsgOpListener listener) {
        // newMessage has already set conversationId from roomId, so only the short id and type are
        // filled in here.
        IMMessage m = newMessage(roomId, message);
        Conv c = find(roomId);
        int code = check(c, false, false);
        if (code != CODE_OK) {
            m.msgStatus = 3;
            result(listener, code, 0, m);
            return m.uuid;
        }
        db();
        m.conversationShortId = c.shortId;
        m.conversationType = c.type;
        // Unlike send, this accepts the message at once, with no membership, connection, block or
        // upload check. It is reported to the room with reason 2.
        stamp(c, m);
        c.messages.add(m);
        added(c, m, 2);
        result(listener, CODE_OK, 0, m);
        changed(c, false);
        return m.uuid;
    }

    @Override
    public void addMessage(int inboxType, String roomId, int conversationType, MsgSendData message, MsgOpListener listener) {
        addMessage(roomId, message, listener);
    }

    @Override
    public void resendMessage(String roomId, String msgIndex, MsgOpListener listener) {
        Conv c = find(roomId);
        int code = check(c, false, false);
        IMMessage m = code == CODE_OK ? visibleMessage(c, msgIndex) : null;
        if (code == CODE_OK) {
            // msgIndex is matched against message uuids. Only the user's own failed messages,
            // status 3, can be resent: someone else's message gives not found, and an own message
            // in any other status gives bad argument.
            code = m == null || m.sender != uid ? CODE_NOT_FOUND : m.msgStatus != 3 ? CODE_BAD_ARGUMENT : CODE_OK;
        }
        if (code != CODE_OK) {
            result(listener, code, 0, m);
            return;
        }
        // The old check code is dropped before the checks run again, and send writes it back if
        // the block still holds. send gets no upload listener, so an upload failure reaches this
        // listener.
        m.localExt.remove(EXT_KEY_SEND_CHECK_CODE);
        send(roomId, m, null, false, listener);
    }

    @Override
    public void recallMessage(String roomId, String messageId, IMRequestListener<IMMessage> listener) {
        Conv c = find(roomId);
        int code = check(c, false, false);
        IMMessage m = code == CODE_OK ? visibleMessage(c, messageId) : null;
        // The role is looked up even when the checks fail; it is 0 when the user is not a member.
        IMMember me = c == null ? null : c.members.get(uid);
        int role = me == null ? 0 : me.role;
        if (code == CODE_OK) {
            // Users may recall their own messages, and in a group an owner or admin (any role but
            // 0) may recall anyone's. The message must have status 2 and not be recalled already.
            code = m == null ? CODE_NOT_FOUND
                    : m.sender != uid && (c.type != 2 || role == 0) ? CODE_NO_PERMISSION
                    : m.msgStatus != 2 || m.recalled ? CODE_BAD_ARGUMENT : CODE_OK;
        }
        if (code == CODE_OK) {
            m.recalled = true;
            // content itself is kept; recalledContent points to the same object, and the recaller
            // and role record who recalled it.
            m.recalledContent = m.content;
            m.recallerUserID = uid;
            m.recallerRole = role;
        }
        answer(listener, code, m);
        if (code == CODE_OK) {
            messageUpdated(c, m);
        }
    }

    @Override
    public void deleteMessage(String roomId, String messageIds, MsgOpListener listener) {
        Conv c = find(roomId);
        int code = check(c, false, false);
        // messageIds is matched as one uuid, and only the current user's copy is hidden.
        IMMessage m = code == CODE_OK ? visibleMessage(c, messageIds) : null;
        if (code == CODE_OK && m == null) {
            code = CODE_NOT_FOUND;
        }
        if (code == CODE_OK) {
            hide(c, Collections.singletonList(m));
        }
        // The result still carries the message, or null when it was not found.
        result(listener, code, 0, m);
        if (code == CODE_OK) {
            changed(c, false);
        }
    }

    @Override
    public int getMessageCount(String roomId) {
        return getMessageList(roomId).size();
    }

    @Override
    public IMMessage getMessageByPosition(String roomId, int index) {
        return at(getMessageList(roomId), index);
    }

    @Override
    public int getMessagePosition(String roomId, String msgIndex) {
        List<IMMessage> list = getMessageList(roomId);
        // msgIndex is matched as a uuid in the ordered list; the answer is -1 when it is absent,
        // since indexOf(null) finds nothing.
        return list.indexOf(byUuid(list, msgIndex));
    }

    @Override
    public void initMessageList(String roomId) {
        Conv c = find(roomId);
        if (c != null) {
            // Loads the newest page into the room, creating the room if needed; nothing happens
            // when find gives null.
            loadNewest(c, rooms.computeIfAbsent(roomId, k -> new Room()));
        }
    }

    @Override
    public void initMessageList(String roomId, int msgIndex, int msgCount) {
        Conv c = find(roomId);
        if (c != null) {
            List<IMMessage> v = visible(c);
            int start = v.size();
            // Scanning from newest to oldest and keeping the last match gives the oldest message
            // with that index. With visible indexes 1 to 5, msgIndex 3 and msgCount 2 give start 2
            // and load the messages with indexes 3 and 4. An index not found gives start equal to
            // size and loads an empty list.
            for (int i = v.size() - 1; i >= 0; i--) {
                if (v.get(i).index == msgIndex) {
                    start = i;
                }
            }
            load(c, rooms.computeIfAbsent(roomId, k -> new Room()), v.subList(start, Math.min(v.size(), start + msgCount)));
        }
    }

    // ---- broadcast, user profiles, block lists ----

    @Override
    public String broadcastSendMessage(int inboxId, long broadcastConvId, MsgSendData sendData, MsgOpListener listener) {
        // The conversation is found by short id across the whole store; sendMessage then applies
        // the usual checks for the current user.
        Conv c = byShortId(broadcastConvId);
        if (c == null) {
            // A result with a null message has a null identifier and block status 0.
            result(listener, CODE_NOT_FOUND, 0, null);
            return null;
        }
        return sendMessage(c.id, sendData, listener);
    }

    @Override
    public String broadcastSendMessage(int inboxId, IMMessage msg, MediaMsgUploadListener imgEncodeListener, MsgOpListener listener) {
        // Routed by the message's conversation id; inboxId plays no part.
        return sendMessage(msg.conversationId, msg, imgEncodeListener, listener);
    }

    @Override
    public void broadcastRecvNewMessage(int inboxId, long broadcastConvId, long max, long min,
                                        IMRequestListener<IMMsgPageData> listener) {
        Conv c = byShortId(broadcastConvId);
        if (c == null) {
            answer(listener, CODE_NOT_FOUND, null);
            return;
        }
        List<IMMessage> sent = new ArrayList<>();
        for (IMMessage m : c.messages) {
            // Reads the shared message list directly, so per-user hiding does not apply and
            // neither a session nor membership is checked. Only sent messages above max that are
            // not unsent count.
            if (m.msgStatus == 2 && m.index > max && !c.unsent.contains(m.uuid)) {
                sent.add(m);
            }
        }
        sent.sort((a, b) -> Long.compare(a.index, b.index));
        IMMsgPageData page = new IMMsgPageData();
        // min is used as the page size. With sent indexes 1 to 10, max 4 and min 3, the page holds
        // 5, 6 and 7 and nextCursor is 7. With nothing newer, the page is empty and nextCursor
        // stays max.
        page.messageList = new ArrayList<>(sent.subList(0, (int) Math.max(0, Math.min(min, sent.size()))));
        page.nextCursor = page.messageList.isEmpty() ? max : page.messageList.get(page.messageList.size() - 1).index;
        answer(listener, CODE_OK, page);
    }

    @Override
    public void getUserCount(int inboxId, List<IMConversationUserCount> conversations,
                             IMRequestListener<List<IMConversationUserCount>> listener) {
        // Writes count into the caller's own objects: the member count of the conversation with
        // that short id, or 0 when none exists. The same list is then answered.
        for (IMConversationUserCount count : conversations) {
            Conv c = byShortId(count.conversationShortId);
            count.count = c == null ? 0 : c.members.size();
        }
        answer(listener, CODE_OK, conversations);
    }

    @Override
    public void getUserInfo(long uid, IMRequestListener<IMDetailUserInfo> listener) {
        fetchUserInfoInInbox(0, uid, listener);
    }

    @Override
    public void fetchUserInfoInInbox(int inboxType, long userId, IMRequestListener<IMDetailUserInfo> listener) {
        // inboxType plays no part; a missing profile or a server error answers not found.
        IMDetailUserInfo info = profile(userId);
        answer(listener, info == null ? CODE_NOT_FOUND : CODE_OK, info);
    }

    @Override
    public void modifyUsersBlockList(int inboxType, List<Long> uids, boolean isUnBlock, IMRequestListener<List<Long>> listener) {
        List<Long> changed = new ArrayList<>();
        if (uid != 0) {
            Map<Long, Long> list = blockList(uid, inboxType);
            long now = System.currentTimeMillis();
            for (Long u : uids) {
                // Blocking keeps the first block time, so blocking someone already blocked changes
                // nothing and does not list them. Unblocking lists only uids that were blocked.
                if (isUnBlock ? list.remove(u) != null : list.putIfAbsent(u, now) == null) {
                    changed.add(u);
                }
            }
        }
        answer(listener, uid == 0 ? CODE_NOT_LOGGED_IN : CODE_OK, changed);
    }

    @Override
    public void fetchUserBlockStatusInInbox(int inboxType, long uid, IMRequestListener<Boolean> listener) {
        // Checks one direction only: whether the current user blocked uid, not the reverse.
        // Without a session the listener gets only the not-logged-in error.
        answer(listener, this.uid == 0 ? CODE_NOT_LOGGED_IN : CODE_OK, isBlocked(this.uid, inboxType, uid));
    }

    @Override
    public void fetchBlockListUsersInInbox(int inboxType, long offset, int limit, IMRequestListener<IMBlockListInfo> listener) {
        List<Map.Entry<Long, Long>> entries = new ArrayList<>(blockList(uid, inboxType).entrySet());
        IMBlockListInfo info = new IMBlockListInfo();
        info.userList = new ArrayList<>();
        // offset counts entries in the order they were blocked. With 5 blocked, offset 2 and limit
        // 2 give entries 2 and 3, nextCursor 4 and hasMore true.
        for (int i = (int) Math.max(0, offset); i < entries.size() && info.userList.size() < limit; i++) {
            IMBlockUserInfo user = new IMBlockUserInfo();
            user.userId = entries.get(i).getKey();
            user.createTime = entries.get(i).getValue();
            info.userList.add(user);
        }
        info.nextCursor = offset + info.userList.size();
        info.hasMore = info.nextCursor < entries.size();
        answer(listener, uid == 0 ? CODE_NOT_LOGGED_IN : CODE_OK, info);
    }

    @Override
    public void modifyUsersBlockList(int inboxType, List<Long> uids, boolean isUnBlock, boolean isAnonymous, String reason,
                                     long oprId, int reasonId, IMRequestListener<List<Long>> listener) {
        // The extra anonymity, reason and operator arguments are dropped.
        modifyUsersBlockList(inboxType, uids, isUnBlock, listener);
    }

    @Override
    public void fetchUserBlockStatusInInbox(int inboxType, long uid, boolean isAnonymous, String reason, long oprId,
                                            int reasonId, IMRequestListener<Boolean> listener) {
        fetchUserBlockStatusInInbox(inboxType, uid, listener);
    }

    @Override
    public void fetchBlockListUsersInInbox(int inboxType, long offset, int limit, boolean isAnonymous, String reason,
                                           long oprId, int reasonId, IMRequestListener<IMBlockListInfo> listener) {
        fetchBlockListUsersInInbox(inboxType, offset, limit, listener);
    }

    // ---- the store ----

    private static String key(long uid, String conversationId) {
        // For example, uid 7 and "0:2:3" give "7/0:2:3".
        return uid + "/" + conversationId;
    }

    private void db() {
        if (behavior != null) {
            // Runs before every store lookup and before every new conversation or message is
            // stored.
            behavior.doDBProxy();
        }
    }

    /** The current user's conversation, null without a session or when the user has none of that id. */
    private Conv find(String conversationId) {
        db();
        Conv c = conversationId == null ? null : convs.get(conversationId);
        // Login is checked here too, so every caller of find sees a missing conversation while
        // logged out.
        return c == null || uid == 0 || !owns.containsKey(key(uid, c.id)) ? null : c;
    }

    private Conv byShortId(long shortId) {
        for (Conv c : convs.values()) {
            if (c.shortId == shortId) {
                return c;
            }
        }
        return null;
    }

    private Own own(long user, Conv c) {
        // Creates the entry on first use; from then on find returns the conversation to that user.
        return owns.computeIfAbsent(key(user, c.id), k -> new Own());
    }

    /** CODE_OK, or the code that keeps the current user from the conversation. */
    private int check(Conv c, boolean member, boolean server) {
        // The order of tests sets which code wins: not logged in first, then not connected for
        // server calls, then not found, then not a member.
        if (uid == 0) {
            return CODE_NOT_LOGGED_IN;
        }
        if (server && !connected) {
            return CODE_NOT_CONNECTED;
        }
        if (c == null) {
            return CODE_NOT_FOUND;
        }
        return member && !c.members.containsKey(uid) ? CODE_NOT_MEMBER : CODE_OK;
    }

    private int group(Conv c) {
        int code = check(c, true, true);
        // A one-to-one conversation gives bad argument for calls that need a group.
        return code == CODE_OK && c.type != 2 ? CODE_BAD_ARGUMENT : code;
    }

    private int ownerCheck(Conv c) {
        int code = group(c);
        // The owner is role 1; admins, role 2, get no permission.
        return code == CODE_OK && c.members.get(uid).role != 1 ? CODE_NO_PERMISSION : code;
    }

    private IMMember addMember(Conv c, long member, int role) {
        IMMember m = new IMMember();
        m.uid = member;
        m.role = role;
        // sortOrder rises by one for each join within the conversation, so a member who rejoins
        // gets a new, higher order.
        m.sortOrder = ++c.lastSortOrder;
        m.conversationId = c.id;
        c.members.put(member, m);
        // Joining creates or revives the member's Own entry, so the conversation enters their
        // list.
        own(member, c).deleted = false;
        return m;
    }

    /** The user's conversations, newest update first, less what the config filters when filter is true. */
    private List<Conv> userList(boolean filter, Set<Integer> inboxes) {
        List<Conv> list = new ArrayList<>();
        for (Conv c : convs.values()) {
            Own own = owns.get(key(uid, c.id));
            // Without a session the list is empty. Deleted conversations and those outside the
            // given inboxes never appear, whatever filter is.
            if (uid == 0 || own == null || own.deleted || (inboxes != null && !inboxes.contains(c.inbox))) {
                continue;
            }
            if (filter && ((config.filterEmptyConversation && visible(c).isEmpty())
                    || (config.filterDissolvedGroup && c.dissolved)
                    || (config.filterSelfRemovedGroup && !c.members.containsKey(uid)))) {
                continue;
            }
            list.add(c);
        }
        // The newest updatedTime comes first; equal times fall back to the higher short id, which
        // is the later-created conversation.
        list.sort((a, b) -> a.updatedTime != b.updatedTime
                ? Long.compare(b.updatedTime, a.updatedTime) : Long.compare(b.shortId, a.shortId));
        return list;
    }

    /** The messages of c that the current user sees, oldest first. */
    private List<IMMessage> visible(Conv c) {
        Own own = owns.get(key(uid, c.id));
        List<IMMessage> list = new ArrayList<>();
        for (IMMessage m : c.messages) {
            // A user sees every sent message except other users' unsent ones, plus all of their
            // own, including failed and in-flight ones, minus what they have hidden.
            if ((m.msgStatus == 2 && !c.unsent.contains(m.uuid) || m.sender == uid)
                    && (own == null || !own.hidden.contains(m.uuid))) {
                list.add(m);
            }
        }
        return list;
    }

    private IMMessage visibleMessage(Conv c, String uuid) {
        return byUuid(visible(c), uuid);
    }

    private static IMMessage byUuid(List<IMMessage> list, String uuid) {
        for (IMMessage m : list) {
            if (m.uuid.equals(uuid)) {
                return m;
            }
        }
        return null;
    }

    private IMConversation view(Conv c) {
        // own creates the entry if it is missing, so building a view never fails on it.
        Own own = own(uid, c);
        IMConversation v = new IMConversation();
        v.conversationId = c.id;
        v.conversationShortId = c.shortId;
        v.conversationType = c.type;
        v.inboxType = c.inbox;
        v.coreInfo = new IMConversationCoreInfo();
        v.coreInfo.name = c.core.name;
        v.coreInfo.desc = c.core.desc;
        v.coreInfo.icon = c.core.icon;
        v.coreInfo.notice = c.core.notice;
        v.coreInfo.owner = c.core.owner;
        // Ext maps and the member are copied, but lastMessage and the mentioned messages are the
        // store's own message objects.
        v.coreInfo.ext = copy(c.core.ext);
        v.settingInfo = new IMConversationSettingInfo();
        v.settingInfo.ext = copy(own.settingExt);
        v.settingInfo.mute = own.mute;
        v.localExt = copy(own.localExt);
        IMMember me = c.members.get(uid);
        v.member = me == null ? null : copy(me);
        v.isMember = me != null;
        v.memberCount = c.members.size();
        v.dissolved = c.dissolved;
        List<IMMessage> messages = visible(c);
        v.lastMessage = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        v.lastMessageIndex = v.lastMessage == null ? 0 : v.lastMessage.index;
        v.lastMessageOrderIndex = v.lastMessageIndex;
        v.unreadSelfMentionedMessages = new ArrayList<>();
        for (IMMessage m : messages) {
            // Only messages from others with status 2 and an index above the read index count as
            // unread. Mentions among them are inserted at the front, so that list runs newest
            // first.
            if (m.sender != uid && m.msgStatus == 2 && m.index > own.readIndex) {
                v.unreadCount++;
                if (m.isSelfMentioned()) {
                    v.unreadSelfMentionedMessages.add(0, m);
                }
            }
        }
        v.updatedTime = c.updatedTime;
        v.draftContent = own.draft;
        v.draftTime = own.draftTime;
        Room room = rooms.get(c.id);
        // hasMore is true when visible messages come before the first loaded one. With no room or
        // nothing loaded, it is true whenever the user has any visible message.
        v.hasMore = (room == null || room.loaded.isEmpty() ? messages.size() : messages.indexOf(room.loaded.get(0))) > 0;
        return v;
    }

    private List<IMConversation> views(List<Conv> list) {
        List<IMConversation> views = new ArrayList<>();
        for (Conv c : list) {
            views.add(view(c));
        }
        return views;
    }

    private static List<String> ids(List<Conv> list) {
        List<String> ids = new ArrayList<>();
        for (Conv c : list) {
            ids.add(c.id);
        }
        return ids;
    }

    private static <T> T at(List<T> list, int index) {
        // A negative or too-large position gives null.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    private static Map<String, String> copy(Map<String, String> map) {
        // A shallow copy; null stays null.
        return map == null ? null : new HashMap<>(map);
    }

    private static IMMember copy(IMMember m) {
        IMMember copy = new IMMember();
        copy.uid = m.uid;
        copy.role = m.role;
        copy.alias = m.alias;
        copy.sortOrder = m.sortOrder;
        copy.conversationId = m.conversationId;
        return copy;
    }

    private static List<IMMember> copies(Iterable<IMMember> members) {
        List<IMMember> list = new ArrayList<>();
        for (IMMember m : members) {
            list.add(copy(m));
        }
        return list;
    }

    private IMMessage newMessage(String roomId, MsgSendData data) {
        IMMessage m = new IMMessage();
        m.uuid = UUID.randomUUID().toString();
        m.conversationId = roomId;
        m.sender = uid;
        m.secSender = behavior == null ? null : behavior.getSecUid();
        m.msgType = data.msgType;
        m.content = data.content;
        m.attachments = data.imAttachments == null ? null : new ArrayList<>(data.imAttachments);
        // ext is copied, and mentioned users are added to it as comma-separated text, so [3, 4]
        // becomes "3,4".
        m.ext = data.ext == null ? new HashMap<>() : new HashMap<>(data.ext);
        if (data.mentionedUsers != null && !data.mentionedUsers.isEmpty()) {
            m.ext.put(IMMessage.EXT_KEY_MENTIONED_USERS, TextUtils.join(",", data.mentionedUsers));
        }
        m.localExt = data.localExt == null ? new HashMap<>() : new HashMap<>(data.localExt);
        m.receiverRoleId = data.receiverRoleId;
        m.receiverSDKOpenId = data.receiverSDKOpenId;
        m.createdAt = System.currentTimeMillis();
        // The sender's profile is fetched from the server for every new message and is null on
        // failure.
        m.mIMBasicUserInfo = profile(uid);
        return m;
    }

    private IMDetailUserInfo profile(long user) {
        try {
            // A null account means no such user. The four fields are read with optString, so a
            // missing field becomes an empty string.
            JSONObject account = server.profile(user, headers());
            if (account == null) {
                return null;
            }
            IMDetailUserInfo info = new IMDetailUserInfo();
            info.nick_name = account.optString("nick_name");
            info.portrait = account.optString("portrait");
            info.basic_ext_info = account.optString("basic_ext_info");
            info.detail_ext_info = account.optString("detail_ext_info");
            return info;
        } catch (IOException e) {
            Timber.tag(TAG).e(e);
            return null;
        }
    }

    private Map<Long, Long> blockList(long owner, int inbox) {
        // Looking up a list here creates an empty one if none exists; isBlocked only reads.
        return blockLists.computeIfAbsent(owner + "/" + inbox, k -> new LinkedHashMap<>());
    }

    private boolean isBlocked(long owner, int inbox, long other) {
        Map<Long, Long> list = blockLists.get(owner + "/" + inbox);
        return list != null && list.containsKey(other);
    }

    private void hide(Conv c, List<IMMessage> messages) {
        Own own = own(uid, c);
        List<String> ids = new ArrayList<>();
        for (IMMessage m : messages) {
            own.hidden.add(m.uuid);
            ids.add(m.uuid);
        }
        Room room = rooms.get(c.id);
        // Only the loaded messages that are now hidden leave the room. The observer gets one
        // report with reason 3 that lists every hidden uuid, loaded or not.
        if (room != null && room.loaded.removeIf(m -> own.hidden.contains(m.uuid))) {
            listChanged(c.id, room, 3, null, ids);
        }
    }

    private Set<Integer> inboxesInUse() {
        Set<Integer> inboxes = new TreeSet<>();
        for (DataSource source : sources.values()) {
            // Sorted and without repeats; inbox 0 is used when no data source exists.
            inboxes.addAll(source.inboxes);
        }
        if (inboxes.isEmpty()) {
            inboxes.add(0);
        }
        return inboxes;
    }

    private int pageSize() {
        // A non-positive config value falls back, so a page is never empty.
        return config.messageCountPerPage > 0 ? config.messageCountPerPage : DEFAULT_PAGE_SIZE;
    }

    private int initialCount() {
        return config.initialMessageCount > 0 ? config.initialMessageCount : pageSize();
    }

    /** A strictly rising time in milliseconds, so that the newest update sorts first. */
    private long now() {
        // For example, with lastTime 1000 and a clock reading 1000, the next time is 1001.
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private Map<String, String> headers() {
        return behavior == null ? null : behavior.getRequestCommonHeader();
    }

    // ---- results and notifications, each posted on the main thread ----

    private static void post(Runnable runnable) {
        // Makes a new Handler for each post. Runnables queue on the main looper in order, so when
        // the caller runs on the main thread, they run after the current call returns.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void behave(Consumer<IMBehavior> call) {
        post(() -> {
            // behavior is read when the runnable runs, so a behavior set or cleared in between
            // receives or misses the call.
            if (behavior != null) {
                call.accept(behavior);
            }
        });
    }

    private static void tell(MediaMsgUploadListener listener, Consumer<MediaMsgUploadListener> call) {
        if (listener != null) {
            post(() -> call.accept(listener));
        }
    }

    private static String describe(int code) {
        switch (code) {
            case CODE_OK:
                return "";
            case CODE_NOT_LOGGED_IN:
                return "not logged in";
            case CODE_NOT_FOUND:
                return "not found";
            case CODE_NOT_MEMBER:
                return "not a member";
            case CODE_NO_PERMISSION:
                return "no permission";
            case CODE_NOT_CONNECTED:
                return "not connected";
            default:
                // Any code not listed reads as bad argument.
                return "bad argument";
        }
    }

    private static <T> void answer(IMRequestListener<T> listener, int code, T value) {
        if (listener == null) {
            return;
        }
        // The success value is captured now. On failure, code and status both carry the code, and
        // extraInfo carries its text.
        if (code == CODE_OK) {
            post(() -> listener.onSuccess(value));
            return;
        }
        IMErrorInfo error = new IMErrorInfo();
        error.code = code;
        error.status = code;
        error.extraInfo = describe(code);
        post(() -> listener.onFailure(error));
    }

    private void reply(ConversationOpListener listener, int code, Conv c) {
        if (listener != null) {
            // The view is built now, before posting, so it shows the state right after the change;
            // it is null when the user can no longer find the conversation.
            ConversationOpResult result = new ConversationOpResult(code, 0, null, describe(code));
            IMConversation conversation = c == null || find(c.id) == null ? null : view(c);
            post(() -> listener.onResult(result, conversation));
        }
    }

    private static void result(MsgOpListener listener, int code, long checkCode, IMMessage m) {
        if (listener != null) {
            // A non-zero check code adds the check message "blocked"; the block status is read
            // from the message.
            MsgOpResult result = new MsgOpResult(code, checkCode, checkCode == 0 ? null : "blocked", describe(code));
            result.messageIdentifier = m == null ? null : m.uuid;
            result.blockListStatus = m == null ? 0 : m.getBlockListStatus();
            post(() -> listener.onResult(result, m));
        }
    }

    private List<IIMSimpleConversationObserver> keyed(String key) {
        Set<IIMSimpleConversationObserver> set = keyedObservers.get(key);
        // Returns a copy, so an observer that unregisters during a notice does not disturb the
        // caller's loop.
        return set == null ? new ArrayList<>() : new ArrayList<>(set);
    }

    /** Tells each data source whose ordered ids changed, and the global observers when the user's list did. */
    private void refreshLists() {
        List<String> all = ids(userList(true, null));
        // The lists are compared in order, so a conversation moving up the list also counts as a
        // change.
        if (!all.equals(globalIds)) {
            globalIds = all;
            // The observer set is copied now, so an observer registered after this call does not
            // get this notice.
            List<IIMSimpleConversationObserver> global = new ArrayList<>(globalObservers);
            post(() -> {
                for (IIMSimpleConversationObserver o : global) {
                    o.onConversationListChange();
                }
            });
        }
        for (Map.Entry<String, DataSource> e : sources.entrySet()) {
            DataSource source = e.getValue();
            List<String> now = ids(userList(true, source.inboxes));
            if (!now.equals(source.ids)) {
                List<String> before = source.ids;
                source.ids = now;
                for (IIMSimpleConversationObserver o : keyed(e.getKey())) {
                    // before and after are copied for each observer, so each observer may change
                    // its own lists.
                    post(() -> o.onConversationListChange(new ArrayList<>(before), new ArrayList<>(now)));
                }
            }
        }
    }

    /** Reports a change of c to its observers: the global ones, its own, and those of the data sources that hold it. */
    private void changed(Conv c, boolean members) {
        Set<IIMSimpleConversationObserver> targets = new LinkedHashSet<>(globalObservers);
        // Targets are collected before and after the refresh, so data sources the conversation has
        // just left and those it has just joined are both told.
        collect(c.id, targets);
        refreshLists();
        collect(c.id, targets);
        String id = c.id;
        post(() -> {
            for (IIMSimpleConversationObserver o : targets) {
                if (members) {
                    o.onMemberUpdate(id);
                } else {
                    o.onConversationUpdate(id);
                }
            }
        });
    }

    private void collect(String conversationId, Set<IIMSimpleConversationObserver> targets) {
        targets.addAll(keyed(conversationId));
        for (Map.Entry<String, DataSource> e : sources.entrySet()) {
            if (e.getValue().ids.contains(conversationId)) {
                targets.addAll(keyed(e.getKey()));
            }
        }
    }

    private void load(Conv c, Room room, List<IMMessage> messages) {
        // Replaces the room's list and reports it with reason 0 and no inserted or deleted ids.
        room.loaded.clear();
        room.loaded.addAll(messages);
        listChanged(c.id, room, 0, null, null);
    }

    /** Loads the newest initialMessageCount messages (0: messageCountPerPage; 0: 20). */
    private void loadNewest(Conv c, Room room) {
        List<IMMessage> v = visible(c);
        load(c, room, v.subList(Math.max(0, v.size() - initialCount()), v.size()));
    }

    /** A message of c that joins its entered room's list. */
    private void added(Conv c, IMMessage m, int reason) {
        Room room = rooms.get(c.id);
        if (room != null) {
            // The message joins the room even while the room is stopped; only the report is held
            // back.
            room.loaded.add(m);
            listChanged(c.id, room, reason, Collections.singletonList(m.uuid), null);
        }
    }

    private void listChanged(String conversationId, Room room, int reason, List<String> inserted, List<String> deleted) {
        // Returning early leaves reported unchanged, so the next report compares against the last
        // list the observer actually saw.
        if (room.observer == null || room.stopped) {
            return;
        }
        List<String> before = room.reported;
        List<String> after = new ArrayList<>();
        for (IMMessage m : room.loaded) {
            after.add(m.uuid);
        }
        if (reverseMessageOrder) {
            // Reported lists follow reverseMessageOrder, while room.loaded stays oldest first.
            Collections.reverse(after);
        }
        room.reported = after;
        IIMSimpleMessageObserver o = room.observer;
        post(() -> o.onMessageListChange(conversationId, reason, new ArrayList<>(before), new ArrayList<>(after),
                inserted == null ? null : new ArrayList<>(inserted), deleted == null ? null : new ArrayList<>(deleted)));
    }

    private void messageUpdated(Conv c, IMMessage m) {
        Room room = rooms.get(c.id);
        // No update is posted for a room without an observer or while it is stopped.
        if (room != null && room.observer != null && !room.stopped) {
            IIMSimpleMessageObserver o = room.observer;
            String id = c.id;
            post(() -> o.onMessageUpdate(id, m.uuid));
        }
    }
}
