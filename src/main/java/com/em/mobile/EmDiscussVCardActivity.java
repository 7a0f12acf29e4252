/*
 * Shows the settings card for one discussion, picked by the "guid" extra: its topic, its member
 * count and a switch for receiving its messages. Start values come from the shared
 * EmMainActivity.mapDiscuss cache. When online, the activity also registers with EmDiscussManager
 * and asks for the discussion detail. The DETAIL reply then overwrites title, sum and recv and
 * redraws through updateUI on the UI thread. Toggling the switch sends the new flag to the manager
 * and writes it to the cache and the chat-history database. The registration is removed in goBack
 * and again in onDestroy.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.aidl.EmDiscuss;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmSession;
import com.em.mobile.common.DiscussItem;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.interfaceimpl.modle.EmDiscussImpInterface;
import com.em.mobile.interfaceimpl.modle.EmDiscussManager;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import org.jivesoftware.smack.packet.Message;

public class EmDiscussVCardActivity extends EmActivity implements View.OnClickListener, View.OnTouchListener,
		EmDiscussImpInterface
{

	/**
	 * Discussion id taken from the "guid" extra. It is also passed as "jid" to the member and chat
	 * screens, and compared with the part before "@" of group chat session ids.
	 */
	String guid;
	String title;
	/**
	 * Member count, inserted into the R.string.members format string.
	 */
	int sum;
	/**
	 * True while messages are received. It comes from recvflag: 2 means off and any other value
	 * means on.
	 */
	boolean recv;

	/**
	 * Redraws the name, member count and switch from the fields. It touches views, so the manager
	 * callbacks post it through runOnUiThread.
	 */
	void updateUI()
	{
		TextView titleView = (TextView) findViewById(R.id.discussname);
		titleView.setText(title);

		final String members = String.format(getResources().getString(R.string.members), sum);

		TextView memberTip = (TextView) findViewById(R.id.discussmember);
		memberTip.setText(members);

		ImageView recvMsg = (ImageView) findViewById(R.id.imgrecvdiscussmsg);
		if (!recv)
		{
			recvMsg.setImageResource(R.drawable.keyboard_switch_off);
		}
		else
		{
			recvMsg.setImageResource(R.drawable.keyboard_switch_on);
		}
	}

	protected void onResume()
	{
		super.onResume();

		// Reads the cache again on every resume so the switch shows changes made elsewhere. Only
		// recv is refreshed here, not title or sum. A discussion that is no longer in the cache
		// closes the screen.
		DiscussItem discuss = EmMainActivity.mapDiscuss.get(guid);
		if (null == discuss)
		{
			goBack();
			return;
		}

		if (discuss.getRecvflag() == 2)
			recv = false;
		else
			recv = true;

		ImageView recvMsg = (ImageView) findViewById(R.id.imgrecvdiscussmsg);
		if (!recv)
		{
			recvMsg.setImageResource(R.drawable.keyboard_switch_off);

		}
		else
		{
			recvMsg.setImageResource(R.drawable.keyboard_switch_on);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.discussvcard);

		TextView backBtn = (TextView) findViewById(R.id.btnback);
		backBtn.setOnClickListener(this);
		backBtn.setOnTouchListener(this);

		ImageButton exchangeBtn = (ImageButton) findViewById(R.id.startsession);
		exchangeBtn.setOnClickListener(this);

		RelativeLayout recvMsg = (RelativeLayout) findViewById(R.id.recvdiscuss);
		recvMsg.setClickable(true);
		recvMsg.setOnClickListener(this);

		RelativeLayout discussMember = (RelativeLayout) findViewById(R.id.iddiscussmember);
		discussMember.setClickable(true);
		discussMember.setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		guid = bundle.getString("guid");

		// With no cache entry the activity finishes before updateUI runs or any listener is
		// registered with the manager.
		DiscussItem discuss = EmMainActivity.mapDiscuss.get(guid);
		if (null == discuss)
		{
			finish();
			return;
		}

		title = discuss.getTopic();
		sum = discuss.getUsernum();
		if (discuss.getRecvflag() == 2)
			recv = false;
		else
			recv = true;

		updateUI();

		// When offline, only the cached values are shown and no detail request is made.
		int status = EmApplication.instance.getOnlineState();
		if (status != IndividualSetting.IndividualState.OFFLINE.ordinal())
		{
			EmDiscussManager.getInstance().registerInterface(this);
			EmDiscussManager.getInstance().getDiscussDetail(guid);
		}
	}

	@Override
	protected void onDestroy()
	{
		EmDiscussManager.getInstance().removeInterface(this);
		super.onDestroy();
	}

	/**
	 * Unregisters before finishing so detail callbacks stop reaching a closing screen.
	 */
	private void goBack()
	{
		EmDiscussManager.getInstance().removeInterface(this);
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Key code 3 starts the home screen instead of closing this one, so the activity stays on
		// the back stack.
		if (keyCode == 3)
		{
			Intent i = new Intent("android.intent.action.MAIN");
			i.addCategory("android.intent.category.HOME");
			startActivity(i);
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent();
		Bundle bundle;
		switch (v.getId())
		{
			case R.id.btnback:
			{
				goBack();

				break;
			}
			case R.id.recvdiscuss:
			{
				// The switch changes only while online. Offline taps do nothing.
				int status = EmApplication.instance.getOnlineState();
				if (status != IndividualSetting.IndividualState.OFFLINE.ordinal())
				{
					// Flips recv, then maps it to a flag. For example, recv going from true to
					// false sends recvFlag 2, and going back to true sends 0.
					recv = !recv;
					int recvFlag;
					if (!recv)
						recvFlag = 2;
					else
						recvFlag = 0;
					EmDiscussManager.getInstance().setDiscussRecvGuidMsg(guid, recvFlag);
					DiscussItem discuss = EmMainActivity.mapDiscuss.get(guid);
					if (null != discuss)
						discuss.setRecvflag(recvFlag);
					// Stores the same flag in the local chat-history database, keeping it in step
					// with the in-memory cache updated just above.
					EmChatHistoryDbAdapter.getInstance(this).updateDiscussInfo(guid, recvFlag);
					ImageView recvMsg = (ImageView) findViewById(R.id.imgrecvdiscussmsg);
					if (!recv)
					{
						recvMsg.setImageResource(R.drawable.keyboard_switch_off);

					}
					else
					{
						recvMsg.setImageResource(R.drawable.keyboard_switch_on);
					}

					// Asks the contact screen, if one exists, to rebuild its discussion list with
					// the new flag.
					EmContactActivity instance2 = EmContactActivity.getInstance();
					if (instance2 != null)
					{
						instance2.resetDiscussList();
					}
				}

				break;
			}
			case R.id.iddiscussmember:
			{
				Intent i = new Intent();

				Bundle b = new Bundle();
				b.putString("guid", guid);
				b.putString("jid", guid);
				i.putExtras(b);
				i.setClass(this, EmDiscussMemberActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);

				break;
			}
			case R.id.startsession:
			{
				bundle = new Bundle();
				bundle.putString("jid", guid);
				bundle.putString("guid", guid);
				bundle.putString("who", "discusslist");
				bundle.putInt("type", 5);

				boolean find = false;
				// Locks the shared session list while scanning it for a group chat session whose
				// id before "@" equals guid. For example, "abc@x" matches guid "abc".
				synchronized (EmMainActivity.itemssessionList)
				{
					for (EmSession session : EmMainActivity.itemssessionList)
					{
						if (session.getSessionType() == Message.Type.groupchat.ordinal())
						{
							String[] str = session.getmSessionId().split("@");
							if (guid.equals(str[0]))
							{
								String unread = session.getmUnreadMsgCount();
								if (!TextUtils.isEmpty(unread))
								{
									int num = Integer.valueOf(unread);
									// A matching session with unread messages lowers the global
									// newsession count by one and posts message what 273 to the
									// main UI handler.
									if (num > 0)
									{
										EmMainActivity.newsession--;
										android.os.Message msgtotal = new android.os.Message();
										msgtotal.what = 273;
										EmMainActivity.uiHandler.sendMessage(msgtotal);
									}
								}
								find = true;
								break;
							}
						}
					}
				}
				// Both branches open the same chat screen. Without a matching session, it is
				// started for a result with request code 4.
				if (find)
				{
					intent.putExtras(bundle);
					intent.setClass(this, EmContactChatActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
				}
				else
				{
					intent.putExtras(bundle);
					intent.setClass(this, EmContactChatActivity.class);
					startActivityForResult(intent, 4);
					overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
				}

				break;
			}
		}

	}

	@Override
	public void updateDiscussInfoTopic(String discussId, String topic)
	{
		// A topic change for another discussion leaves title alone, but the UI is redrawn either
		// way.
		if (guid.equals(discussId))
			title = topic;

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateUI();

			}
		});
	}

	@Override
	public void getDiscussListInfo(EmDiscuss discuss)
	{
		// Only DETAIL replies are used, and the first entry of itemList is taken as this
		// discussion's detail.
		if (EMDiscuss.DiscussInfoType.DETAIL.ordinal() == discuss.getEmDiscussType())
		{
			EmDiscussItem detailItem = discuss.itemList.get(0);
			title = detailItem.getTopic();
			sum = detailItem.getUsernum();

			if (detailItem.getRecvflag() == 2)
				recv = false;
			else
				recv = true;

			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					updateUI();
				}
			});

			// The detail is also saved through addDiscussMember in the chat-history database after
			// the redraw is queued.
			if (null != detailItem)
				EmChatHistoryDbAdapter.getInstance(this).addDiscussMember(detailItem);
		}
	}

	/**
	 * The remaining manager callbacks are not used by this screen and are left empty.
	 */
	@Override
	public void addDiscussMemberOneByOne(String arg0, String arg1, String arg2)
	{

	}

	@Override
	public void handleQuitDiscuss(String arg0, String arg1, String arg2)
	{

	}

	@Override
	public void handleInvite(String arg0, String arg1)
	{

	}

	@Override
	public void addDiscussMember(EmDiscussItem arg0)
	{

	}

	@Override
	public void addDiscussListOneByOne(String arg0, int arg1, String arg2, String arg3, int arg4, String arg5,
			String arg6, String arg7, String arg8, String arg9)
	{

	}
}
