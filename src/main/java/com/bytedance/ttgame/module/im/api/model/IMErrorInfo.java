package com.bytedance.ttgame.module.im.api.model;

/**
 * IM错误码
 */
public class IMErrorInfo {

    /**
     * 结果码
     */
    public int code;

    /**
     * 用于请求后台的log，辅助定位问题
     */
    public String logId;

    /**
     * IMRequestListener回调的status
     */
    public int status;

    /**
     * 后端给的replycode, 表示: errMsg 错误原因
     */
    public long checkCode;
    /**
     * 后端给的replymsg
     */
    public String checkMsg;

    /**
     * sdk 给的额外错误说明
     */
    public String extraInfo;



}
