package com.em.mobile.service.aidl;

interface EmResourceManagementInterface {
	void HandleConditionResult(String condition);
}
