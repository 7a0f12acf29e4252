/*
 * Callback that passes a company name string to its implementer.
 */
package com.em.mobile.common;

public interface EmCompanyNameInterface {
	public void getCompanyName(String companyName);
}
