/*
 * Shows the list of company apps, first from the local database copy and then from a fresh server
 * list. setView reads the cached apps, sorts them with EmAppComparator, tags each with a row
 * layout type and binds them to EnterAppsAdapter. It then asks EmNetManager for the apps on a
 * background thread. The answer arrives in EmSaasResultImpl, which sorts and tags the new list the
 * same way and posts it to uiHandler, where the list is swapped on the main thread. Tapping an app
 * opens it in EmSelfBrowserActivity when online; otherwise the user is prompted to log in again.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.common.CompanyApp;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmSaasInterface;
import com.em.mobile.util.EmAppComparator;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EnterAppsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmEnterAppsActivity extends BaseActivity  implements View.OnClickListener, View.OnTouchListener,AdapterView.OnItemClickListener {
	private EnterAppsAdapter adapter = null ;
	/**
	 * Starts as the cached database list; it is replaced by the server list when one with two or
	 * more apps arrives.
	 */
	private List<CompanyApp> list = null ;
	private  RelativeLayout rlBack ;//返回按钮	
	private ListView lvApps ;	//app列表
	private RelativeLayout rlTitle ;
	private TextView tvBlank ;
	
	/**
	 * The no-title feature is requested here because Android only accepts it before the content
	 * view is installed.
	 */
	protected int getLayoutId() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.enter_apps;
	}

	/**
	 * Must run before setView, which dereferences every view looked up here.
	 */
	protected void findView() {
		rlBack = (RelativeLayout)findViewId(R.id.back_btn);
		rlTitle = (RelativeLayout)findViewId(R.id.rl_title);
		lvApps = (ListView)findViewId(R.id.lv_apps);
		tvBlank = (TextView)findViewId(R.id.tv_no_apps) ;

	}

	protected void setView() {
		rlBack.setOnClickListener(this);
		rlTitle.setOnClickListener(this);
		rlBack.setOnTouchListener(this);
		lvApps.setOnItemClickListener(this) ;
		// With no apps, the ListView hides itself and shows tvBlank instead.
		lvApps.setEmptyView(tvBlank) ;
		list = new ArrayList<CompanyApp>() ;
		list =EmChatHistoryDbAdapter.getInstance().selectSaasAppList() ;	
		// Sorting and tagging are skipped for zero or one app, so a lone app keeps whatever layout
		// type it already carries.
		if(list.size()>1){
			Collections.sort(list, new EmAppComparator());
			// 0 = first row, 1 = middle row, 2 = last row
			for (int i = 0; i < list.size(); i++) {
				// For three apps the types come out as 0, 1, 2; for two apps they are 0, 2, with
				// no middle row.
				CompanyApp ca = list.get(i);
				if (i == 0) {
					ca.setLayoutType(0);
				} else if (i == list.size() - 1) {
					ca.setLayoutType(2);
				} else {
					ca.setLayoutType(1);
				}           
			}
		}
		adapter = new EnterAppsAdapter(this,this,list);
		lvApps.setAdapter(adapter);
		// The remote call runs off the main thread, and its answer comes back through
		// EmSaasResultImpl rather than as a return value; the country code of the current locale
		// is passed with it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					EmNetManager.getInstance().getCompanyApps(new EmSaasResultImpl(), getResources().getConfiguration().locale.getCountry());
				} catch (RemoteException e) {
				}
			}
		}).start() ;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_title:
			// Tapping the title bar scrolls back to the first row, but only when the list is
			// non-empty.
			if(list!=null&&list.size()>0){
				lvApps.setSelection(0);
			}			
			break ;
		case R.id.back_btn:
			goBack() ;
			break ;
		default:
			break;
		}
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Swaps pressed and released backgrounds for the back button and for row views with top,
		// middle and bottom ids; action codes 1 and 0 are ACTION_UP and ACTION_DOWN. Returning
		// false leaves the event unconsumed, so clicks still fire.
		switch (v.getId()) {
		case R.id.back_btn: {
			ImageView iv = (ImageView) findViewId(R.id.iv_title_back);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				iv.setBackgroundResource(R.drawable.btn_back_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				iv.setBackgroundResource(R.drawable.btn_back_down);
			} 
			break;
		}
		case R.id.rl_app_top:
			if (event.getAction() == 1) {
				v.setBackgroundResource(R.drawable.corner_list_first);
			} else if (event.getAction() == 0) {
				v.setBackgroundResource(R.drawable.corner_list_first_pressed);
			} else if (event.getAction() == (MotionEvent.ACTION_CANCEL)) {
				v.setBackgroundResource(R.drawable.corner_list_first);
			}
			break;
		case R.id.rl_app_bottom:
			if (event.getAction() == 1) {
				v.setBackgroundResource(R.drawable.corner_list_last);
			} else if (event.getAction() == 0) {
				v.setBackgroundResource(R.drawable.corner_list_last_pressed);
			} else if (event.getAction() == (MotionEvent.ACTION_CANCEL)) {
				v.setBackgroundResource(R.drawable.corner_list_last);
			}
			break;
		case R.id.rl_app_middle:
			if (event.getAction() == 1) {
				v.setBackgroundResource(R.drawable.corner_list);
			} else if (event.getAction() == 0) {
				v.setBackgroundResource(R.drawable.corner_list_pressed);
			} else if (event.getAction() == (MotionEvent.ACTION_CANCEL)) {
				v.setBackgroundResource(R.drawable.corner_list);
			}
			break;

		default:
			break;
		
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {	
			CompanyApp tempApp=list.get(position);
			if(position!=0){
				list.size();
			}
			try {
				if(EmNetManager.getInstance().getOnlineState()!= IndividualSetting.IndividualState.OFFLINE.ordinal()){
					Bundle bundle = new Bundle() ;
					bundle.putString("title",tempApp.getName());
					bundle.putString("url",tempApp.getUrl());
					bundle.putString("needsession","need");
					Intent mIntent = new Intent();
					mIntent.putExtras(bundle);
					mIntent.setClass(this, EmSelfBrowserActivity.class);
					startActivity(mIntent) ;	
					overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
				}else{
					 EmMainActivity.PromptToReLogin(this);
				}
			} catch (RemoteException e) {
			}																	
	}

		/**
		 * Closes the screen with the forward animation pair; it is used by both the back button
		 * and the back key.
		 */
		private void goBack(){
			finish() ;
			overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
		}
	
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			
			// HOME and BACK are consumed (true) after showing the home screen or closing this one;
			// other keys go to the superclass.
			boolean bool = true ;
			if (keyCode == KeyEvent.KEYCODE_HOME) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				goBack();
			}else{
				bool =  super.onKeyDown(keyCode, event);
			}
			
			return bool;
		}
	
	
	
	
	/**
	 * Binder callback from the net service that runs outside the main thread, so it only sorts and
	 * tags the list and then hands it to uiHandler. Results with fewer than two apps are never
	 * posted, leaving the current list in place.
	 */
	class EmSaasResultImpl extends EmSaasInterface.Stub{

		@Override
		public void HandleSaasResult(List<CompanyApp> all, String version) throws RemoteException {
			if(all.size()>1){
				Collections.sort(all, new EmAppComparator());
				for (int i = 0; i < all.size(); i++) {
					CompanyApp ca = all.get(i);
					if (i == 0) {
						ca.setLayoutType(0);
					} else if (i == all.size() - 1) {
						ca.setLayoutType(2);
					} else {
						ca.setLayoutType(1);
					}           
				}
				Message message = Message.obtain() ;
				message.what =1 ;
				message.obj =all ;
				if(uiHandler!=null)
					uiHandler.sendMessage(message) ;
			}
		}
		
	}

	/**
	 * Built as a field while the activity is constructed on the main thread, so handleMessage runs
	 * there and may touch the adapter; what 1 carries the sorted app list.
	 */
	Handler uiHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==1){
				// Both the adapter's list and the activity's list are replaced, so
				// onItemClick positions match the rows shown.
				adapter.setData((List<CompanyApp>)msg.obj) ;		
				list=(List<CompanyApp>)msg.obj ;
				adapter.notifyDataSetChanged() ;
			}
			super.handleMessage(msg) ;
		}
		
	};
}
