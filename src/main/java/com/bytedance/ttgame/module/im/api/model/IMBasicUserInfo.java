/*
 * Plain holder of a user's nickname, portrait and extra info, with snake_case fields and matching
 * getters; IMDetailUserInfo extends it with detailed extra info.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * 用户基础信息
 */
public class IMBasicUserInfo {
    public String nick_name;
    public String portrait;
    public String basic_ext_info;

    public String getNick_name() {
        return nick_name;
    }

    public String getPortrait() {
        return portrait;
    }

    public String getBasic_ext_info() {
        return basic_ext_info;
    }
}
