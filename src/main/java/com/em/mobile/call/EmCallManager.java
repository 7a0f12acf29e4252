/*
 * Binds a conference-log list inside a given root view, fills it from the shared
 * EmMainActivity.itemstelconference list through a ConferenceLogNoCursAdpter, and handles taps on
 * its rows. One instance is created lazily and reused, and callers must run init after
 * getInstance. A tap opens EmConferenceMainUI for the row's guid when the user is not offline. A
 * long press offers to delete the record by guid. The loader callbacks build a CursorLoader over
 * the current user's conference log, newest first, and pass each result, or null on reset, to
 * changeCursor.
 */
package com.em.mobile.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.ConferenceDialog;
import com.em.mobile.comference.EmConferenceMainUI;
import com.em.mobile.comference.adapter.ConferenceLogNoCursAdpter;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.provider.DBProvider;
import com.em.mobile.util.EmApplication;

import java.util.HashMap;
import java.util.List;

public class EmCallManager implements View.OnClickListener ,LoaderManager.LoaderCallbacks<Cursor>,AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener{

	private static final String TAG = EmCallManager.class.getSimpleName();

	private Context mContext;
	Button conferenceRecode;
	ImageView launchConference; 
	public ConferenceLogNoCursAdpter conferenceLogAdpter2; // 会议记录

	public ListView mConferenceListView;
	Cursor mConferenceCursor;
	ViewGroup noConferenceLog;
	public ViewGroup conferenceRecordParent;	
	private View mActivityView;
	public ViewGroup callRecordParent; 
	public List<HashMap<String, Object>> data;
	private EmCallManager(Context mContext, View view) {
		this.mActivityView = view;
		this.mContext = mContext;
	}
	public static EmCallManager instance;
	/**
	 * Only the first call's context and view are stored; later calls return that same instance and
	 * ignore their arguments, so a different view is never bound once one exists.
	 */
	public static EmCallManager getInstance(Context mContext, View view) {
		Log.d("CALLMANAGER", "getInstance");
		if (instance == null) {
			instance = new EmCallManager(mContext, view);
		}
		return instance;
	}
	// For an Activity caller: its window's views are the ones bound.
	public static EmCallManager getInstance(Context mContext) {
		return getInstance(mContext, ((Activity) mContext).getWindow().getDecorView());
	}
	
	/**
	 * Order matters: setListener and initData both dereference mConferenceListView, which stays
	 * null until initView has looked it up.
	 */
	public  void init (){
		initView();
		setListener ();
		initData ();
	}
	private void initView() {
		
		// 会议记录
		conferenceRecode = (Button) mActivityView
				.findViewById(R.id.huiyi);
		callRecordParent = (ViewGroup) mActivityView.findViewById(R.id.call_record_parent);
		conferenceRecordParent = (ViewGroup) mActivityView
				.findViewById(R.id.conference_record_parent);
		mConferenceListView = (ListView) mActivityView
				.findViewById(R.id.conference_list_call_log);
		noConferenceLog = (ViewGroup) mActivityView.findViewById(R.id.nocall_log_conference);
		// With the empty view set, the list hides itself and the no-log placeholder shows whenever
		// the adapter reports no rows.
		mConferenceListView.setEmptyView(noConferenceLog);

		conferenceRecordParent.setVisibility(View.VISIBLE);
	
	}
	private void setListener() {
		// 会议记录监听
		mConferenceListView.setOnItemClickListener(this);
		mConferenceListView.setOnItemLongClickListener(this);
		
	}
	public void initData (){
		// The adapter receives the list held statically by EmMainActivity, and refresh later asks
		// it to redraw after that list changes.
		data = EmMainActivity.itemstelconference;
		conferenceLogAdpter2 = new ConferenceLogNoCursAdpter(mContext, data);
		mConferenceListView.setAdapter(conferenceLogAdpter2);
		
	}
	public void refresh (){
		data= EmMainActivity.itemstelconference;
		conferenceLogAdpter2.notifyDataSetChanged();
	}
	public void initLoader(int position) {
		callRecordParent.setVisibility(View.GONE);
		conferenceRecordParent.setVisibility(View.VISIBLE);
	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.huiyi:
			break;
		// overridePendingTransition needs an Activity, so this branch relies on mContext being
		// one; the new screen slides in from the right.
		case R.id.launch_conference:
			Intent intent = new Intent(mContext,
					EmConferenceMainUI.class);
			mContext.startActivity(intent);
			((Activity) mContext).overridePendingTransition(
					R.anim.more_enter_right, R.anim.more_exit_left);
			break;
		default:
			break;
		}
	}
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		
			// Rows are limited to the current user's id, bound through the ? placeholder, and
			// sorted by time descending so the newest record comes first.
			String whereConferenceLog = "jid = ?";
			String[] conferenceArgs = { EmApplication.getInstance().getUserId_2() };
			return new CursorLoader(mContext,
					DBProvider.CONFERENCELOG_URI, new String[] {
							"_id",
							"backer_jid",
							"backer_name",
							"backer_number",
							"conference_size",
							"time",
							"guid" }, whereConferenceLog,
					conferenceArgs, "time desc");
		
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
			changeCursor(data);
		
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		changeCursor(null);
	}

	public void changeCursor(Cursor data) {
		
			
		
	}
	@Override
	public boolean onItemLongClick(final AdapterView<?> adapterView, View view,
			int position, long l) {
		// The row view's tag holds the adapter's ViewHolder, and that holder's tag view carries a
		// Tag with the record's guid and the description used as the dialog title.
		ConferenceLogNoCursAdpter.ViewHolder vh = (ConferenceLogNoCursAdpter.ViewHolder) view.getTag();
		final ConferenceLogNoCursAdpter.Tag holder = (ConferenceLogNoCursAdpter.Tag) vh.tag.getTag();
		ConferenceDialog.Affrim mAffrim = new ConferenceDialog.Affrim() {
			public void onAffrim(String string) {
				if (holder != null) {
					String guid2 = holder.guid;
					// The record is removed first from the full list, then from the displayed
					// list; an exception from either shows the failure toast and returns, leaving
					// any removal that already succeeded in place.
					try {
					EmMainActivity.instance.delTelConferenceItemFromAll(guid2);
					EmMainActivity.instance.delTelConferenceItem(guid2);
					} catch (Exception e) {
						Log.d(TAG, "e="+e.toString());
						Toast.makeText(mContext, 
								R.string.calllog_delete_fail, 
								Toast.LENGTH_SHORT).show();
						return;
					}
					
					Toast.makeText(mContext, 
							R.string.calllog_delete_success, 
							Toast.LENGTH_SHORT).show();
					Log.d(TAG, "result=" + 0);
					return;
				}
			};
		};
		ConferenceDialog.showDeleteMemeberDialog4Conference(
				((Activity) mContext), null,
				mAffrim, holder.describe);  
		
		// Returning true consumes the long press, so onItemClick does not also fire for the same
		// touch.
		return true;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// position indexes the adapter's own itemstelconference list; a null entry at that index
		// ends the tap with no action.
		HashMap<String, Object> suo = conferenceLogAdpter2.itemstelconference.get(position);
		if(suo==null)
		{
			return;
		}
		// Any state other than OFFLINE, compared by its ordinal, counts as online; offline users
		// get the re-login prompt instead.
		if(EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) //判断是否在线
		{
			Intent intent = new Intent(mContext, EmConferenceMainUI.class);
			String guid2 =(String)suo.get("guid");
			intent.putExtra("guid", guid2);
			EmMainActivity.instance.startActivity(intent);
			EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, 
					R.anim.more_exit_left);
			
		}else {
			EmMainActivity.PromptToReLogin(mContext);
		}
		
	}
}
