/*
 * Plain data holder for one message attachment: its type, size, local path, MIME type, hash,
 * display type, remote URL and extra keyed properties.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.Map;

/**
 * 消息附件
 */
public class IMAttachment {
    public String type;
    public long length;
    public String localPath;
    public String mimeType;
    public String hash;
    public String displayType;
    /**
     * 附件从属性，如 s:file_ext_key_thumb_url
     */
    public Map<String, String> ext;
    public String remoteUrl;
}
