/*
 * Backs the roster library's storage hooks with the app's database. Entries are read from the
 * database once and cached in a list until clearList drops it, while additions and removals go
 * straight to the database and leave that cache as it is. The roster version is kept in the
 * service settings. A full roster result replaces every stored item, while a SET push adds items
 * on top of the existing ones.
 */
package com.em.mobile.service;

import android.util.Log;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.RosterStorage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;

public class EmRosterStorage implements RosterStorage {

  /**
   * Cache filled by the first getEntries or getEntryCount call; null means it has not been loaded
   * yet.
   */
  List<RosterPacket.Item> list;

  @Override
  public List<RosterPacket.Item> getEntries() {
    if (list != null) {
      return list;
    }
    list = EmServiceDbAdapter.getInstance().getRosterItems();
    return list;
  }

  @Override
  public int getEntryCount() {
    if (list != null) {
      return list.size();
    }
    list = EmServiceDbAdapter.getInstance().getRosterItems();
    return list.size();
  }

  @Override
  public String getRosterVersion() {
    return EmServiceSetting.getInstance().getRosterVersion();
  }

  @Override
  public RosterPacket.Item getEntry(String jid) {
    return null;
  }

  @Override
  public void setRosterVersion(String version) {
    EmServiceSetting.getInstance();
    EmServiceSetting.setRosterVersion(version);
  }

  @Override
  public void addEntry(RosterPacket.Item itm, String version) {
    // Each item is stored with the current user's JID as its owner.
    String mine = EmNetManager.getNetManagerInstance().getUserJid();
    // group names joined with '|'
    String gnames = null;
    // Groups A and B are stored as "A|B", and an item with no groups stores null.
    for (String g : itm.getGroupNames()) {
      if (gnames == null) {
        gnames = g + "|";
      } else {
        gnames += g + "|";
      }
    }
    if (gnames != null) {
      gnames = gnames.substring(0, gnames.length() - 1);
    }
    EmServiceDbAdapter.getInstance().addRosterItem(mine, itm.getUser(), itm.getName(), itm.getMobile(), itm.getTelephone(), itm.getItemTop(), gnames, itm.getAsk(), itm.getSubscription(), false);

  }

  @Override
  public void removeEntry(String entry) {
    EmServiceDbAdapter.getInstance().deleteRosterItem(entry);
  }

  @Override
  public void updateLocalEntry(RosterPacket.Item entry) {
  }

  @Override
  public void addEntrys(Collection<RosterPacket.Item> rosteritems, IQ.Type type) {

    // Any non-null type other than SET, such as RESULT, wipes the stored roster first; a null type
    // wipes nothing.
    if (type != null && !type.equals(IQ.Type.SET)) {
      EmServiceDbAdapter.getInstance().deleteRosterItems();
    }

    EmServiceSetting s = EmServiceSetting.getInstance();
    // The save-roster flag is false while the batch is being written and is set back to true once
    // it finishes.
    s.setSaveRoster(false);

    Log.d("persistentStorage", "start");
    // The boolean passed differs by type: false for a SET push and true otherwise, including for a
    // null type.
    if (IQ.Type.SET.equals(type)) {
      EmServiceDbAdapter.getInstance().addRosterItems(rosteritems, false);
    } else {
      EmServiceDbAdapter.getInstance().addRosterItems(rosteritems, true);
    }

    Log.d("persistentStorage", "end");

    s.setSaveRoster(true);
  }

  @Override
  public void clearList() {
    // Clears and drops the cache, so the next read loads the entries from the database again.
    if (list != null) {
      list.clear();
      list = null;
    }
  }

}
