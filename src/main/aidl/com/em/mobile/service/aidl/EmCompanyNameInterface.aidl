package com.em.mobile.service.aidl;

import com.em.mobile.common.GlobalConfig;

interface EmCompanyNameInterface {
	void getCompanyName(String name);
	void getCompanyDomainServer(String server);
	void getCompanyURL(String mailUrl);
	void getConferenceUrl(String url, String detailUrl);
	void getHeadPhotoUrl(String url);
	void handleBalanceQueryUrl(String url);
	void handle95040DetailUrl(String url);
	void handleGlobalConfig(in List<GlobalConfig> configs);
}
