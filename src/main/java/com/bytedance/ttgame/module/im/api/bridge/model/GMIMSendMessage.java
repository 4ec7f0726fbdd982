/*
 * Builds outgoing messages through three static factories (text, image and voice), each filling
 * content and messageType. The image factory rejects an empty or missing path, records dimensions
 * and format in a GMIMImage, and hashes the file to a lowercase MD5 hex string. It also stores the
 * path in localExt under a private key, which getImagePath reads back later.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

@Keep
public class GMIMSendMessage {

    public static final String TAG = "GMIMSendMessage";

    public boolean bSkipRealSend;         ///< 是否跳过真正的 send
    public Map content; ///< 消息content内容, Dict 形式
    public GMIMImage oImageInfo;                  ///< 图片信息
    public int messageType;                   ///< 消息类型，参考GMIMMessageType
    public Map<String, String> ext;       ///< 服务器扩展字段，保存一些自定义信息，前缀trait:代表自定义信息
    public Map<String, String> localExt;          ///< 本地扩展字段，不会和服务器交互，用来存储一些特化的信息，仅sdk内部可见
    public String receiverRoleID;                ///< （单聊）接收者的roleID
    public String receiverSDKOpenID;             ///< （单聊）接收者的SDKOpenID
    public List<Long> mentionedUsers;    ///< @消息id列表，无需@ 时可不传

    /**
     * Shared by constructImageMessage, which writes the path, and getImagePath, which reads it.
     */
    private static final String EXT_KEY_LOCAL_IMAGE_PATH = "a:im_local_image_path";

    /**
     * Returns null when localExt is null, which is the case for text and voice messages built by
     * these factories.
     */
    public String getImagePath() {
        if (localExt != null) {
            return localExt.get(EXT_KEY_LOCAL_IMAGE_PATH);
        }
        return null;
    }

    /**
     * HashMap accepts a null value, so a null text still yields a message whose content maps
     * "text" to null.
     */
    public static GMIMSendMessage constructTextMessage(String text) {
        Map map = new HashMap();
        try {
            map.put("text", text);
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
            return null;
        }
        GMIMSendMessage message = new GMIMSendMessage();
        message.content = map;
        // messageType is fixed per factory: 10001 here, 10003 for images and 20000 for voice.
        message.messageType = 10001;
        return message;
    }

    public static GMIMSendMessage constructImageMessage(String imagePath, int width, int height, String mimeType, String imgType, int thumbWidth, int thumbHeight, int previewWidth, int previewHeight) {
        // Returns null, with no message built, for a null or empty path and for a path whose file
        // does not exist.
        if(TextUtils.isEmpty(imagePath)) {
            return null;
        }
        File imageFile = new File(imagePath);
        if(!imageFile.exists()) {
            return null;
        }
        GMIMSendMessage message = new GMIMSendMessage();

        GMIMImage imageInfo = new GMIMImage();
        imageInfo.imageFormat = imgType;
        imageInfo.mimeType = mimeType;
        // originMD5 can be null if reading the file fails, yet the message is still returned.
        imageInfo.originMD5 = fileToMD5(imagePath);
        imageInfo.imageWidth = width;
        imageInfo.imageHeight = height;
        imageInfo.previewImageWidth = previewWidth;
        imageInfo.previewImageHeight = previewHeight;
        imageInfo.thumbImageWidth = thumbWidth;
        imageInfo.thumbImageHeight = thumbHeight;
        message.oImageInfo = imageInfo;

        // Content holds only the dimensions, as boxed Integer values.
        message.content = new HashMap();
        message.content.put("GMImageWidth", width);
        message.content.put("GMImageHeight", height);

        message.messageType = 10003;

        message.localExt = new HashMap<>();
        // The local path travels in localExt rather than content, so getImagePath can find it.
        message.localExt.put(EXT_KEY_LOCAL_IMAGE_PATH, imagePath);
        return message;
    }

    public static GMIMSendMessage constructVoiceMessage(String voiceId) {
        Map map = new HashMap();
        try {
            map.put("GMVoiceID", voiceId);
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
            return null;
        }
        GMIMSendMessage message = new GMIMSendMessage();
        message.content = map;
        message.messageType = 20000;
        return message;
    }

    /**
     * Reads the file in 1024-byte chunks until read returns -1, feeding only positive counts to
     * the digest. Any exception is logged and gives null. The finally block closes the stream and
     * ignores close errors.
     */
    private static String fileToMD5(String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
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
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (Exception ignore) {}
            }
        }
    }

    private static String convertHashToString(byte[] md5Bytes) {
        if(md5Bytes == null) {
            return null;
        }
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            // Adding 0x100 to the unsigned byte forces three hex digits, and substring(1) keeps
            // the last two with any leading zero. For example, byte 0x0A gives 10 + 256 = 266,
            // which is "10a" and then "0a". A 16-byte MD5 gives 32 characters.
            returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal.toLowerCase();
    }
}
