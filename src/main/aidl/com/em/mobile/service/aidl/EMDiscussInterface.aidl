package com.em.mobile.service.aidl;

import com.em.mobile.aidl.EmDiscuss;
import com.em.mobile.aidl.EmDiscussItem;

// Declared only so that INetService.aidl can name it. Its Stub and Proxy are hand-written in
// src/main/java; "interface" does not open a line, so the build does not generate it a second time.
/* hand-written */ interface EMDiscussInterface {
	void AddDiscussMember(in EmDiscussItem item);
	void GetDiscussListInfo(in EmDiscuss discuss);
	void addDiscussListOneByOne(String value1, int number1, String value2, String value3, int number2, String value4, String value5, String value6, String value7, String value8);
	void addDiscussMemberOneByOne(String value1, String value2, String value3);
	void handleInvite(String value1, String value2);
	void handleQuitDiscuss(String value1, String value2, String value3);
	void updateDiscussInfoTopic(String value1, String value2);
}
