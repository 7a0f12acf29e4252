package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * An entry in a user's roster. Each entry contains the JID of the roster user, as well as the nicknames and groups that
 * the user assigned to the entry in their roster.
 *
 */
public class RosterItem implements Parcelable {
	public static final Parcelable.Creator<RosterItem> CREATOR = new Parcelable.Creator<RosterItem>() {
		@Override
		public RosterItem createFromParcel(Parcel source) {
			return new RosterItem(source);
		}

		@Override
		public RosterItem[] newArray(int size) {
			return new RosterItem[size];
		}
	};

	private String user;
	private String name;
	private String mobile;
	private String telephone;
	private List<String> groupNames;
	private String subscription;

	public String getSubscription() {
		return subscription;
	}

	public void setSubscription(String subscription) {
		this.subscription = subscription;
	}

	/**
	 * itemtop is neither written to nor read from the parcel, so it is null on an item rebuilt
	 * from a Parcel.
	 */
	private String itemtop;

	/**
	 * Creates a roster item with the specified data.
	 *
	 * @param user the JID of the roster user.
	 * @param name the nickname of the roster user.
	 */
	public RosterItem(String user, String name, String itemtop) {
		// The JID is stored lowercased, so JIDs that differ only in case hold the same value. A
		// null user throws NullPointerException here.
		this.user = user.toLowerCase();
		this.name = name;
		this.groupNames = new ArrayList<String>();
		this.itemtop = itemtop;
	}

	/**
	 * Creates a roster item with the specified data.
	 *
	 * @param user       the JID of the roster user.
	 * @param name       the nickname of the roster user.
	 * @param groupNames the groups in which to add the user.
	 */
	public RosterItem(String user, String name, String mobile, String telephone, List<String> groupNames, String itemtop) {
		this.user = user.toLowerCase();
		this.name = name;
		this.mobile = mobile;
		this.telephone = telephone;
		// The caller's list is kept, not copied. Later changes by the caller show up here, and
		// addGroupName writes into the caller's list. If the list passed in is unmodifiable, add
		// and remove throw.
		this.groupNames = groupNames;
		this.itemtop = itemtop;
	}

	public String getMobile() {
		return mobile;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getItemTop() {
		return itemtop;
	}

	public String getUser() {
		return user;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns a read-only list of the groups that the user is a member of.
	 *
	 * @return the groups the roster item user belongs to.
	 */
	public List<String> getGroupNames() {
		// A read-only view over the live list, so later add/remove calls show through it. If
		// groupNames is null, this throws.
		return Collections.unmodifiableList(groupNames);
	}

	/**
	 * 添加联系人到组
	 */
	public void addGroupName(String groupName) {
		// Duplicates are not checked, so the same group can appear twice.
		groupNames.add(groupName);
	}

	/**
	 * 从组里移除该联系人
	 */
	public void removeGroupName(String groupName) {
		// List.remove drops only the first matching entry. A name added twice stays once.
		groupNames.remove(groupName);
	}

	/**
	 * Returns an XML string representation of the roster item.
	 *
	 * @return an XML representation of the roster item.
	 */
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// Attributes are written only when non-null, and groups become child elements in list
		// order. For user "a@b", name "Bob" and one group "X" the result is <item jid='a@b'
		// name='Bob'><group>X</group></item>.
		buf.append("<item jid='").append(user).append("'");
		if (name != null) {
			buf.append(" name='").append(StringUtils.escapeForXML(name)).append("'");
		}
		if (mobile != null) {
			buf.append(" mobile='").append(StringUtils.escapeForXML(mobile)).append("'");
		}
		if (telephone != null) {
			buf.append(" telephone='").append(StringUtils.escapeForXML(telephone)).append("'");
		}
		buf.append(">");
		for (String groupName : groupNames) {
			buf.append("<group>").append(StringUtils.escapeForXML(groupName))
					.append("</group>");
		}
		buf.append("</item>");
		return buf.toString();
	}

	private RosterItem(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * groupNames stays null here. getGroupNames, addGroupName, removeGroupName and toXML fail
	 * until readFromParcel fills it.
	 */
	public RosterItem() {
	}

	/**
	 * Order must match writeToParcel. user is taken as written, without lowercasing again. The
	 * group list read back is a new list.
	 */
	public void readFromParcel(Parcel in) {
		user = in.readString();
		name = in.readString();
		mobile = in.readString();
		telephone = in.readString();
		subscription = in.readString();
		groupNames = in.readArrayList(ArrayList.class.getClassLoader());
	}

	/**
	 * A mask of bits which indicate the set of special object types marshalled by the Parcelable.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Flatten this object in to a Parcel.
	 * 
	 * @param dest
	 *            The Parcel in which the object should be written.
	 * @param flags
	 *            Additional flags about how the object should be written. May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// subscription travels but itemtop does not.
		dest.writeString(user);
		dest.writeString(name);
		dest.writeString(mobile);
		dest.writeString(telephone);
		dest.writeString(subscription);
		dest.writeList(groupNames);
	}
}
