package com.em.mobile.service.aidl;

import com.em.mobile.aidl.EmGroup;

// Declared only so that INetService.aidl can name it. Its Stub and Proxy are hand-written in
// src/main/java; "interface" does not open a line, so the build does not generate it a second time.
/* hand-written */ interface EMGroupInterface {
	void AddGroupInfo(in EmGroup group);
	void DoEnd(String value);
	void DoTicked(String value);
	void GetGroupListInfo(in EmGroup group);
	void ShowGroupInvitation(in EmGroup group);
	void addGroupListOneByOne(String value1, int number, String value2, String value3, String value4);
	void addGroupMemberOneByOne(String value1, String value2, String value3, String value4, String value5, String value6);
	void handleGroupID(String value1, String value2);
}
