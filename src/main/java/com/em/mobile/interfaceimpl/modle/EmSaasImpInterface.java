/*
 * Callback contract for company app lists relayed by EmSaasInfoManager.
 */
package com.em.mobile.interfaceimpl.modle;

import com.em.mobile.common.CompanyApp;

import java.util.List;

public interface EmSaasImpInterface {

	void handleSaasResult(List<CompanyApp> arg0, String arg1);
}
