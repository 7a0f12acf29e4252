package com.em.mobile.main;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.aidl.EmSession;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.common.EmActivity;
import com.em.mobile.interfaceimpl.modle.EmChatManager;
import com.em.mobile.interfaceimpl.modle.EmSaasImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSaasInfoManager;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.util.EmAppComparator;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmWorkActivity extends EmActivity implements EmSaasImpInterface{

	
	private List<CompanyApp> mWorkApps;
	
	private LinearLayout mRadioGroup;
	
	private Map<String,EmWorkFragment> mWorkFragments = new HashMap<String, EmWorkFragment>();
	
	private FragmentManager mFragmentManager;
	
	private ChatInterfaceImpl impl = new ChatInterfaceImpl();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_em_work);
		initData();
		iniView();
	}
	private void initData() {
		mWorkApps = EmChatHistoryDbAdapter.getInstance().selectWorkAppList();
		Collections.sort(mWorkApps,new EmAppComparator());
		Log.d(TAG, "work app list size = " + mWorkApps.size());
	}
	
	private void iniView() {
		mRadioGroup = (LinearLayout) findViewById(R.id.work_radioGroup);
		mRadioGroup.removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		int workAppsSize = mWorkApps.size();
		if(workAppsSize==1){
			View view = inflater.inflate(R.layout.tab_radio_item, null);
			final TextView textView = (TextView)view.findViewById(R.id.tab_txt);
			textView.setText(mWorkApps.get(0).getName());
		    
		    view.setBackgroundResource(R.drawable.tab_single_bg);
		    
		    view.findViewById(R.id.tab_txt).setSelected(true);
		    
		    mRadioGroup.addView(view);
		    view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
		    view.setTag(mWorkApps.get(0));
		}else{
			mRadioGroup.setWeightSum(workAppsSize);
			for(int i=0;i<workAppsSize;i++){
			    
			    final CompanyApp app = mWorkApps.get(i);
			    
			    View view = inflater.inflate(R.layout.tab_radio_item, null);
			    LinearLayout.LayoutParams LayoutParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			    		LinearLayout.LayoutParams.WRAP_CONTENT);  
				LayoutParams.weight=1;   
				view.setLayoutParams(LayoutParams);
			    
			    final TextView textView = (TextView)view.findViewById(R.id.tab_txt);
			    final View mUnreadTipView = (View)view.findViewById(R.id.tab_unread_tip);
			    textView.setText(app.getName());
			    
			    view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						for(int i = 0; i < mRadioGroup.getChildCount(); i++){
							mRadioGroup.getChildAt(i).setSelected(false);
							mRadioGroup.getChildAt(i).findViewById(R.id.tab_txt).setSelected(false);
						}
						v.findViewById(R.id.tab_txt).setSelected(true);
						v.setSelected(true);
						
						CompanyApp companyApp = (CompanyApp)v.getTag();
						
						EmWorkFragment workFragment = null;
						if(mWorkFragments.get(companyApp.getAppId())==null){
							workFragment = new EmWorkFragment();
							workFragment.setmCompanyApp(companyApp);
							mWorkFragments.put(companyApp.getAppId(), workFragment);
							
						}else{
							workFragment = mWorkFragments.get(companyApp.getAppId());
						}
						
						FragmentTransaction mtransaction = mFragmentManager.beginTransaction();
						mtransaction.replace(R.id.work_fragment, workFragment);
						mtransaction.commit();
						
					}
				});
				
				if(i==0){
					view.setBackgroundResource(R.drawable.tab_left_bg);
					view.findViewById(R.id.tab_txt).setSelected(true);
					view.setSelected(true);
				}
				else if(i==mWorkApps.size()-1)
				{	
					view.findViewById(R.id.tab_txt).setSelected(false);
					view.setBackgroundResource(R.drawable.tab_right_bg);
					
		    		if(EmChatHistoryDbAdapter.getInstance().getSessionUnreadMsgCount(app.getAppId())>0){
		    			mUnreadTipView.setVisibility(View.VISIBLE);
		    		}
				}
				else{
					view.findViewById(R.id.tab_txt).setSelected(false);
					view.setBackgroundResource(R.drawable.tab_mid_bg);
					
		    		if(EmChatHistoryDbAdapter.getInstance().getSessionUnreadMsgCount(app.getAppId())>0){
		    			mUnreadTipView.setVisibility(View.VISIBLE);
		    		}
				}
				
			    view.setTag(app);
			    mRadioGroup.addView(view);
			    
			}
		}
		
		mFragmentManager = getFragmentManager();
		if (mWorkApps.size() > 0) {
			FragmentTransaction mtransaction = mFragmentManager.beginTransaction();
			EmWorkFragment fragment = new EmWorkFragment();
			fragment.setmCompanyApp(mWorkApps.get(0));
			String sessionId = mWorkApps.get(0).getAppId();
			mWorkFragments.put(sessionId, fragment);
			mtransaction.replace(R.id.work_fragment, fragment);
			mtransaction.commit();
		}
		EmChatManager.getInstance().registerInterface(impl);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "work activity resume");
		if(mWorkApps==null||mWorkApps.size()==0){
			EmSaasInfoManager.getInstance().registerInterface(this);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					EmSaasInfoManager.getInstance().getCompanyApps(getResources().getConfiguration().locale.getCountry());
				}
			}).start();
		}else{
			
			refreshTabUnreadTip();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EmSaasInfoManager.getInstance().removeInterface(this);
		EmChatManager.getInstance().removeInterface(impl);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(mWorkFragments!=null){
			for(EmWorkFragment workFragment:mWorkFragments.values()){
				workFragment.onActivityResult(requestCode, resultCode, data);
			}
			
		}
	}
	
	private class ChatInterfaceImpl extends EmChatInterface.Stub {

		@Override
		public void HandleChatMessage(EmMessage recvmsgs) throws RemoteException {
			if(recvmsgs != null && recvmsgs.getCallType() != null
					&& recvmsgs.getCallType().equals("yunapp")){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshTabUnreadTip();
					}
				});
			}
		}

		@Override
		public void HandleChatConfirm(final String msgId, final int status, final String sessionid,
				final String recNo) throws RemoteException {
		}

        @Override
        public void HandleMessageWithdraw(int error, String MessageId, String FromUserId, String ToUserId)
                throws RemoteException {
            
        }
	}
	private void refreshTabUnreadTip(){
    	for(int i = 0; i < mRadioGroup.getChildCount(); i++){
    	  
    	  CompanyApp indexCompanyApp = (CompanyApp) mRadioGroup.getChildAt(i).getTag();
		  
    	  if(EmChatHistoryDbAdapter.getInstance().getSessionUnreadMsgCount(indexCompanyApp.getAppId())>0){
    		mRadioGroup.getChildAt(i).findViewById(R.id.tab_unread_tip).setVisibility(View.VISIBLE);
    	  }
    	  else{
    		mRadioGroup.getChildAt(i).findViewById(R.id.tab_unread_tip).setVisibility(View.GONE);
    	  }
		}
    }
	@Override
	public void handleSaasResult(List<CompanyApp> apps, String error) {
		if(mWorkApps==null||mWorkApps.size()==0){
			initData();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					iniView();
				}
			});
		}
	}

	public void clearAppMsg(String id) {
		for(int i = 0; i < mRadioGroup.getChildCount(); i++){
			final View visibleView = mRadioGroup.getChildAt(i);
			final CompanyApp companyApp = (CompanyApp)visibleView.getTag();
			if (!TextUtils.isEmpty(id) && id.equals(companyApp.getAppId())) {
				final View mUnreadTipView = visibleView.findViewById(R.id.tab_unread_tip);
				mUnreadTipView.setVisibility(View.GONE);
				if (EmChatHistoryDbAdapter.getInstance()
						.clearUnreadMsgCount(companyApp.getAppId()) > 0) {
					EmMainActivity.instance.refreshWorkAppMsgCount(); 
					for (EmSession sessionItem : EmMainActivity.itemssessionList) {
						String id2 = sessionItem.getmSessionId();
						if (companyApp.getAppId().equals(id2)) {
							if (EmMainActivity.newsession > 0) {
								EmMainActivity.newsession--;
								Message msg = new Message();
								msg.what = 273;
								EmMainActivity.uiHandler.sendMessage(msg);
								sessionItem.setmUnreadMsgCount("");
								EmChatHistoryDbAdapter.getInstance().clearSessionItemMsgNum(sessionItem.getmSessionId());
								if (EmSessionActivity.instance != null) {
									EmSessionActivity.instance.uiHandler.sendEmptyMessage(256);// 刷新全部会话界面的条目
								}
								try {
									EmNetManager.getInstance().sessionCleanBySessionId(id2,  
											EmChatHistoryDbAdapter.getInstance().getMaxMsgTimeBySessionId(id2));
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
							break;
						}
					}
					
				}
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {//必须按下去，才有效！
			 if (keyCode == KeyEvent.KEYCODE_BACK ) {
				//返回键，拦截，模拟Home键按下
				 Intent intent = new Intent(Intent.ACTION_MAIN);
				 intent.addCategory(Intent.CATEGORY_HOME);
				 startActivity(intent);
				 return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
