/*
 * Callbacks that track a media message's upload, keyed by the message uuid: progress first, then
 * the outcomes of the upload and the URL fetch, each with a success flag.
 */
package com.bytedance.ttgame.module.im.api.listener;

/**
 * 媒体消息上传回调，每个方法都带消息 uuid
 */
public interface MediaMsgUploadListener {
    void onUploadProgress(String uuid);

    void onUploadSuccess(String uuid, boolean success);

    void onUploadFail(String uuid, boolean success);

    void onGetUrlSuccess(String uuid, boolean success);

    void onGetUrlFail(String uuid, boolean success);
}
