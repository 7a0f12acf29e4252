/*
 * Lists discussion groups as rows backed by itemsDiscuss, filled first from the locally stored
 * discuss info or, when that is empty and the user is not offline, by asking EmDiscussManager for
 * the list. The activity registers itself as the manager's callback in onCreate and unregisters in
 * onDestroy. Callbacks such as getDiscussListInfo, updateDiscussInfoTopic and handleQuitDiscuss
 * change the rows and trigger an adapter redraw through uiHandler or runOnUiThread. Tapping a row
 * opens the group's card, or in conference mode its member screen, and a static instance lets
 * other code reach the live screen through getInstance.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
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
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmDiscussAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 群组列表
 */
public class EmDiscussListActivity extends EmActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener,
		EmDiscussImpInterface {

	/**
	 * Message code that uiHandler answers by redrawing the adapter; any other code is ignored.
	 */
	protected static final int UPDATE_DISCUSS_LIST = 1;
	/**
	 * Set in onCreate and cleared in goBack or onDestroy, so getInstance returns null once this
	 * screen has been left or destroyed.
	 */
	private static  EmDiscussListActivity instance;
	private String guid;
	/**
	 * Read from the "isConference" extra, defaulting to false; decides which screen a row tap
	 * opens.
	 */
	boolean isConference;
	Handler uiHandler;
	ListView lvDiscussList = null;
	RelativeLayout rlGroupTitle = null;
	/**
	 * Row data shared with the adapter; each map holds keys such as "guid", "topic" and
	 * "recvflag", and bulk changes lock on this list.
	 */
	List<HashMap<String, Object>> itemsDiscuss = new LinkedList<HashMap<String, Object>>();
	EmDiscussAdapter emDiscussAdapter; // 适配器
	/**
	 * Defaults to true when the extra is absent and is only forwarded to the member screen.
	 */
	boolean isChecknumber = true;

	public static EmDiscussListActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registered before the list request below so the reply can reach getDiscussListInfo.
		EmDiscussManager.getInstance().registerInterface(this);
		isConference = getIntent().getBooleanExtra("isConference",
				false);
		isChecknumber = getIntent().getBooleanExtra("isChecknumber", true);
		setContentView(R.layout.discuss_list);
		instance = this;
		findViewById(R.id.all_checked).setVisibility(View.GONE);
		rlGroupTitle = (RelativeLayout) findViewById(R.id.layout_discuss_title);
		rlGroupTitle.setOnTouchListener(this);
		rlGroupTitle.setOnClickListener(this);
		lvDiscussList = (ListView) findViewById(R.id.listview_discuss_list);
		lvDiscussList.setOnItemClickListener(this);

		LinkedList<EMDiscuss.Item> itemList = EmChatHistoryDbAdapter
				.getInstance().getDiscussLoacalInfo().getItemList();
		// The adapter is given this same list object, so edits to itemsDiscuss appear after
		// notifyDataSetChanged.
		emDiscussAdapter = new EmDiscussAdapter(this, itemsDiscuss, this);
		lvDiscussList.setAdapter(emDiscussAdapter);

		TextView btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(this);
		btnBack.setOnClickListener(this);

		// Created in onCreate on the main thread, so handleMessage runs on the UI thread even when
		// callbacks post from elsewhere.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_DISCUSS_LIST:
					emDiscussAdapter.notifyDataSetChanged();
					break;
					default:break;
				}
				super.handleMessage(msg);
			}
		};
		// A non-empty local cache is shown directly; otherwise the list is requested from the
		// server, and when offline the screen stays empty.
		if (itemList != null && itemList.size() > 0) {
			synchronized (itemsDiscuss) {

				for (EMDiscuss.Item item : itemList) {

					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("type", EmMainActivity.ITEMTYPE.DISCUSS.ordinal());
					map.put("creatorjid", item.getCreatorJid());
					map.put("guid", item.getGuid());
					map.put("topic", item.getTopic());
					map.put("usernum", item.getUsernum());
					map.put("recvflag", item.getRecvflag());
					// HashMap equality compares every entry, so a cached item whose six values all
					// match an existing row is dropped as a duplicate.
					if (itemsDiscuss != null && !itemsDiscuss.contains(map))
						itemsDiscuss.add(map);
				}
			}
			emDiscussAdapter.notifyDataSetChanged();
		} else {
			if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
					.ordinal()) {
				EmDiscussManager.getInstance().getDiscussList();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Copies the current recvflag from EmMainActivity.mapDiscuss into each row; every listed guid
	 * is expected to have an entry there.
	 */
	public void reset() {
		for (HashMap<String, Object> map : itemsDiscuss) {
			String guid = (String) map.get("guid");
			DiscussItem item = EmMainActivity.mapDiscuss.get(guid);
			item.getRecvflag();
			map.put("recvflag", item.getRecvflag());
		}
		// Redrawing on the UI thread lets this be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				emDiscussAdapter.notifyDataSetChanged();
			}
		});
	}

	// 删除discuss
	public void delDiscuss(String delGuid) {
		// Removes only the first row with a matching guid; the break right after remove stops the
		// loop before the iterator sees the changed list and throws
		// ConcurrentModificationException.
		for (HashMap<String, Object> map : itemsDiscuss) {
			String guid = (String) map.get("guid");
			if (delGuid.equals(guid)) {
				itemsDiscuss.remove(map);
				break;
			}
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				emDiscussAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Row position i indexes itemsDiscuss directly because the adapter is backed by that list.
		String guid = (String) itemsDiscuss.get(i).get("guid");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("jid", guid);
		bundle.putString("guid", guid);
		if (!isConference) {
			bundle.putString("who", "discusslist");
			bundle.putInt("type", 5);
			boolean flag = false;
			// Looks for a discussion session whose id before "@" equals this guid, e.g. "abc@host"
			// gives "abc"; a match opens the card with startActivity, otherwise it is opened for
			// result with request code 4.
			synchronized (EmMainActivity.itemssessionList) {
				for (EmSession session : EmMainActivity.itemssessionList) {
					if (session.getSessionType() == org.jivesoftware.smack.packet.Message.Type.discussion.ordinal()) {
						String tempguid = session.getmSessionId().split("@")[0];
						if (guid.equals(tempguid)) {
							intent.putExtras(bundle);
							intent.setClass(this, EmDiscussVCardActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.more_enter_right,
									R.anim.more_exit_left);
							flag = true;
							break;
						}
					}
				}
			}
			if (!flag) {
				intent.putExtras(bundle);
				intent.setClass(this, EmDiscussVCardActivity.class);
				startActivityForResult(intent, 4);
				overridePendingTransition(R.anim.more_enter_right,
						R.anim.more_exit_left);
			}
		} else {
			// Conference mode goes to the member screen, passing isChecknumber along, and closes
			// this list.
			intent.putExtra("isConference", true);
			intent.putExtra("isChecknumber", isChecknumber);
			intent.putExtras(bundle);
			intent.setClass(this, EmDiscussMemberActivity.class);
			startActivityForResult(intent, 4);
			overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			goBack();
			break;
		case R.id.btn_discuss_photo:// 群头像点击
			// When offline a photo tap only prompts to log in again; otherwise the guid stored in
			// the view's tag opens the settings screen.
			if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE
					.ordinal()) {
				EmMainActivity.PromptToReLogin(this);
			} else {
				String tempGuid = (String) v.getTag();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("guid", tempGuid);
				bundle.putString("jid", tempGuid);
				intent.putExtras(bundle);
				intent.setClass(this, EmDiscussSetActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.more_enter_right,
						R.anim.more_exit_left);
			}
			break;
		default:
			break;
		}

	}

	/** 点击返回 */
	private void goBack() {
		// Cleared before finish so getInstance stops returning this screen at once instead of
		// after onDestroy.
		instance = null;
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	protected void onDestroy() {
		EmDiscussManager.getInstance().removeInterface(this);
		// Cleared only if it still points here, so a newer screen set by a later onCreate is not
		// wiped.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home starts the launcher; Back goes through goBack for the exit animation and the
		// instance reset.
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
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed so the click listeners still fire.
		return false;
	}


	@Override
	public void getDiscussListInfo(EmDiscuss discuss) {
		// Only LIST-type results are handled; other types are ignored.
		if (EMDiscuss.DiscussInfoType.LIST.ordinal() == discuss.emDiscussType) {
			EmChatHistoryDbAdapter chatHistroy = EmChatHistoryDbAdapter
					.getInstance(this);
			// The stored discuss info is wiped and rewritten item by item, so it mirrors this
			// reply; mapDiscuss is only added to, so groups missing from the reply keep their old
			// entries there.
			chatHistroy.delAllDiscussInfo();
			// Rows are built into a separate list and swapped in on the UI thread under the lock,
			// so the adapter never sees a half-built list.
			final List<HashMap<String, Object>> fresh = new LinkedList<HashMap<String, Object>>();
			synchronized (itemsDiscuss) {
				for (EmDiscussItem itemDiscuss : discuss.itemList) {
					DiscussItem item = new DiscussItem();
					item.setCreatorJid(itemDiscuss.getCreatorJid());
					item.setCreatorNick(itemDiscuss.getCreatorNick());
					item.setTopic(itemDiscuss.getTopic());
					item.setCreatetime(itemDiscuss.getCreatetime());
					item.setGuid(itemDiscuss.getGuid());
					item.setJointime(itemDiscuss.getJointime());
					item.setLastmsgtime(itemDiscuss.getLastmsgtime());
					item.setRecvflag(itemDiscuss.getRecvflag());
					item.setUsernum(itemDiscuss.getUsernum());
					item.setVersion(itemDiscuss.getVersion());
					EmMainActivity.mapDiscuss.put(item.getGuid(), item);

					chatHistroy.addDiscussInfo(itemDiscuss);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("type", EmMainActivity.ITEMTYPE.DISCUSS.ordinal());
					map.put("createtime", item.getCreatetime());
					map.put("creatorjid", item.getCreatorJid());
					map.put("creatornick", item.getCreatorNick());
					map.put("guid", item.getGuid());
					map.put("jointime", item.getJointime());
					map.put("lastmsgtime", item.getLastmsgtime());
					map.put("recvflag", item.getRecvflag());
					map.put("topic", item.getTopic());
					map.put("usernum", item.getUsernum());
					map.put("version", item.getVersion());
					if (!fresh.contains(map))
						fresh.add(map);
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (itemsDiscuss) {
						itemsDiscuss.clear();
						itemsDiscuss.addAll(fresh);
					}
					emDiscussAdapter.notifyDataSetChanged();
				}
			});
			// Queues a second redraw through the handler in addition to the one in the runnable
			// above.
			if (uiHandler != null) {
				uiHandler.obtainMessage(UPDATE_DISCUSS_LIST)
						.sendToTarget();
			}
		}
	}

	@Override
	public void addDiscussListOneByOne(String creatorjid, int currentSn,
			String guid, String jid, int recvflag, String time, String topic,
			String version, String usernum, String maxSn) {

	}

	@Override
	public void updateDiscussInfoTopic(String guid, String topic) {
		// Changes the topic of the first row with this guid in place; with no match nothing
		// changes, but a redraw is still queued.
		for (HashMap<String, Object> map : itemsDiscuss) {
			String tempGuid = (String) map.get("guid");
			if (guid.equals(tempGuid)) {
				map.put("topic", topic);
				break;
			}
		}
		if (uiHandler != null) {
			uiHandler.obtainMessage(UPDATE_DISCUSS_LIST).sendToTarget();
		}
	}

	@Override
	public void handleInvite(String guid, String memberJid) {

	}

	@Override
	public void handleQuitDiscuss(String guid, String creatorJid,
			String memberJid) {

		// Only queues a redraw; the rows themselves are not changed here.
		if (uiHandler != null) {
			uiHandler.obtainMessage(UPDATE_DISCUSS_LIST).sendToTarget();
		}
	}

	@Override
	public void addDiscussMember(EmDiscussItem item) {

	}

	@Override
	public void addDiscussMemberOneByOne(String discussJid, String currentSn,
			String maxSn) {

	}
}
