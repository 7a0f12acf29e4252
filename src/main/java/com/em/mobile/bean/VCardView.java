/*
 * Groups a VCard with its image and text views, online flag and jid.
 */
package com.em.mobile.bean;

import android.widget.ImageView;
import android.widget.TextView;

import org.jivesoftware.smackx.packet.VCard;

public class VCardView {
	public VCard vcard;
	public ImageView headView;
	public TextView signView;
	public boolean isOnline;
	public String jid;
}
