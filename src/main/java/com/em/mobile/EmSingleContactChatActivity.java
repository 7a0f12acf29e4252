/*
 * An empty subclass that behaves exactly as EmContactChatActivity.
 */
package com.em.mobile;

public class EmSingleContactChatActivity extends EmContactChatActivity{
	

}
