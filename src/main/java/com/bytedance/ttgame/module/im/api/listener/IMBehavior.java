package com.bytedance.ttgame.module.im.api.listener;

import java.util.Map;

/**
 * 一些行为提供外部调用这的反馈，强定制场景用这个做扩展
 */
public abstract class IMBehavior {

    /**
     * token 失效触发。
     */
    public void onTokenInvalid() {}

    /**
     * 登录结果回调。
     *
     * @param isSuccess 是否登录成功
     * @param status 如果登录失败，状态码
     */
    public void onLogin(boolean isSuccess, long status) {
    }

    /**
     * The default returns null, so no extra common headers are supplied unless a subclass
     * overrides this.
     */
    public Map<String, String> getRequestCommonHeader() {
        return null;
    }

    /**
     * 初始化回调，包含会话列表初始化与个人信箱初始化
     *
     * @param isSuccess 成功与失败
     * @param stage 初始化阶段
     */
    public void onIMInitResult(int isSuccess, int stage) {
    }


    /**
     * Reports paged init progress as a total and a current count, alongside the success flag.
     */
    public void onIMInitPageResult(int isSuccess, long imPageTotalCount, long imPageCurCount) {
    }


    /**
     * 发送事件诸如 pull_msg 事件
     */
    public void onPullMsg(int code, int inboxType) {}

    /**
     * 发送 global pulling 的时候被回调
     */
    public void onGlobalPulling(int code, int inboxType) {}


    /**
     * 各种访问db的方法回调这个，方便各个业务线的打日志。
     */
    public void doDBProxy() {}


    /**
     * 用户 secUid
     */
    public String getSecUid() {
        // The default returns null; subclasses that know the user's secUid override this.
        return null;
    }

    /**
     * 初始化消息列表
     */
    public void onInboxInitMessageEnd(int success) {}
    public void onInitMessageEnd() {}

    /**
     * 初始化列表
     */
    public void onInboxInitEnd(int success) {}
    public void onInitEnd() {}
}
