/*
 * Logs into the conference service with the stored name and password and then asks for the balance
 * using the returned user sign. It runs on its own thread, started from EmMineActivity.onResume,
 * and hands the formatted balance to the screen through its UI handler.
 */
package com.em.mobile.main;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.bean.ConferenceInfo;
import com.em.mobile.comference.net.IFUtils;
import com.em.mobile.util.EmChatHistoryDbAdapter;

class ConferenceBalanceRunnable implements Runnable {

	final EmMineActivity activity;
	
	ConferenceBalanceRunnable(EmMineActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Both credentials come from stored user settings and default to an empty string when
		// nothing is saved.
		final ConferenceInfo info = IFUtils
				.doLogin(EmMainActivity.cisUrlHost + "/rest/user/login", EmChatHistoryDbAdapter
						.getInstance().getUserSettings("name", ""),
						EmChatHistoryDbAdapter.getInstance().getUserSettings(
								"psw", ""), "1.0.0");
		// An error code of "0" means success; a null result or any other code ends the run
		// silently, so the label keeps its previous text.
		if (info != null && "0".equals(info.getErrorCode())) {
			final ConferenceInfo balanceInfo = IFUtils.getBalanceFromCIS(EmMainActivity.cisUrlHost
					+ "/rest/monitor/getBalance", EmChatHistoryDbAdapter
					.getInstance().getUserSettings("name", ""), "1.0.0",
					info.getUserSign());
			if (balanceInfo != null && "0".equals(balanceInfo.getErrorCode())) {
				if (!TextUtils.isEmpty(balanceInfo.getBalance())) {
					// The text is built here, on the worker thread, and then posted as a message
					// so that the label is only changed on the main thread.
					activity.balance = activity.getResources().getString(R.string.conference_balance) + balanceInfo.getBalance();
					
					Message msg = Message.obtain();
					Bundle b = new Bundle();
					b.putString("balance", activity.balance);
					msg.setData(b);
					msg.what = EmMineActivity.SHOWCONFERENCEBALANCE;
					EmMineActivity.instance.uiHandler.sendMessage(msg);
				}
			}
		}
	}

}
