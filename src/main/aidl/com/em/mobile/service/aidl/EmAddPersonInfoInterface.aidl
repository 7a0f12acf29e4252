package com.em.mobile.service.aidl;

interface EmAddPersonInfoInterface {
	void HandlePersonInfo(String jid, String name, String mobile, String telephone, String groups, String pinyin, String headPinyin, String flag);
}
