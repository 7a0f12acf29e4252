/*
 * Applies the result of a finish request on the owner screen. A result code of "0" resets the
 * conference state, stops both timers, clears member states and redraws; a missing or other result
 * shows a failure toast and restores the launch view to the given status.
 */
package com.em.mobile.comference;

import com.em.mobile.R;
import com.em.mobile.comference.bean.Result;

class FinishConferenceRunnable implements Runnable {
	final EmConferenceMainUI owner;
	final Result result;
	final int status;

	FinishConferenceRunnable(EmConferenceMainUI o, Result result, int status) {
		this.owner = o;
		this.result = result;
		this.status = status;
	}

	public void run() {
		if (result != null && "0".equals(result.getResult())) {
			EmConferenceMainUI.confereceState = 0;
			owner.launch.setState(0);
			if (owner.timer != null) {
				owner.timer.stop();
			}
			if (owner.outTimetimer != null) {
				owner.outTimetimer.cancel();
			}
			if (EmConferenceMainUI.conferenceListStates != null) {
				EmConferenceMainUI.conferenceListStates.clear();
			}
			if (EmConferenceMainUI.confereceState != null) {
				EmConferenceMainUI.confereceState = 0;
			}
			owner.refreshConferenceListState(false, 0);
		} else {
			owner.showToast(R.string.finish_meeting_failed);
			owner.launch.setState(status);
		}
	}
}
