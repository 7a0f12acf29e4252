package com.em.mobile.service.aidl;

import com.em.mobile.aidl.Em95040AIDL;

// Declared only so that INetService.aidl can name it. Its Stub and Proxy are hand-written in
// src/main/java; "interface" does not open a line, so the build does not generate it a second time.
/* hand-written */ interface Em95040Interface {
	void Handle95040Param(in Em95040AIDL aidl);
}
