package com.em.mobile.interfaceimpl.modle;

/**
 * 
 * @desc 类描述：群组状态接口
 */
public interface EmGroupStateImpInterface {
    /**
     * @desc 类描述：HandleGroupStateNewMemberJoinGroup，新成员加入群组通知
     * @param groupNumber:群号；devId:新成员Id；nickName：新成员昵称；color：新成员颜色
     */
    void groupStateNewMemberJoinGroup(String groupNumber, String devId, String nickName, String color);
    /**
     * @desc 类描述：HandleGroupStateChangeNickName，修改核心成员呢称  
     * @param groupNumber:群号；devId:核心成员Id；nickName：核心成员昵称
     */
    void groupStateChangeNickName(String groupNumber, String devId, String nickName);
    /**
     * @desc 类描述：HandleGroupStateMemberLeaveGroup，核心成员离开群组
     * @param groupNumber:群号；devId:离开群核心成员Id
     */
    void groupStateMemberLeaveGroup(String groupNumber, String devId);
    /**
     * @desc 类描述：HandleGroupStateDoTicked，群组结束（群成员由群成员发起），删除数据，UI清空并返回主界面
     */
    void groupStateDoTicked(String groupNumber);
    /**
     * @desc 类描述：HandleGroupStateDoEnd，群组结束（群组存在时长已到），删除数据，UI清空并返回主界面
     */
    void groupStateDoEnd(String groupNumber);
    /**
     * @desc 类描述：HandleGroupStateChangeGroupPublic，修改群组权限
     * @param groupNumber:群号；publicTag:显示权限
     */
    void groupStateChangeGroupPublic(String groupNumber, String publicTag);
    /**
     * @desc 类描述：HandleGroupStateChangeGroupName，修改群组名称
     * @param groupNumber:群号；gName:显示群名称
     */
    void groupStateChangeGroupName(String groupNumber, String gName);
}
