/*
 * Callback contract for roster data relayed by EmRosterManager.
 */
package com.em.mobile.interfaceimpl.modle;

import com.em.mobile.aidl.RosterItem;

import java.util.List;

public interface EmRosterImpInterface {

	public void handleRosterInfo( List<RosterItem> arg0, int arg1);
}
