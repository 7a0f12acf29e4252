/*
 * Shows one group's card (name, public text, member count and a receive-messages switch) from the
 * GroupInfo that EmMainActivity.mapGroup holds under the id passed in the "jid" extra. From the
 * card the user can toggle receiving, open the member list or open the group chat. onCreate reads
 * the map once, registers with the group state and result managers and requests the group's
 * config. Their callbacks refresh the cached fields on whatever thread they arrive on and repaint
 * through runOnUiThread. The switch state recv comes from both the per-group setting and the
 * global group-message setting, and a toggle writes the remote setting, mapGroup and the contact
 * list together.
 */
package com.em.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.aidl.EmGroup;
import com.em.mobile.aidl.EmSession;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.interfaceimpl.modle.EmGroupResultImpInterface;
import com.em.mobile.interfaceimpl.modle.EmGroupResultManager;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmGroupStateManager;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmApplication;

import org.jivesoftware.smack.packet.Message;

public class EmGroupVCardActivity extends EmActivity implements View.OnClickListener, View.OnTouchListener, EmGroupStateImpInterface, EmGroupResultImpInterface {

	/**
	 * Group id from the "jid" extra; it is the key into EmMainActivity.mapGroup and the id sent
	 * with the config, receive-setting and chat requests from this screen.
	 */
	String gid;

	String name, publictext;

	int sum;

	/**
	 * True only when the group's receive setting is absent or OPT_RECV_AND_SHOW and group messages
	 * are on globally; it drives the switch image.
	 */
	boolean recv;

	@Override
	public void groupStateChangeGroupPublic(String id, String _public) {

		// Events are matched by suffix: a gid of "g42" accepts an id of "42" or "g42", and any id
		// that does not end the gid is dropped.
		if (!gid.endsWith(id))
			return;

		publictext = _public;

		// Views are changed only inside runOnUiThread, so the callback works from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateUI();
			}
		});

	}

	/**
	 * Repaints all four views from the cached fields name, publictext, sum and recv; it reads
	 * nothing from the map, so callers must refresh those fields first.
	 */
	void updateUI() {

		String strTitle = name;
		TextView title = (TextView) findViewById(R.id.groupname);
		title.setText(strTitle);

		String prompt = (String) publictext;
		TextView instruction = (TextView) findViewById(R.id.groupsigntext);
		instruction.setText(prompt);

		String strFormat = getResources().getString(R.string.members);
		// The members string resource is used as a format pattern with sum as its argument.
		String strMember = String.format(strFormat, sum);
		TextView member = (TextView) findViewById(R.id.groupmember);
		member.setText(strMember);

		ImageView imgView = (ImageView) findViewById(R.id.imgrecvgroupmsg);
		if (recv) {
			imgView.setImageResource(R.drawable.keyboard_switch_on);
		} else {
			imgView.setImageResource(R.drawable.keyboard_switch_off);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The switch is recomputed on every return to the front so it follows the current map
		// entry and global setting; a group missing from the map closes the screen through goBack.
		GroupInfo groupinfo = EmMainActivity.mapGroup.get(gid);
		if (groupinfo == null) {
			goBack();
		} else {
			String strRecv = groupinfo.getRcvMsgSet();
			// && binds tighter than ||, so recv is false when a setting is present and is not
			// OPT_RECV_AND_SHOW, or when group messages are off globally; a null setting with the
			// global switch on gives true.
			if (strRecv != null && !strRecv.equals("OPT_RECV_AND_SHOW") || IndividualSetting.getInstance().getGroupMsg() == false) {
				recv = false;
			} else {
				recv = true;
			}

			ImageView imgView = (ImageView) findViewById(R.id.imgrecvgroupmsg);
			if (recv) {
				imgView.setImageResource(R.drawable.keyboard_switch_on);
			} else {
				imgView.setImageResource(R.drawable.keyboard_switch_off);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.groupvcard);

		Bundle bundle = getIntent().getExtras();
		gid = bundle.getString("jid");

		GroupInfo groupinfo = EmMainActivity.mapGroup.get(gid);
		// An unknown group ends the activity before any listener or view is set up.
		if (groupinfo == null) {
			finish();
			return;
		}

		TextView back = (TextView) findViewById(R.id.btnback);
		back.setOnClickListener(this);
		back.setOnTouchListener(this);

		ImageButton startsession = (ImageButton) findViewById(R.id.startsession);
		startsession.setOnClickListener(this);

		RelativeLayout groupsignback = (RelativeLayout) findViewById(R.id.recvgroup);
		groupsignback.setClickable(true);
		groupsignback.setOnClickListener(this);

		RelativeLayout idgroupmember = (RelativeLayout) findViewById(R.id.idgroupmember);
		idgroupmember.setClickable(true);
		idgroupmember.setOnClickListener(this);

		name = groupinfo.getName();
		sum = groupinfo.getSum();
		publictext = groupinfo.getPublic();
		String strRecv = groupinfo.getRcvMsgSet();
		// Same rule as in onResume.
		if (strRecv != null && !strRecv.equals("OPT_RECV_AND_SHOW") || IndividualSetting.getInstance().getGroupMsg() == false) {
			recv = false;
		} else {
			recv = true;
		}

		updateUI();

		// Both listeners stay registered until goBack or onDestroy. Config results come back through
		// addGroupInfo and groupStateChangeGroupPublic.
		EmGroupStateManager.getInstance().registerInterface(this);
		EmGroupStateManager.getInstance().getGroupConfig(gid);
		EmGroupResultManager.getInstance().registerInterface(this);
	}

	/**
	 * Removes the two listeners on user exits; onDestroy also removes them for exits that bypass
	 * this method.
	 */
	private void goBack() {
		EmGroupStateManager.getInstance().removeInterface(this);
		EmGroupResultManager.getInstance().removeInterface(this);
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	protected void onDestroy() {
		EmGroupStateManager.getInstance().removeInterface(this);
		EmGroupResultManager.getInstance().removeInterface(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// HOME is consumed by launching the home screen; BACK goes through goBack so the listeners
		// are removed and the exit animation plays.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Returning false lets the click listener still receive the tap.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnback:
			goBack();
			break;

		case R.id.idgroupmember: {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("gid", gid);
			intent.putExtras(bundle);
			intent.setClass(this, EmGroupMemberActivity.class);
			startActivity(intent);

			overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
		}
			break;

		case R.id.recvgroup:
			// While offline no request is sent and nothing local changes; the user is only asked
			// to log in again.
			if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
				EmMainActivity.PromptToReLogin(EmGroupVCardActivity.this);
			} else {

				// Toggling is allowed when group messages are on globally, or when this group is
				// currently on so it can be turned off; otherwise the dialog below must enable the
				// global setting first.
				if (IndividualSetting.getInstance().getGroupMsg() || recv) {
					// Overwritten further down by the value matching the final recv.
					EmMainActivity.mapGroup.get(gid).setRcvMsgSet("OPT_RECV_AND_SHOW");

					// recv is flipped before the request so the server gets the new state. If the
					// remote call throws, recv is restored and the local map and switch keep it.
					recv = !recv;

					String userId = EmApplication.getInstance().getUserId_2();
					// Falls back to the user id as the name when the roster has no entry for the
					// user.
					String userame = userId;
					if (EmMainActivity.mapRoster.get(userId) != null) {
						userame = EmMainActivity.mapRoster.get(userId).getName();
					}

					try {
						if (recv) {
							EmNetManager.getInstance().setMsgRecvSet(userId, userame, gid, "OPT_RECV_AND_SHOW");
						} else {
							EmNetManager.getInstance().setMsgRecvSet(userId, userame, gid, "OPT_RECV_NO_SHOW");

						}
					} catch (RemoteException e) {
						recv = !recv;
					}

					// The map entry and switch image are written from recv after the call, so they
					// show either the state sent to the server or, after a failure, the prior
					// state.
					GroupInfo groupinfo = EmMainActivity.mapGroup.get(gid);
					if (recv) {
						groupinfo.setRcvMsgSet("OPT_RECV_AND_SHOW");
					} else {
						groupinfo.setRcvMsgSet("OPT_RECV_NO_SHOW");
					}
					EmMainActivity.mapGroup.put(gid, groupinfo);

					ImageView imgView = (ImageView) findViewById(R.id.imgrecvgroupmsg);
					if (recv) {
						imgView.setImageResource(R.drawable.keyboard_switch_on);
					} else {
						imgView.setImageResource(R.drawable.keyboard_switch_off);
					}

					// Refreshes the contact screen's group list when that activity exists, so it
					// shows the new setting.
					if (EmContactActivity.getInstance() != null) {
						EmContactActivity.getInstance().resetGroupList();
					}

				} else {
					// Group messages are globally off: ask to turn them all on first
					AlertDialog alert = new AlertDialog.Builder(this).setTitle(getString(R.string.openrecvallgroupmsg).toString())
							.setCancelable(true).setMessage(getString(R.string.openrecvallgroupmsgthen).toString())
							.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									try {
										// If setAllGroupMsgRecv throws, the local global setting
										// is left unchanged; if either remote call throws, recv
										// ends false.
										EmNetManager.getInstance().setAllGroupMsgRecv(true);
										IndividualSetting.getInstance().setGroupMsg(true);

										EmMainActivity.mapGroup.get(gid).setRcvMsgSet("OPT_RECV_AND_SHOW");
										// The dialog is only shown while recv is false, so this
										// flip makes it true and the request asks for
										// OPT_RECV_AND_SHOW.
										recv = !recv;

										String userId = EmApplication.getInstance().getUserId_2();
										String userame = userId;
										if (EmMainActivity.mapRoster.get(userId) != null) {
											userame = EmMainActivity.mapRoster.get(userId).getName();
										}

										if (recv) {
											EmNetManager.getInstance().setMsgRecvSet(userId, userame, gid, "OPT_RECV_AND_SHOW");
										} else {
											EmNetManager.getInstance().setMsgRecvSet(userId, userame, gid, "OPT_RECV_NO_SHOW");

										}
									} catch (RemoteException e) {
										recv = false;
									}

									GroupInfo groupinfo = EmMainActivity.mapGroup.get(gid);
									if (recv) {
										groupinfo.setRcvMsgSet("OPT_RECV_AND_SHOW");
									} else {
										groupinfo.setRcvMsgSet("OPT_RECV_NO_SHOW");

									}
									EmMainActivity.mapGroup.put(gid, groupinfo);

									ImageView imgView = (ImageView) findViewById(R.id.imgrecvgroupmsg);
									if (recv) {
										imgView.setImageResource(R.drawable.keyboard_switch_on);
									} else {
										imgView.setImageResource(R.drawable.keyboard_switch_off);
									}
									if (EmContactActivity.getInstance() != null) {
										EmContactActivity.getInstance().resetGroupList();
									}

								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
					alert.setCanceledOnTouchOutside(true);
					alert.show();
					// The dialog returns at once; the toggle finishes in its positive-button
					// callback, not here.
					return;
				}
			}
			break;

		case R.id.startsession: {

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("jid", gid);
			bundle.putInt("type", 1);

			// Holds the shared session list's lock while scanning it.
			synchronized (EmMainActivity.itemssessionList) {

				for (EmSession session : EmMainActivity.itemssessionList) {
					// Only discussion sessions are checked, comparing the part of the session id
					// before "@" with gid, so "g42@host" matches gid "g42".
					if (session.getSessionType() == Message.Type.discussion.ordinal()) {
						String strLeft = session.getmSessionId();
						String[] components = strLeft.split("@");
						String gidTemp = components[0];
						if (gid.equals(gidTemp)) {
							intent.putExtras(bundle);
							intent.setClass(this, EmContactChatActivity.class);
							startActivity(intent);

							overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
							return;
						}
					}
				}
			}
			// With no matching session the chat is started for a result with request code 0x0004
			// instead of a plain startActivity.
			intent.putExtras(bundle);
			intent.setClass(this, EmContactChatActivity.class);
			startActivityForResult(intent, 0x0004);

			overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
		}
			break;

		}

	}

	/**
	 * Interface callbacks with empty bodies ignore their events here; only
	 * groupStateChangeGroupPublic and addGroupInfo change this screen.
	 */
	@Override
	public void addGroupListOneByOne(String name, int sum, String pid, String _public, String letter) {

	}

	@Override
	public void doEnd(String msg) {

	}

	@Override
	public void doTicked(String msg) {

	}

	@Override
	public void getGroupListInfo(EmGroup group) {

	}

	@Override
	public void addGroupInfo(EmGroup group) {

		// Reloads from mapGroup by gid and ignores the group argument. A gid missing from the map
		// is ignored.
		GroupInfo groupinfo = EmMainActivity.mapGroup.get(gid);
		if (groupinfo == null)
			return;
		// The fields are assigned on the calling thread before updateUI is posted to the UI
		// thread.
		name = groupinfo.getName();
		sum = groupinfo.getSum();
		publictext = groupinfo.getPublic();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateUI();
			}
		});

	}

	@Override
	public void showGroupInvitation(EmGroup group) {

	}

	@Override
	public void groupStateChangeNickName(String id, String nickname, String jid) {

	}

	@Override
	public void groupStateChangeGroupName(String id, String groupname) {

	}

	@Override
	public void groupStateNewMemberJoinGroup(String id, String status, String groupname, String jid) {

	}

	@Override
	public void groupStateMemberLeaveGroup(String id, String words) {

	}

	@Override
	public void handleGroupId(String groupid, String msg) {

	}

	@Override
	public void groupStateDoTicked(String msg) {

	}

	@Override
	public void groupStateDoEnd(String msg) {

	}

	@Override
	public void addGroupMemberOneByOne(String groupId, String groupname, String memberName, String jid, String status, String recvmsg) {
		
	}
}
