package com.em.mobile.service.aidl;

import com.em.mobile.common.CompanyApp;

interface EmSaasInterface {
	void HandleSaasResult(in List<CompanyApp> apps, String version);
}
