/*
 * Carries a received message, plus helpers that read typed values out of its loosely typed content
 * map. Text and voice ids are read straight from content under the keys GMIMSendMessage writes.
 * Image details are not stored here: getImage asks the IM service for the loaded IMMessage by
 * conversation and message id and copies its image data into a new GMIMImage.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import androidx.annotation.Keep;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgImgData;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

@Keep
public class GMIMMessage {
    public String messageID;                  ///< 消息 uuid，唯一
    public long serverMessageID;              ///< index，会话中唯一，用来加载消息；没发出去之前是0
    public String belongingConversationIdentifier;                   ///< 消息所属信箱的 uuid
    public long sender;                 ///< 发送者 id
    public GMIMSenderProfile senderProfile;           ///< 发送者的扩展信息，主要是为了方便展示
    public int messageType;                   ///<  消息类型，参考GMIMMessageType
    public Map content;                ///< 消息内容，如文本只有{"text":"content"}
    public long createdAt;                    ///< 创建时间/发送时间，服务器设置
    public int status;                    ///<  消息状态，参考GMIMMessageSentStatus
    public Map<String, String> localExt;          ///< 本地扩展字段，不会和服务器交互，用来存储一些特化的信息，仅sdk内部可见
    public Map<String, String> ext;       ///< 服务器扩展字段，保存一些自定义信息及需要共用的信息，前缀trait:代表自定义信息
    public boolean recalled;                  ///< 是否被撤回
    public Map recalledContent;        ///< 被撤回消息的撤回信息，如撤回人姓名，撤回理由等
    public long recallerRole;                ///<  撤回原因（身份），参考GMIMMessageRecallerRole
    public long recallerUserID;               ///< 撤回者ID
    public List<Long> mentionedUsers; ///< @人列表
    int blockListStatus;                    // [API] api 屏蔽名单 0: 未加入过, 1: 加入过, 2: 离开过

    public String getTextContent() {
        // Reads the "text" key, the same key GMIMSendMessage.constructTextMessage puts into
        // content.
        return getFromContent(content, "text");
    }

    public String getVoiceId() {
        // Reads "GMVoiceID", the key GMIMSendMessage.constructVoiceMessage writes.
        return getFromContent(content, "GMVoiceID");
    }

    public GMIMImage getImage() {
        // Returns null when no IIMService is obtained from the module manager, so callers must
        // handle a missing image.
        IIMService service = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        if (service == null) {
            return null;
        }
        // Needs both belongingConversationIdentifier and messageID to be set on this object, since
        // the loaded message is looked up by that pair.
        IMMessage msg = service.getLoadMessage(belongingConversationIdentifier, messageID);
        if (msg == null) {
            return null;
        }

        MsgImgData data = msg.getImgDataFromContent();
        if (data == null) {
            return null;
        }

        // Builds a new object field by field on each call; note that data.type becomes
        // imageFormat.
        GMIMImage image = new GMIMImage();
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
     * Returns null for a null key or map, and also for an absent key, because Map.get then yields
     * null. A value that is not a String throws ClassCastException, which is logged, and the
     * method then returns "". For example, an Integer stored under "text" gives "".
     */
    private static String getFromContent(Map content, String key) {
        if (key == null || content == null) {
            return null;
        }
        String value = "";
        try {
            value = (String) content.get(key);
        } catch (Exception e) {
            Timber.tag("GMIMMessage").e(e);
        }
        return value;
    }
}
