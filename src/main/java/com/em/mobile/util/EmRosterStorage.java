/*
 * Backs the Smack roster store with the local chat history database and IndividualSetting. The
 * public list is filled from the database on the first getEntries or getEntryCount call, which
 * also asks the main activity to refresh mobile contacts. After that the list is only reloaded if
 * it is set to null again, so writes through addEntry or addEntrys do not appear in it. The roster
 * version is read from and written to IndividualSetting.
 */
package com.em.mobile.util;

import android.util.Log;

import com.em.mobile.EmMainActivity;
import com.em.mobile.common.IndividualSetting;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.RosterStorage;
import org.jivesoftware.smack.packet.RosterPacket;

public class EmRosterStorage implements RosterStorage {
	public List<RosterPacket.Item> list;

	public EmRosterStorage() {
		super();
	}

	public List<RosterPacket.Item> getEntries() {
		if (list == null) {
			list = EmChatHistoryDbAdapter.getInstance().getRosterItems();
			if (EmMainActivity.instance != null)
				EmMainActivity.instance.refreshMobileContacts();
		}
		return list;
	}

	public RosterPacket.Item getEntry(String user) {
		return null;
	}

	public int getEntryCount() {
		if (list != null)
			return list.size();
		else {
			list = EmChatHistoryDbAdapter.getInstance().getRosterItems();
			if (EmMainActivity.instance != null)
				EmMainActivity.instance.refreshMobileContacts();
			return list.size();
		}
	}

	public String getRosterVersion() {
		IndividualSetting set = IndividualSetting.getInstance();
		return set.getRosterVersion();
	}

	public void setRosterVersion(String version) {
		IndividualSetting set = IndividualSetting.getInstance();
		set.setRosterVersion(version);
	}

	@Override
	public void addEntry(RosterPacket.Item item, String version) {
		// Only items of type both are stored; all other item types are ignored.
		if(item.getItemType()==RosterPacket.ItemType.both){
			// join the group names with "|"
			Iterator<String>s = item.getGroupNames().iterator();
			String group = null;
			// Example: groups Friends and Work build "Friends|Work|", and the substring below
			// removes the trailing bar to leave "Friends|Work"; with no groups, group stays null.
			while(s.hasNext()){
				String group2 = s.next();
				if(group==null){
					group = group2 + "|";
				}else{
					group += group2 + "|";
				}
			}
			if(group != null){
				group = group.substring(0, group.length()-1);
			}
			EmChatHistoryDbAdapter.getInstance().addRosterItem(item.getUser(), item.getName(), item.getMobile(), item.getTelephone(), group);
		}
	}

	@Override
	public void addEntrys(Collection<RosterPacket.Item> items) {
		// Replaces the whole stored roster: old rows are deleted first, and the save-roster flag
		// stays false while the new items are written, becoming true only after addRosterItems
		// returns.
		EmChatHistoryDbAdapter.getInstance().deleteRosterItems();
		IndividualSetting set = IndividualSetting.getInstance();
		set.setSaveRoster(false);
		Log.d("persistentStorage", "start");
		EmChatHistoryDbAdapter.getInstance().addRosterItems(items);
		Log.d("persistentStorage", "end");
		set.setSaveRoster(true);
	}

	@Override
	public void removeEntry(String user) {

	}

	@Override
	public void updateLocalEntry(RosterPacket.Item item) {

	}
}
