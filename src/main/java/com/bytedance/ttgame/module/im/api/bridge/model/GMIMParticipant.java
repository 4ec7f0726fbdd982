/*
 * One conversation member: owning conversation id, user id, role, sort position and group alias.
 * alias and role match the values that setMemberName and setMemberRole take.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import androidx.annotation.Keep;

@Keep
public class GMIMParticipant {
    public String belongingConversationIdentifier;                   ///< 参与者所属信箱的 uuid
    public long userID;                 ///< 用户id
    public long role;                 ///< 用户身份，参考GMIMParticipantRole，普通成员、管理员、群主
    public long sortOrder;                    ///< 用户顺序，用于人员排序
    public String alias;                    ///< 用户群昵称
}
