package com.em.mobile.service.aidl;

interface EmNetStatusInterface {
	void HandleConnectionClosed();
	void HandleLoginConflict();
}
