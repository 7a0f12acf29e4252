package com.em.mobile.packet;

/**
 * Plain holder for one configuration entry gathered into EmCompanyName's list.
 */
public class EmConfig {
	public String name;
	public String AppDesc;
	public String appType;
	public String appurl;
	public String joinedmax;
	public String createmax;
	public String usermax;
}
