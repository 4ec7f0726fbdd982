/*
 * Plain result holder for conversation operations. It carries the SDK status code, the backend
 * check code and message, an SDK note and a log id, all as public mutable fields.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * 封装会话相关操作的返回结果
 */
public class ConversationOpResult {

    /**
     * Only the status is set here, so checkCode stays 0 and all three strings stay null.
     */
    public ConversationOpResult(int resultCode) {
        this.status = resultCode;
    }

    public ConversationOpResult(int resultCode, long checkCode, String checkMsg, String extraInfo) {
        this.status = resultCode;
        this.checkCode = checkCode;
        this.checkMessage = checkMsg;
        this.extraInfo = extraInfo;
    }

    /**
     * 结果码
     */
    public int status;

    /**
     * 后端给的replycode, 表示: errMsg 错误原因
     */
    public long checkCode;
    /**
     * 后端给的replymsg
     */
    public String checkMessage;

    /**
     * sdk 给的额外错误说明
     */
    public String extraInfo;

    /**
     * 用于请求后台的log，辅助定位问题
     */
    public String logId;
}
