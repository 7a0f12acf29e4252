/*
 * Polls the conference message service on a Timer and reports results to a Notify callback on the
 * thread that built this object. Each poll calls IFUtils.queryConferenceMsg with msgId, sessionId
 * and lastActive, keeps the returned lastActive for the next request, merges member call states
 * into the static EmConferenceMainUI.list and conferenceListCallStates when update is not "0", and
 * reports an ended conference. start must be called at most once, since a TimerTask cannot be
 * scheduled twice, and after stop the cancelled Timer cannot be reused.
 */
package com.em.mobile.comference;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.em.mobile.EmMainActivity;
import com.em.mobile.comference.bean.MsgConference;
import com.em.mobile.comference.net.IFUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 获取会议相关消息
 */
public class ConferenceMsgTimer {

	private static final String TAG = ConferenceMsgTimer.class.getSimpleName();

	public interface Notify {
		void refresh(MsgConference tempString, boolean isRefresh);
	}

	/**
	 * lastActive starts at "0", is sent with every poll and is replaced only by a non-empty value
	 * from a response.
	 */
	private String msgId, lastActive, update, status, sessionId;
	private Handler mHandler;
	// 刷新动作标识
	boolean isRefresh = false;
	private Notify notify = null;
	private Timer timer;
	/**
	 * Both in milliseconds: first poll 100 ms after start, then every 2000 ms; they are read only
	 * when start schedules the task, so later changes have no effect.
	 */
	public long delay = 100;
	public long period = 2000;

	private String userSign;
	private String pcode;
	private String version;
	private String telephone;

	public ConferenceMsgTimer(Notify notify, String sessionID, String version,
			String userSign, String pcode, String telephone) {
		msgId = "1301";
		update = "1";
		// new Handler() binds to the constructing thread's Looper, so this object must be built on
		// a thread that has one, such as the main thread.
		mHandler = new Handler();
		timer = new Timer();
		this.sessionId = sessionID;
		this.lastActive = "0";
		this.notify = notify;
		this.userSign = userSign;
		this.pcode = pcode;
		this.version = version;
		this.telephone = telephone;
	}

	public void start() {
		// Only the scheduling happens on this short-lived thread; polls run on the Timer's own
		// thread, and results reach notify only through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {

				timer.schedule(task, delay, period);
			}
		}).start();
	}

	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			String url = EmMainActivity.cisUrlHost
					+ "/rest/monitor/message";
			long t = 0;
			if (!TextUtils.isEmpty(lastActive)) {
				t = Long.parseLong(lastActive);
			}
			// Blocking network call on the timer thread; a null result skips this round and
			// changes no state.
			MsgConference msgConference = IFUtils.getInstance()
					.queryConferenceMsg(msgId, sessionId, lastActive);
			Log.d(TAG, "lastActive=[" + lastActive + "]");
			if (msgConference != null) {
				// 最近1条消息的更新时间,用于下次请求参数使用
				String tempLastActive = msgConference.getLastActive();
				if (!TextUtils.isEmpty(tempLastActive)) {
					lastActive = tempLastActive;
				}
				update = msgConference.getUpdate();// 与会者状况是否已经改变,1表示改变了,0表示没改变

				Log.d(TAG, "lastActive=" + lastActive + ",update=" + update);

				MsgConference.Conference conference = msgConference
						.getConference();
				if (conference != null) {
					status = conference.getStatus();// 会议状态

					List<MsgConference.Conference.ConferenceMember> msgConferenceMemebers = conference
							.getMemebers();
					// update
					// == 1时相对于上一次的状态信息才发生了改变，需要更新状态集合，通知界面刷新
					if (msgConferenceMemebers != null) {
						// Any value other than "0", including null, counts as changed.
						if (!"0".equals(update)) {
							putItem2ListStates(msgConferenceMemebers);
							if (notify != null) {
								// 会议成员发生了变化
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (notify != null) {
											notify.refresh(msgConference, true);
											isRefresh = false;
										}
									}
								});
							}
							Log.d(TAG, "list.size()="
									+ msgConferenceMemebers.size());
						}
						Log.d(TAG, "status=" + status);
					}
				} else {
					// 还没有发起会议
					if ("-1".equals(msgConference.getConferenceMsg())
							|| "-1010".equals(msgConference.getResult())) {// 会议已结束
						
						if (notify != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (notify != null) {
										notify.refresh(msgConference, true);
										isRefresh = false;
									}
								}
							});
						}
					} else {
						Log.d(TAG, "msgConference==null");
					}
				}
			}
		}
	};

	/**
	 * Adds a ConferencePerson for each phone number not yet in EmConferenceMainUI.list, matching
	 * by exact string, and stores every member's call state keyed by phone number, so a later poll
	 * overwrites the earlier state for that number.
	 */
	private void putItem2ListStates(List<MsgConference.Conference.ConferenceMember> msgConferenceMemebers) {
		if (msgConferenceMemebers != null && msgConferenceMemebers.size() != 0) {
			for (MsgConference.Conference.ConferenceMember cm : msgConferenceMemebers) {
				Log.d(TAG, "NO=" + cm.getPhoneNo() + "," + "CALL="
						+ cm.getCall());
				boolean isContainThis = false;
				for (ConferencePerson cp : EmConferenceMainUI.list) {
					if (!TextUtils.isEmpty(cp.getPhoneNumber())) {
						if (cp.getPhoneNumber().equals(cm.getPhoneNo())) {
							isContainThis = true;
							break;
						}
					}
				}

				if (!isContainThis) {
					ConferencePerson conferencePerson = new ConferencePerson();
					conferencePerson.setPhoneNumber(cm.getPhoneNo());
					EmConferenceMainUI.list.add(conferencePerson);
				}
				EmConferenceMainUI.conferenceListCallStates.put(
						cm.getPhoneNo(), Integer.valueOf(cm.getCall()));
			}

		}
	}

	/**
	 * Cancels the Timer; runnables already posted to mHandler still run.
	 */
	public void stop() {
		if (timer != null) {
			timer.cancel();
		}
	}

}
