/*
 * Plain holder of a conversation's name, description, icon, notice, owner uid and extra keyed
 * properties.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.Map;

/**
 * 会话静态基础信息，所有成员可见
 */
public class IMConversationCoreInfo {
    public String name;
    public String desc;
    public String icon;
    public String notice;
    public long owner;
    public Map<String, String> ext;
}
