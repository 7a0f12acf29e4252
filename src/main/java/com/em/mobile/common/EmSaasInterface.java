/*
 * Callback that delivers a list of CompanyApp entries to its implementer.
 */
package com.em.mobile.common;

import java.util.List;

public interface EmSaasInterface {
	public void HandleSaasResult(List<CompanyApp> cApp);
}
