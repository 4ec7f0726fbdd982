/*
 * Single no-argument callback raised when the token is no longer valid.
 */
package com.bytedance.ttgame.module.im.api.listener;

/**
 * token 失效回调
 */
public interface TokenListener {
    void onTokenInvalid();
}
