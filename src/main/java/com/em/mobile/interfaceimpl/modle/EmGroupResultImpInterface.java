package com.em.mobile.interfaceimpl.modle;

import com.em.mobile.aidl.EmGroup;

/**
 * Group result callbacks passed on by EmGroupResultManager. Each method gets the matching
 * EMGroupInterface callback unchanged.
 */
public interface EmGroupResultImpInterface {

    /**
     * @param id
     * @param sname
     * @param account
     * @desc 类描述：AddGroupMemberOneByOne 显示存储一条群成员记录
     *       id:群组id sname:群成员名称 account：群成员登录账号
     */
    void addGroupMemberOneByOne(String id, String sname, String account,
            String key, String memberLevel, String color);

    /**
     * @param id
     * @param schedule
     * @param name
     * @param leaderid
     * @param owneruser
     * @desc 类描述：AddGroupListOneByOne 显示一条群组记录
     *       id:群组id schedule：群组计划任务id name:群组名称 leaderid：群组队长id
     *       owneruser：群主用户名
     */
    void addGroupListOneByOne(String id, int schedule, String name,
            String leaderid, String owneruser);

    /**
     * @param group
     * @desc 类描述：GetGroupListInfo 显示所有群组
     */
    void getGroupListInfo(EmGroup group);

    /**
     * @param group
     * @desc 类描述：ShowGroupInvitation 群组邀请
     */
    void showGroupInvitation(EmGroup group);

    /**
     * @param group
     * @desc 类描述：AddGroupInfo 显示一条群组记录
     */
    void addGroupInfo(EmGroup group);

    /**
     * @desc 类描述：DoTicked，群组结束（群成员由群成员发起），删除数据，UI清空并返回主界面
     */
    void doTicked(String param);

    /**
     * @desc 类描述：DoEnd，群组结束（群组存在时长已到），删除数据，UI清空并返回主界面
     */
    void doEnd(String param);
    
    /**
     * Receives the answer to EmGroupResultManager.getGroupId; sError and sId are passed on as
     * EmNetManager gives them.
     */
    void handleGroupId(String sError, String sId);
}
