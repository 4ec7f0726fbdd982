package com.bytedance.ttgame.module.im.api.bridge.model;

import androidx.annotation.Keep;

/**
 * Sizes for origin, preview and thumb are separate fields. Senders fill sizes and format, and
 * originImageURL comes only from received messages.
 */
@Keep
public class GMIMImage {

    ///< 图片原图url，发送时无需设置，收信时从 GMIMMessage 里获取
    public String originImageURL;
    ///< 图片视觉宽度
    public int imageWidth;
    ///< 图片视觉高度
    public int imageHeight;
    ///< 图片md5
    public String originMD5;
    ///< 图片mimeType
    public String mimeType;
    ///< 图片图片格式
    public String imageFormat;
    ///< 预览图宽度
    public int previewImageWidth;
    ///< 预览图高度
    public int previewImageHeight;
    ///< 预览图url
    public String previewImageURL;
    ///< 缩略图宽度
    public int thumbImageWidth;
    ///< 缩略图高度
    public int thumbImageHeight;
    ///< 缩略图url
    public String thumbImageURL;
}
