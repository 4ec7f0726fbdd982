/*
 * Describes an outgoing message, with static factories that set the msgType and build the content
 * JSON for text, voice, emoticon and image messages. The text, voice and image factories return
 * null on failure rather than throwing. The image path checks the file on disk and attaches it as
 * a single IMAttachment with an MD5 hash and size entries in ext. It also writes the real
 * dimensions into content. IMMessage reads those same content and ext keys back on the receiving
 * side.
 */
package com.bytedance.ttgame.module.im.api.model;

import android.text.TextUtils;

import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 消息发送实体
 */
public class MsgSendData {

    public static final String TAG = MsgSendData.class.getSimpleName();

    public int msgType;
    /**
     * 消息内容
     */
    public String content;

    /**
     * 消息@的用户id列表
     */
    public List<Long> mentionedUsers;

    /**
     * 附件列表，详细内容见 {@link MsgSendData.ImgSendData}
     */
    public List<IMAttachment> imAttachments;

    public Map<String, String> ext;
    /**
     * 是否跳过真实发送
     */
    public boolean skipRealSend;

    /**
     * 消息上传监听
     */
    public MediaMsgUploadListener mediaMsgUploadListener;

    /**
     * 本地扩展字段
     */
    public Map<String, String> localExt;

    public String receiverRoleId;

    public String receiverSDKOpenId;

    public MsgSendData() {
    }

    public MsgSendData(int msgType, String content, List<Long> mentionedUsers) {
        // Attachments, ext and the upload listener are all left null.
        this(msgType, content, mentionedUsers, null, null, null);
    }

    public MsgSendData(int msgType, String content, List<Long> mentionedUsers, List<IMAttachment> imAttachments, Map<String, String> ext, MediaMsgUploadListener mediaMsgUploadListener) {
        this.msgType = msgType;
        this.content = content;
        this.mentionedUsers = mentionedUsers;
        this.imAttachments = imAttachments;
        this.ext = ext;
        this.mediaMsgUploadListener = mediaMsgUploadListener;
    }

    /**
     * 构建发送文本消息的消息实体
     *
     * @param text         文本消息文字
     * @param mentionUsers {@link MsgSendData#mentionedUsers}
     * @return 消息实体，构建失败返回null
     */
    public static MsgSendData constructSendTextMsgData(String text, List<Long> mentionUsers) {
        JSONObject jo = new JSONObject();
        try {
            // org.json drops a key whose value is put as null, so a null text produces the content
            // {}. The receiving side then reads an empty string back.
            jo.put("text", text);
        } catch (JSONException e) {
            Timber.tag(TAG).e(e);
            return null;
        }
        String content = jo.toString();
        return new MsgSendData(10001, content, mentionUsers);
    }

    /**
     * 构建发送文本消息的消息实体
     *
     * @param text 要发送的文字
     * @return 消息实体，若要携带@的对象需要调{@link MsgSendData#constructSendTextMsgData(String, List)}
     */
    public static MsgSendData constructSendTextMsgData(String text) {
        return MsgSendData.constructSendTextMsgData(text, null);
    }

    /**
     * 构建发送语音消息的消息实体
     *
     * @param voiceId      语音文件id
     * @param mentionUsers {@link MsgSendData#mentionedUsers}
     * @return 消息实体，构建失败返回null
     */
    public static MsgSendData constructSendVoiceMsgData(String voiceId, List<Long> mentionUsers) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("GMVoiceID", voiceId);
        } catch (JSONException e) {
            Timber.tag(TAG).e(e);
            return null;
        }
        String content = jo.toString();
        return new MsgSendData(20000, content, mentionUsers);
    }

    public static MsgSendData constructSendVoiceMsgData(String voiceId) {
        return constructSendVoiceMsgData(voiceId, null);
    }

    public static MsgSendData constructEmoticonMsgData(Map content) {
        // Each map entry becomes a field of the content JSON. No mentions, attachments or ext are
        // attached.
        JSONObject jo = new JSONObject(content);
        String str = jo.toString();
        return new MsgSendData(20001, str, null);
    }

    public static MsgSendData constructSendImgMsgData(ImgSendData data, List<Long> mentionUsers,
                                                      Map<String, String> ext,
                                                      MediaMsgUploadListener l) {
        // The base image data is built first. A rejected image therefore returns null before
        // mentions, ext or the listener are assigned.
        MsgSendData sendData = constructSendImgMsgData(data);
        if (sendData == null) {
            return null;
        }
        sendData.mentionedUsers = mentionUsers;
        sendData.ext = ext;
        sendData.mediaMsgUploadListener = l;
        return sendData;
    }

    public static MsgSendData constructSendImgMsgData(ImgSendData data,
                                                      MediaMsgUploadListener l) {
        return constructSendImgMsgData(data, null, null, l);
    }

    public static MsgSendData constructSendImgMsgData(ImgSendData data) {
        // Null data, an empty path, or a path to a file that does not exist all return null.
        if (data == null || TextUtils.isEmpty(data.path)) {
            return null;
        }
        File imgFile = new File(data.path);
        if (!imgFile.exists()) {
            return null;
        }

        IMAttachment file = new IMAttachment();
        file.type = data.type;
        file.length = imgFile.length();
        file.localPath = data.path;
        file.mimeType = data.mimeType;
        // The hash is null when the file cannot be read, and the attachment is still built with
        // that null hash.
        file.hash = fileToMD5(data.path);
        file.displayType = "media";

        // 附件从属性
        Map<String, String> ext = new HashMap<>();
        // These size keys are the same ones convertToMsgImgData reads back. Thumbnail and preview
        // URLs are not written here, so they arrive only if something else adds them. An unset
        // size int is written as 0.
        ext.put("s:file_ext_key_need_encrypt", "0"); // 是否需要加密
        ext.put("s:file_ext_key_type", "file_ext_value_type_image"); // 文件类型为图片
        ext.put("s:file_ext_key_thumb_width", String.valueOf(data.thumbWidth)); //图片缩略图宽度
        ext.put("s:file_ext_key_thumb_height", String.valueOf(data.thumbHeight)); // 图片缩略图高度
        ext.put("s:file_ext_key_preview_width", String.valueOf(data.previewWidth)); //图片预览图宽度
        ext.put("s:file_ext_key_preview_height", String.valueOf(data.previewHeight)); // 图片预览图高度
        file.ext = ext;

        // singletonList is immutable, so attachments cannot be added to this message's list later.
        List<IMAttachment> files = Collections.singletonList(file);

        JSONObject json = new JSONObject();
        try {
            // The original dimensions go into content rather than ext, where
            // IMMessage.getImgDataFromContent looks for them.
            json.put("GMImageWidth", data.realWidth); // 图片宽度
            json.put("GMImageHeight", data.realHeight); // 图片高度
        } catch (Exception e) {
            e.printStackTrace();
            Timber.tag(TAG).e(e);
            return null;
        }

        String content = json.toString(); // 必须要为json格式字符串
        MsgSendData msgData = new MsgSendData();
        // Mentions, ext and the listener stay null here and are filled in only by the
        // four-argument overload.
        msgData.msgType = 10003;
        msgData.content = content;
        msgData.imAttachments = files;
        return msgData;
    }

    /**
     * file md5
     */
    private static String fileToMD5(String filePath) {
        // Streams the file in 1 KB chunks into an MD5 digest. Any open, read or algorithm failure
        // is logged and returns null. The stream is closed in every case, and errors from close
        // are ignored.
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // The loop ends once read returns -1. A read that returns 0 bytes adds nothing and
            // just loops again.
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }
            byte[] md5Bytes = digest.digest();
            return convertHashToString(md5Bytes);
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }


    private static String convertHashToString(byte[] md5Bytes) {
        if (md5Bytes == null) {
            return null;
        }
        StringBuilder returnVal = new StringBuilder();
        for (byte md5Byte : md5Bytes) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair. For
            // example, byte 0x0a becomes 10a and then 0a, so a 16-byte MD5 gives 32 characters.
            returnVal.append(Integer.toString((md5Byte & 0xff) + 0x100, 16).substring(1));
        }
        return returnVal.toString().toLowerCase();
    }

    /**
     * Caller-supplied image description in which only path is checked. The width and height values
     * are copied unchanged into the attachment ext or the content JSON.
     */
    public static class ImgSendData {
        public String type; // 附件类型
        public String path;    // 附件路径
        public String mimeType;    // 附件文件MimeType
        public int thumbWidth;  //缩略图宽
        public int thumbHeight; //缩略图高
        public int previewWidth; // 预览图宽
        public int previewHeight; // 预览图高
        public int realWidth; //原图宽
        public int realHeight; //原图高
    }
}
