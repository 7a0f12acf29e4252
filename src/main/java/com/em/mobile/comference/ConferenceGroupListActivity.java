/*
 * Lists every group from the shared EmMainActivity.mapGroup so the user can pick one for a
 * conference, then hands off to the group member screen. onCreate builds one map per group with
 * keys type, number, name, groupinfo, gid and isblock, and ConferenceGroupAdapter reads that same
 * itemsgroup list. reset recomputes only isblock from the current settings and posts a redraw to
 * the UI thread. Choosing a row starts EmGroupMemberActivity with the gid, the isChecknumber flag
 * and conference set to true, then closes this screen, whose live object is exposed through the
 * public static instance field.
 */
package com.em.mobile.comference;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmGroupMemberActivity;
import com.em.mobile.EmGroupSetActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.adapter.ConferenceGroupAdapter;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.util.EmApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ConferenceGroupListActivity extends EmActivity implements AdapterView.OnItemClickListener,View.OnClickListener,View.OnTouchListener
{
	/**
	 * Set in onCreate and cleared by the back button or when this screen is destroyed.
	 */
	public static ConferenceGroupListActivity instance;
	String gid;
	private static final String TAG = ConferenceGroupListActivity.class.getSimpleName();
	/**
	 * Defaults to true and is overwritten from the launching intent's extra of the same name; here
	 * it is only passed on to the member screen.
	 */
	private boolean isChecknumber = true;
	Handler uiHandler;
	ConferenceGroupAdapter listItemchatAdapter;
	/**
	 * Shared with the adapter by reference, so edits show once notifyDataSetChanged runs; row
	 * order follows the key iteration order of mapGroup.
	 */
	List<HashMap<String, Object>> itemsgroup = new ArrayList<HashMap<String, Object>>();
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.grouplist);
		isChecknumber = getIntent().getBooleanExtra("isChecknumber", true);
		// The select-all control of the shared grouplist layout is hidden, since a tap here picks
		// a single group and leaves.
		findViewById(R.id.all_checked).setVisibility(View.GONE);
		instance = this;
		ListView grouplistview =  (ListView)findViewById(R.id.grouplist);
		grouplistview.setOnItemClickListener(this);
		listItemchatAdapter = new ConferenceGroupAdapter(this, itemsgroup);
		grouplistview.setAdapter(listItemchatAdapter);
		// Each value in mapGroup must be non-null, because getRcvMsgSet is called on it without a
		// check.
		Set<String> groupkeys = EmMainActivity.mapGroup.keySet();
		for (Iterator<String> itk = groupkeys.iterator(); itk.hasNext();) {   
			HashMap<String, Object> item = new HashMap<String, Object>();
			String s = (String) itk.next();
			GroupInfo groupInfo = EmMainActivity.mapGroup.get(s);
			String rcvtype = groupInfo.getRcvMsgSet();
			item.put("type", EmMainActivity.ITEMTYPE.GROUP.ordinal());
			// Member count shown in brackets, e.g. sum 12 gives "(12)".
			String sum = String.format("(%d)", groupInfo.sum);
			item.put("number",sum);
			item.put("name",groupInfo.getName());
			item.put("groupinfo", groupInfo);
			item.put("gid", groupInfo.getGroupId());
			// A group is marked blocked when its receive setting is OPT_NO_RECV_NO_SHOW or
			// OPT_RECV_NO_SHOW, or when group messages are switched off globally; a null setting
			// counts as not blocked even if the global switch is off.
			if (rcvtype != null) {
				if (rcvtype.equals("OPT_NO_RECV_NO_SHOW") 
						|| rcvtype.equals("OPT_RECV_NO_SHOW") 
						|| !IndividualSetting.getInstance().getGroupMsg()) {
					item.put("isblock", true);//屏蔽通告
				}
				else {
					item.put("isblock", false);//接收消息
				}					
			}
			else {
				item.put("isblock", false);//接收消息
			}
			
			itemsgroup.add(item);
		}
		listItemchatAdapter.notifyDataSetChanged();
		//左侧
		TextView btnBack = (TextView) findViewById(R.id.btnback);
		btnBack.setOnTouchListener(this);
		btnBack.setOnClickListener(this);
	}
	/**
	 * Uses the same blocking rule as onCreate on rows already in the list, adding or removing
	 * none. Each stored gid must still be a key of mapGroup, because the looked-up GroupInfo is
	 * dereferenced unchecked. The adapter is notified through runOnUiThread so the redraw happens
	 * on the UI thread.
	 */
	public void reset() {
		for (Iterator<HashMap<String, Object>> itemiterator = itemsgroup.iterator(); itemiterator.hasNext();) {
			HashMap<String, Object> item = (HashMap<String, Object>) itemiterator.next();
			String gid = (String) item.get("gid");
			GroupInfo groupInfo = EmMainActivity.mapGroup.get(gid);
			String rcvMsgSet = groupInfo.getRcvMsgSet();
			if (rcvMsgSet != null) {
				if (rcvMsgSet.equals("OPT_NO_RECV_NO_SHOW") 
						|| rcvMsgSet.equals("OPT_RECV_NO_SHOW") 
						|| !IndividualSetting.getInstance().getGroupMsg()) {
					item.put("isblock", true);
				}
				else {
					item.put("isblock", false);
				}
			}
			else {
				item.put("isblock", false);
			}
		}
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				listItemchatAdapter.notifyDataSetChanged();
			}
		});
	}

	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
		// position indexes itemsgroup directly, which lines up with the rows because the adapter
		// shows this same list.
		String gid = (String)itemsgroup.get(position).get("gid");
		Intent contact = new Intent();
		Bundle extras = new Bundle();
		extras.putString("gid", gid);
		extras.putBoolean("isChecknumber", isChecknumber);
		contact.putExtras(extras);
		contact.putExtra("conference", true);
		contact.setClass(this, EmGroupMemberActivity.class);
		startActivity(contact);
		// Finishing after the launch means back from the member screen does not return here;
		// instance stays set until onDestroy clears it.
		finish();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btnback:
			// Cleared before finish so the static reference drops at once instead of waiting for
			// onDestroy.
			instance = null;
			finish();
			break;
		// The group id comes from the clicked view's tag; the settings screen opens only when the
		// app is not offline, otherwise the tap does nothing.
		case R.id.departmentphotoImage:
			if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
				String gid = (String) v.getTag();
				Intent groupset = new Intent();
				Bundle extras = new Bundle();
				extras.putString("gid", gid);
				groupset.putExtras(extras);
				groupset.setClass(this, EmGroupSetActivity.class);
				startActivity(groupset);
			}
			break;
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
	@Override
	protected void onDestroy() {
		// Clears the static field only if it still points at this screen, so a newer screen
		// created in the meantime keeps its reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the back button's click listener still
		// fires.
		return false;
	}
}
