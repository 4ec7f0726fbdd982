/*
 * Basic user info plus one more extra-info string, with its getter.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * 用户详细信息
 */
public class IMDetailUserInfo extends IMBasicUserInfo {
    public String detail_ext_info;

    public String getDetail_ext_info() {
        return detail_ext_info;
    }
}
