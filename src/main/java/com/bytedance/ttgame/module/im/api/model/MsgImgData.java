/*
 * Plain holder for an image message: the original URL, local path, type, MIME type and MD5, plus a
 * URL and pixel size for the thumbnail and for the preview, and the full image's size.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * 图片消息的图片数据
 */
public class MsgImgData {
    public String originUrl;
    public String localPath;
    public String type;
    public String mimeType;
    public String md5;
    public String thumbUrl;
    public int thumbWidth;
    public int thumbHeight;
    public String previewUrl;
    public int previewWidth;
    public int previewHeight;
    public int imageWidth;
    public int imageHeight;
}
