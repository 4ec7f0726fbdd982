/*
 * Result holder for message operations. It carries the SDK result code, the backend check code and
 * message, an SDK note, a log id, a message identifier and a block-list status.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * 封装消息相关操作的返回结果
 */
public class MsgOpResult {
    public MsgOpResult() {
    }

    /**
     * Delegates with extraInfo set to null. In every constructor, messageIdentifier, logId and
     * blockListStatus keep their default values.
     */
    public MsgOpResult(int resultCode, long checkCode, String checkMsg) {
        this(resultCode, checkCode, checkMsg, null);
    }

    public MsgOpResult(int resultCode, long checkCode, String checkMsg, String extraInfo) {
        this.resultCode = resultCode;
        this.checkCode = checkCode;
        this.checkMessage = checkMsg;
        this.extraInfo = extraInfo;
    }

    public String messageIdentifier;

    /**
     * 结果码
     */
    public int resultCode;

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

    /**
     * im后端check得出的拉黑状态
     */
    public int blockListStatus;
}
