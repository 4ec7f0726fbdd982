/*
 * Message entity whose public fields carry server and local state, plus helpers that parse those
 * fields. The content string is JSON, and getFromContent pulls one key out of it; the text, voice
 * and image helpers build on that. Mentions come from a comma-separated id list in ext, which
 * feeds both the text-with-mentions output and isSelfMentioned. The methods that need the current
 * user or send a recall look up IIMService through ModuleManager on each call. When that service
 * is absent they return false or skip the call.
 */
package com.bytedance.ttgame.module.im.api.model;

import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.sdk.module.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 消息实体
 */
public final class IMMessage {
    /**
     * 数据库RowId
     */
    public long rowid;

    /**
     * 会话id
     */
    public String conversationId;

    /**
     * 会话短 id
     */
    public long conversationShortId;

    /**
     * 发送者id
     */
    public long sender;

    /**
     * @deprecated 暂没使用，未来可能会废弃使用
     */
    @Deprecated
    public int conversationType;

    /**
     * @deprecated 暂时不支持不同uid的切换
     */
    @Deprecated
    public String secSender;

    /**
     * 消息uuid
     */
    public String uuid;

    /**
     * 服务端唯一id
     */
    public long msgId;

    /**
     * 服务端会话内有序的id
     */
    public long index;

    /**
     * 会话内有序的id，用于排序
     *
     * @see IMMessage#index
     */
    public long orderIndex;

    /**
     * 消息版本
     */
    public long version;

    /**
     * 消息本地状态
     */
    public int msgStatus;

    /**
     * 消息是否已读
     */
    public boolean read;

    /**
     * 消息类型
     */
    public int msgType;

    /**
     * 不同消息类型的消息内容
     */
    public String content;

    /**
     * 附件列表，包括文件、图片等
     */
    public List<IMAttachment> attachments;

    /**
     * 自定义field
     */
    public Map<String, String> ext;

    /**
     * 本地扩展信息
     */
    public Map<String, String> localExt;

    /**
     * 是否是已被服务端删除的消息
     */
    public boolean deleted;

    /**
     * 该消息是否被撤回
     */
    public boolean recalled;

    /**
     * 撤回用户id
     */
    public long recallerUserID;

    /**
     * 撤回用户在群内角色，0 为普通用户
     */
    public long recallerRole;

    /**
     * 当该消息为撤回消息类型时，存储被撤回的消息内容
     */
    public String recalledContent;

    /**
     * 服务端是否启用
     */
    public boolean svrEnabled;

    /**
     * 消息创建时间
     */
    public long createdAt;

    /**
     * 添加一个用户信息
     */
    public IMBasicUserInfo mIMBasicUserInfo;

    /**
     * 角色ID
     */
    public String receiverRoleId;

    /**
     * sdkopenid
     */
    public String receiverSDKOpenId;


    /**
     * 判断消息是否是自己的
     *
     * @return true：自己发的，false：别人发送的
     */
    public boolean isSelfSend() {
        // The service is resolved on every call. With no registered service, no message counts as
        // self-sent.
        IIMService imService = (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
        return imService != null && imService.getCurrentUid() == sender;
    }


    /**
     * Reads a single key from this message's content JSON. The null and error results are those of
     * the private overload.
     */
    public String getFromContent(String key) {
        return getFromContent(content, key);
    }

    /**
     * Returns null only when key or content is null. Content that is not JSON, or that lacks the
     * key, returns an empty string, because the JSONException is logged and the initial value is
     * kept.
     */
    private String getFromContent(String content, String key) {
        if (key == null || content == null) return null;
        String value = "";
        try {
            JSONObject jo = new JSONObject(content);
            value = jo.getString(key);
        } catch (JSONException e) {
            Timber.tag("IMMessage").e(e);
        }
        return value;
    }

    /**
     * 获取文本消息的text字段
     * <p>
     * 注: 通过该接口只获取text文本，不会获取被@用户
     * 如果要获取对应被@用户信息, 请使用 {@link #getTextFromContent(boolean)}
     *
     * @return 文本消息内容
     */
    public String getTextFromContent() {
        return getTextFromContent(false);
    }

    /**
     * 获取文本消息中的内容，包括文本和被@的用户
     * @param carryInform 是否携带被@的用户
     * @return 文本消息中的内容
     */
    public String getTextFromContent(boolean carryInform) {
        return getTextFromContent(content, carryInform);
    }

    /**
     * 获取被撤回的文本消息text字段
     * <p>
     * 注: 通过该接口只获取text文本，不会获取被@用户
     * 如果要获取对应被@用户信息, 请使用 {@link #getRecallTextFromContent(boolean)}
     *
     * @return 撤回消息中被撤回的文本消息内容
     */
    public String getRecallTextFromContent() {
        return getRecallTextFromContent(false);
    }

    /**
     * 获取被撤回的文本消息中的内容，包括文本和被@的用户
     * @param carryImform 是否携带被@的用户
     * @return 文本消息中的内容
     */
    public String getRecallTextFromContent(boolean carryImform) {
        // Same parsing as normal text, but run over recalledContent instead of content.
        return getTextFromContent(recalledContent, carryImform);
    }

    /**
     * 获取该文本消息中的内容，包括文本和被@的用户
     * @param content 消息里的content内容
     * @param carryInform 是否携带被@的用户
     * @return 文本消息中的内容
     */
    public String getTextFromContent(String content, boolean carryInform) {
        // text is null only when content is null. Malformed JSON or a missing text key yields an
        // empty string.
        String text = getFromContent(content, "text");
        if (carryInform) {
            // Mentions are appended only when requested and when ext holds the mention key.
            // Otherwise the bare text is returned unchanged.
            List<Long> mentionIds = getMentionIds();
            if(mentionIds != null) {
                StringBuilder result = new StringBuilder();
                // Null content gives no text, so only the mentions are appended.
                if (text != null) {
                    result.append(text);
                }
                for (long id : mentionIds) {
                    // Id 0 renders as the all-members label and any other id as its number. For
                    // example, text hi with ids [0, 42] gives hi@所有人@42.
                    String name = (id == 0 ? "所有人" : id + "");
                    result.append("@").append(name);
                }
                return result.toString();
            }
        }
        return text;
    }

    /**
     * 获取语音消息的语音文件id
     *
     * @return 语音文件id
     */
    public String getVoiceIdFromContent() {
        // The voice id sits under the GMVoiceID key, the same key MsgSendData writes when it
        // builds voice messages.
        return getFromContent("GMVoiceID");
    }

    /**
     * 获取图片消息的图片文件数据
     *
     * @return {@link MsgImgData}
     */
    public MsgImgData getImgDataFromContent() {
        // Only the first attachment is used. A null or empty attachment list returns null.
        if (attachments != null && !attachments.isEmpty()) {
            MsgImgData imgData = convertToMsgImgData(attachments.get(0));
            if (!TextUtils.isEmpty(content)) {
                try {
                    // The real dimensions come from the GMImageWidth and GMImageHeight keys in
                    // content. If content is not JSON, the error is logged and both stay
                    // unchanged. If only the height is missing, the width is already assigned and
                    // the height keeps its prior value.
                    JSONObject jo = new JSONObject(content);
                    imgData.imageWidth = jo.getInt("GMImageWidth");
                    imgData.imageHeight = jo.getInt("GMImageHeight");
                } catch (JSONException e) {
                    Timber.tag("IMMessage").e(e);
                }
            }
            return imgData;
        }
        return null;
    }

    /**
     * Copies the core attachment fields. When ext is present, it also copies the thumbnail and
     * preview URLs and sizes; a size missing from ext is read with 0 passed as the fallback to
     * NumberUtils.getInteger.
     */
    public static MsgImgData convertToMsgImgData(IMAttachment attachment) {
        if (attachment == null) {
            return null;
        }
        MsgImgData data = new MsgImgData();
        data.originUrl = attachment.remoteUrl;
        data.localPath = attachment.localPath;
        data.type = attachment.type;
        data.mimeType = attachment.mimeType;
        data.md5 = attachment.hash;
        Map<String, String> ext = attachment.ext;
        if (ext != null) {
            data.thumbUrl = ext.get("s:file_ext_key_thumb_url");
            data.thumbHeight = NumberUtils.getInteger(ext.get("s:file_ext_key_thumb_height"), 0);
            data.thumbWidth = NumberUtils.getInteger(ext.get("s:file_ext_key_thumb_width"), 0);
            data.previewUrl = ext.get("s:file_ext_key_preview_url");
            data.previewHeight = NumberUtils.getInteger(ext.get("s:file_ext_key_preview_height"), 0);
            data.previewWidth = NumberUtils.getInteger(ext.get("s:file_ext_key_preview_width"), 0);
        }
        return data;
    }

    /**
     * The ext key that holds mention ids as one comma-separated string, for example 0,42.
     */
    public static final String EXT_KEY_MENTIONED_USERS = "s:mentioned_users";

    /**
     * 获取消息@的所有用户
     *
     * @return 如果消息不包含@用户，返回null，否则返回被@用户id列表
     */
    public List<Long> getMentionIds() {
        // Returns null when the key is absent or its value is null. A present value whose items
        // all fail to parse gives an empty list, not null.
        if (ext == null || !ext.containsKey(EXT_KEY_MENTIONED_USERS)) {
            return null;
        }
        String ids = ext.get(EXT_KEY_MENTIONED_USERS);
        if(ids == null) {
            return null;
        }
        String[] items = ids.split(",");
        List<Long> longIds = new ArrayList<>();
        for (String item : items) {
            try {
                // Items that fail to parse are logged and skipped. For example, 12,,34 or 12, 34
                // (the space breaks parseLong) both keep only 12, and 12,,34 also keeps 34.
                long id = Long.parseLong(item);
                longIds.add(id);
            } catch (Exception e) {
                Timber.e("IMMessage", e);
            }
        }
        return longIds;
    }

    public boolean isSelfMentioned() {
        List<Long> mentionIds = getMentionIds();
        if (mentionIds == null) {
            return false;
        }
        IIMService imService = (IIMService) ModuleManager.INSTANCE
                .getService(IIMService.class);
        if (imService == null) {
            return false;
        }
        long selfId = imService.getCurrentUid();
        // The long selfId is autoboxed to Long, so contains compares by value. A mention of id 0
        // matches only when the current uid is itself 0.
        return mentionIds.contains(selfId);
    }

    /**
     * 该接口支持撤消已发送出去的消息，方便用户撤消已发送错误的消息
     *
     * @param listener 请求回调
     */
    public void recallMessage(IMRequestListener<IMMessage> listener) {
        IIMService imService = (IIMService) ModuleManager.INSTANCE
                .getService(IIMService.class);
        // Without the service the call returns silently, and the listener is never invoked.
        if (imService == null) {
            return;
        }
        imService.recallMessage(conversationId, uuid, listener);
    }

    /**
     * 根据发送回包的 check code 得出拉黑状态，0 为未知
     */
    public int getBlockListStatus() {
        // Only a message whose msgStatus is 3 and whose localExt holds the send check code is
        // examined. Every other path returns 0.
        if (msgStatus == 3
                && localExt != null
                && localExt.containsKey("s:send_response_check_code")) {
            String imBlockResponseCodeContent = localExt.get("s:send_response_check_code");
            if (!TextUtils.isEmpty(imBlockResponseCodeContent)) {
                try {
                    int imBlockResponseCode = Integer.parseInt(imBlockResponseCodeContent);
                    // Check codes -1, -2 and -3 map to statuses 1, 2 and 3. For example, a stored
                    // -2 yields 2 and a stored 5 yields 0, while a non-numeric value is logged and
                    // yields 0.
                    switch (imBlockResponseCode) {
                        case -1:

                            return 1;
                        case -2:

                            return 2;
                        case -3:

                            return 3;

                        default:
                            return 0;
                    }
                } catch (Exception e) {
                    Timber.e("IMMessage", e);
                    return 0;
                }
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
