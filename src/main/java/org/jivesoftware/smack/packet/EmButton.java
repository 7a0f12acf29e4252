/*
 * Plain data holder for one button's attributes, with public mutable fields and a nested type
 * naming its resource type.
 */
package org.jivesoftware.smack.packet;

public class EmButton {
	public String id;
	public String cmd;
	public String param;
	public String name;
	public String optype;
	public String outstand;
	public String url;
	public String errurl;
	public String opdata;
	public String uac;
	public Resource resource;
	public static class Resource {
		public String type;
	}
}
