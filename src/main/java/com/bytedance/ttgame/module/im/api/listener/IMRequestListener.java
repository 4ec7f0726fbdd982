/*
 * Generic callback that receives either a typed result on success or error info on failure.
 */
package com.bytedance.ttgame.module.im.api.listener;

import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;

/**
 * 请求结果回调
 */
public interface IMRequestListener<T> {
    void onSuccess(T result);

    void onFailure(IMErrorInfo errorInfo);
}
