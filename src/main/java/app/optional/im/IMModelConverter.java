/*
 * Maps between the service's IM* models and the bridge's GMIM* models, one static method per
 * direction and type. Each method allocates a new object and copies fields one by one. Message
 * content crosses as JSON: the service keeps it as a JSON string, which is parsed into a Map, and
 * outgoing content maps are written back to a string. The one method with real choices is
 * toSendData, which picks the image helper, a fallback attachment or the plain constructor.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBroadCastRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversation;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversationOperationRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMImage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMParticipant;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessageRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSenderProfile;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMAttachment;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgImgData;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Turns the service's models into the bridge's GMIM* models and back. Null gives null.
 */
public class IMModelConverter {

    public static GMIMConversation toConversation(IMConversation conv) {
        if (conv == null) {
            return null;
        }
        GMIMConversation c = new GMIMConversation();
        c.conversationID = conv.conversationId;
        c.selfUserInfo = toParticipant(conv.member);
        c.shortID = conv.conversationShortId;
        c.conversationType = conv.conversationType;
        c.participantsCount = conv.memberCount;
        c.isCurrentUserAParticipant = conv.isMember;
        c.isDissolved = conv.dissolved;
        // The service keeps the unread count as a long; the cast keeps its low 32 bits, which is
        // exact while the count fits in an int.
        c.unreadCount = (int) conv.unreadCount;
        c.belongingInbox = conv.inboxType;
        c.updatedAt = conv.updatedTime;
        // Setting ext stays null, not an empty map, when the conversation has no settingInfo.
        c.settingExt = conv.settingInfo == null ? null : conv.settingInfo.ext;
        c.localExt = conv.localExt;
        // The core fields are copied only when coreInfo exists; otherwise ownerID, name, desc,
        // icon, notice and coreExt keep whatever a new GMIMConversation starts with.
        if (conv.coreInfo != null) {
            c.coreExt = conv.coreInfo.ext;
            c.ownerID = conv.coreInfo.owner;
            c.name = conv.coreInfo.name;
            c.desc = conv.coreInfo.desc;
            c.icon = conv.coreInfo.icon;
            c.notice = conv.coreInfo.notice;
        }
        c.mute = conv.isMute();
        // The bridge refers to the last message by its uuid, the same value toMessage puts in
        // messageID.
        c.lastMessageIdentifier = conv.lastMessage == null ? null : conv.lastMessage.uuid;
        c.draftAt = conv.draftTime;
        c.draftText = conv.draftContent;
        c.hasUnreadMention = conv.hasUnreadSelfMentionedMsg();
        c.oldestUnreadMentionMessageIdentifier = conv.getFirstUnreadSelfMentionedMsgId();
        c.hasOlderMessages = conv.hasMore;
        return c;
    }

    public static GMIMMessage toMessage(IMMessage msg) {
        if (msg == null) {
            return null;
        }
        GMIMMessage m = new GMIMMessage();
        // The uuid becomes the bridge's message id, and the server index becomes serverMessageID.
        m.messageID = msg.uuid;
        m.serverMessageID = msg.index;
        m.belongingConversationIdentifier = msg.conversationId;
        m.sender = msg.sender;
        // A sender profile is attached only when the service filled the sender's basic info;
        // otherwise senderProfile stays unset.
        if (msg.mIMBasicUserInfo != null) {
            m.senderProfile = new GMIMSenderProfile();
            m.senderProfile.senderNickName = msg.mIMBasicUserInfo.getNick_name();
            m.senderProfile.senderPortrait = msg.mIMBasicUserInfo.getPortrait();
            m.senderProfile.basicExtInfo = msg.mIMBasicUserInfo.getBasic_ext_info();
        }
        m.messageType = msg.msgType;
        // Content arrives as a JSON string and becomes a Map whose whole numbers are Long; null or
        // empty text gives null.
        m.content = toMap(msg.content);
        m.createdAt = msg.createdAt;
        m.status = msg.msgStatus;
        m.localExt = msg.localExt;
        m.ext = msg.ext;
        m.recalled = msg.recalled;
        m.recalledContent = toMap(msg.recalledContent);
        m.recallerRole = msg.recallerRole;
        m.recallerUserID = msg.recallerUserID;
        m.mentionedUsers = msg.getMentionIds();
        return m;
    }

    public static GMIMParticipant toParticipant(IMMember member) {
        if (member == null) {
            return null;
        }
        GMIMParticipant p = new GMIMParticipant();
        p.belongingConversationIdentifier = member.conversationId;
        p.userID = member.uid;
        p.role = member.role;
        p.sortOrder = member.sortOrder;
        p.alias = member.alias;
        return p;
    }

    public static GMIMConversationOperationRet toOperationRet(ConversationOpResult result) {
        if (result == null) {
            return null;
        }
        GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
        ret.status = result.status;
        ret.checkCode = result.checkCode;
        ret.checkMessage = result.checkMessage;
        ret.logId = result.logId;
        ret.extraInfo = result.extraInfo;
        return ret;
    }

    public static GMIMSendMessageRet toSendMessageRet(MsgOpResult result) {
        if (result == null) {
            return null;
        }
        GMIMSendMessageRet ret = new GMIMSendMessageRet();
        ret.messageIdentifier = result.messageIdentifier;
        ret.resultCode = result.resultCode;
        ret.checkCode = result.checkCode;
        ret.checkMessage = result.checkMessage;
        ret.logId = result.logId;
        ret.extraInfo = result.extraInfo;
        ret.blockListStatus = result.blockListStatus;
        return ret;
    }

    public static GMIMImage toImage(MsgImgData data) {
        if (data == null) {
            return null;
        }
        GMIMImage image = new GMIMImage();
        // The names differ between the models: originUrl becomes originImageURL, md5 becomes
        // originMD5 and type becomes imageFormat. The preview and thumb sizes and URLs keep their
        // pairing.
        image.originImageURL = data.originUrl;
        image.imageWidth = data.imageWidth;
        image.imageHeight = data.imageHeight;
        image.originMD5 = data.md5;
        image.mimeType = data.mimeType;
        image.imageFormat = data.type;
        image.previewImageWidth = data.previewWidth;
        image.previewImageHeight = data.previewHeight;
        image.previewImageURL = data.previewUrl;
        image.thumbImageWidth = data.thumbWidth;
        image.thumbImageHeight = data.thumbHeight;
        image.thumbImageURL = data.thumbUrl;
        return image;
    }

    /**
     * An image message goes through MsgSendData.constructSendImgMsgData; where its file is gone by
     * now, it keeps the path as its one attachment, so that the send reports the failed upload.
     */
    public static MsgSendData toSendData(GMIMSendMessage message, MediaMsgUploadListener listener) {
        if (message == null) {
            return null;
        }
        String imagePath = message.getImagePath();
        MsgSendData data = null;
        // Only a message with an image path takes the image route; every other message goes to the
        // plain constructor below.
        if (imagePath != null) {
            MsgSendData.ImgSendData img = new MsgSendData.ImgSendData();
            img.path = imagePath;
            // Without oImageInfo an empty GMIMImage is used, so the format, MIME type and every
            // size take its initial values.
            GMIMImage info = message.oImageInfo != null ? message.oImageInfo : new GMIMImage();
            img.type = info.imageFormat;
            img.mimeType = info.mimeType;
            img.thumbWidth = info.thumbImageWidth;
            img.thumbHeight = info.thumbImageHeight;
            img.previewWidth = info.previewImageWidth;
            img.previewHeight = info.previewImageHeight;
            img.realWidth = info.imageWidth;
            img.realHeight = info.imageHeight;
            // The image helper gets the path, sizes, mentions, ext and listener but not
            // message.content, so on this route the content map does not reach the send data.
            data = MsgSendData.constructSendImgMsgData(img, message.mentionedUsers, message.ext, listener);
            // The fallback attachment carries only type, MIME type and local path. Having no
            // remote URL is what makes the send try the upload.
            if (data == null) {
                IMAttachment file = new IMAttachment();
                file.type = img.type;
                file.mimeType = img.mimeType;
                file.localPath = imagePath;
                data = new MsgSendData(message.messageType, toJson(message.content), message.mentionedUsers,
                        Collections.singletonList(file), message.ext, listener);
            }
        }
        // Reached only for a message with no image path, because both image branches above leave
        // data set.
        if (data == null) {
            data = new MsgSendData(message.messageType, toJson(message.content), message.mentionedUsers,
                    null, message.ext, listener);
        }
        // These four fields are set after construction on every route, so none of the constructors
        // needs to take them.
        data.skipRealSend = message.bSkipRealSend;
        data.localExt = message.localExt;
        data.receiverRoleId = message.receiverRoleID;
        data.receiverSDKOpenId = message.receiverSDKOpenID;
        return data;
    }

    /**
     * Each bridge result becomes a count with the same type and short id, and the bridge's counter
     * maps to count. A null list gives null, and an empty list gives an empty list.
     */
    public static List<IMConversationUserCount> toBroadcastConversations(List<GMIMBroadCastRet> rets) {
        if (rets == null) {
            return null;
        }
        List<IMConversationUserCount> counts = new ArrayList<>();
        for (GMIMBroadCastRet ret : rets) {
            IMConversationUserCount count = new IMConversationUserCount();
            count.conversationType = ret.conversationType;
            count.conversationShortId = ret.conversationShortId;
            count.count = ret.counter;
            counts.add(count);
        }
        return counts;
    }

    public static GMIMBroadCastRet toUserCount(IMConversationUserCount count) {
        if (count == null) {
            return null;
        }
        GMIMBroadCastRet ret = new GMIMBroadCastRet();
        ret.conversationType = count.conversationType;
        ret.conversationShortId = count.conversationShortId;
        ret.counter = count.count;
        return ret;
    }

    /**
     * Used for both message content and recalled content; an empty string counts as absent.
     */
    private static Map toMap(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JsonUtils.gson.fromJson(json, Map.class);
    }

    /**
     * Null content stays null rather than becoming the JSON text null.
     */
    private static String toJson(Map content) {
        return content == null ? null : JsonUtils.gson.toJson(content);
    }
}
