/*
 * Shows the members of a discussion group, chosen by the "guid" extra. In plain mode it is a list
 * where a tap opens a member's vCard screen. With "isConference" set it is a checklist for picking
 * conference-call participants. Members load first from the local chat-history database; if that
 * yields none and the user is not offline, EmDiscussManager is asked for the detail, which arrives
 * through getDiscussListInfo or addDiscussMemberOneByOne. discussMembers holds every row and
 * selectDiscussMembers the chosen ones; checkcount and the Next label follow the selection. Next
 * turns the selection into ConferencePerson entries in EmConferenceChooseUI's shared map, and the
 * two manager registrations from onCreate are undone in goBack and onDestroy.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.aidl.EmDiscuss;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmDiscussMember;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.comference.ConferencePerson;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmDiscussImpInterface;
import com.em.mobile.interfaceimpl.modle.EmDiscussManager;
import com.em.mobile.interfaceimpl.modle.EmVCardImpInterface;
import com.em.mobile.interfaceimpl.modle.EmVCardManager;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmMemberAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class EmDiscussMemberActivity extends EmActivity implements View.OnClickListener, 
		View.OnTouchListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, EmDiscussImpInterface, EmVCardImpInterface {

	/**
	 * Message code the uiHandler answers by resetting the title to its plain label and redrawing
	 * the list.
	 */
	private static final int UPDATE_MEMBER_LIST = 0;

	TextView allChecked;
	
	int sum = 0;
	int online = 0;
    String gid, guid;
    private TextView tv;
    private EmMemberAdapter listMemberAdapter;
	
    EmDiscuss emDiscuss; 
    
    /**
     * Every row the adapter shows, in display order; onItemClick indexes it by list position. Each
     * row is a mutable map with guid, jid, nick and, in conference mode, attend and number; the
     * same map objects sit in selectDiscussMembers, so a flag changed on one is seen through both.
     */
    List<HashMap<String, Object>> discussMembers = new LinkedList<HashMap<String, Object>>();
    /**
     * Rows currently chosen for the conference, holding the same map objects as discussMembers;
     * each full load starts it equal to the whole list.
     */
    List<HashMap<String, Object>> selectDiscussMembers = new LinkedList<HashMap<String, Object>>();
    
    String currentJid=null;
    int currentType=0;
	String jid;
	ArrayList<EmMainActivity.UNIONITEM> jidslist;
	boolean isConference;
	/**
	 * Count of chosen members that have a mobile or telephone in the roster; the Next label shows
	 * it when isChecknumber is true, otherwise it shows the size of selectDiscussMembers.
	 */
	int checkcount = 0;
	ListView lvDiscussMembers = null;
	
	Handler uiHandler;
	
	/**
	 * When true, only members whose roster entry has a mobile or telephone can be chosen.
	 */
	boolean isChecknumber=true;
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The adapter is told the scroll state, and once scrolling stops the list is redrawn so
		// rows are rebound with current data.
		listMemberAdapter.scrollState = scrollState;
		if (scrollState == SCROLL_STATE_IDLE) {
			listMemberAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Keeps the adapter's visible range current; with firstVisibleItem 5 and 8 visible rows,
		// lastVisibleItem becomes 12. The range is left unchanged while no rows are visible.
		listMemberAdapter.firstVisibleItem = firstVisibleItem;
		if (visibleItemCount > 0) {
			listMemberAdapter.lastVisibleItem = firstVisibleItem
					+ visibleItemCount - 1;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.discuss_member);
		
		// Registered before any request can be made, so manager callbacks reach this activity;
		// goBack and onDestroy remove it again.
		EmDiscussManager.getInstance().registerInterface(this); 
		isConference = getIntent().getBooleanExtra("isConference", false);
		isChecknumber=getIntent().getBooleanExtra("isChecknumber", true);
		
		allChecked = (TextView)this.findViewById(R.id.all_checked);
		Button checkedNext=(Button)this.findViewById(R.id.next_ll);
		checkedNext.setOnClickListener(this);
		lvDiscussMembers = (ListView) this.findViewById(R.id.discuss_member_listview);
		lvDiscussMembers.setOnItemClickListener(this);
		lvDiscussMembers.bringToFront();
		
		EmVCardManager.getInstance().registerInterface(this); 
		 
		// The adapter wraps discussMembers itself, so later additions only need
		// notifyDataSetChanged.
		listMemberAdapter = new EmMemberAdapter(this, discussMembers, null, isConference);
		lvDiscussMembers.setAdapter(listMemberAdapter);
		
		listMemberAdapter.setChecknumber(isChecknumber);
		
		// Select-all and Next exist only in conference mode; in plain mode a tap opens the vCard
		// instead of toggling.
		if(!isConference){
			allChecked.setVisibility(View.GONE);
			checkedNext.setVisibility(View.GONE);
		}else{
			if(allChecked!=null){
				allChecked.setVisibility(View.VISIBLE);
				allChecked.setOnClickListener(this);
			}
			checkedNext.setVisibility(View.VISIBLE);
		}
		
	 	tv = (TextView) findViewById(R.id.discuss_member_title_text);
		tv.setText(R.string.discuss_member);
		
		TextView btnback = (TextView) findViewById(R.id.btnback);
		btnback.setOnTouchListener(this); 
		btnback.setOnClickListener(this);
		
		// currentJid and currentType are passed on to the vCard screen on the first tap and then
		// cleared.
		Bundle b = this.getIntent().getExtras();
		guid = b.getString("guid");
		currentJid = b.getString("currentJid");
		currentType = b.getInt("currentType");
		checkcount=0;

		
		// Cached members are read before the handler exists; an empty result later triggers a
		// server request when online.
		List<EMDiscuss.Member> dberMembers = EmChatHistoryDbAdapter.getInstance().getDiscussMemberByGuid(guid);
		// Bound to the main thread. The callbacks below call dispatchMessage synchronously and
		// then overwrite the title with a member count, so the count is what ends up shown.
		uiHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == UPDATE_MEMBER_LIST) {
					int size = discussMembers.size() + selectDiscussMembers.size();
					tv.setText(getResources().getString(R.string.discuss_member));
		  			listMemberAdapter.notifyDataSetChanged();
				}
				super.handleMessage(msg);
			}
		};
		
		
		// load the members stored locally
		List<HashMap<String, Object>> temp = new ArrayList<HashMap<String,Object>>();
		// In conference mode with number check, members with no roster entry or no phone start
		// unchecked and are not counted. The "number" key takes the mobile, which is null when
		// only a telephone exists.
		for(EMDiscuss.Member member : dberMembers) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("guid", guid);
			item.put("jid", member.getJid());
			item.put("nick", member.getNick());
			if(isConference){
				
				if(isChecknumber){
					PersonInfo cperson = EmMainActivity.mapRoster.get(member.getJid());
					if(cperson != null && (cperson.getMobile()!=null || cperson.getTelephone()!=null)){
						item.put("attend", true);
						item.put("number", cperson.getMobile());
						checkcount++;
					}else {
						item.put("attend", false);
					}
				}else {
					item.put("attend", true);
				}
				
			}
			
			temp.add(item);
		}
		// selectDiscussMembers receives all rows, including those whose attend flag is false.
		synchronized (discussMembers) {
			discussMembers.addAll(temp);
			selectDiscussMembers.addAll(temp);
		}
		
		// The visible range spans every row until the first onScroll call narrows it.
		listMemberAdapter.firstVisibleItem = 0;
		listMemberAdapter.lastVisibleItem = discussMembers.size() - 1;
		
		lvDiscussMembers.setOnScrollListener(this);
		
		int checknumber = 0;
		
		// Example: 5 cached members, 3 with a phone: with number check Next reads "(3)", without
		// it "(5)".
		if(isChecknumber){
			checknumber = checkcount;
		}else{
			if(selectDiscussMembers != null){
				checknumber = selectDiscussMembers.size();
			}
		} 
		CharSequence checkedstr = getResources().getString(R.string.next)+ "(" + checknumber + ")" ;
		Button sendERedPacket=(Button)this.findViewById(R.id.next_ll);
		sendERedPacket.setText(checkedstr);
		
		if(uiHandler != null){
			uiHandler.obtainMessage(UPDATE_MEMBER_LIST).sendToTarget();
		}
		
		// The server is asked only when the user is not offline and the cache held nothing; the
		// reply arrives in getDiscussListInfo or addDiscussMemberOneByOne.
		if(EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
			if(dberMembers.size() == 0){
				EmDiscussManager.getInstance().getDiscussDetail(guid); 
			}
		}
		
	}
	
	/**
	 * position indexes discussMembers directly. In conference mode the tap toggles the row's
	 * attend flag, adds it to or removes it from selectDiscussMembers, adjusts checkcount by one
	 * and relabels Next.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final HashMap<String, Object> member = discussMembers.get(position);
		// Kept in the field because the removal loop below compares against this.jid while its own
		// local jid shadows it.
		jid = (String)member.get("jid");
		
		if(!isConference){
			Intent intent = new Intent();
		    Bundle bundle = new Bundle();	
		    bundle.putString("jid", jid);
		    bundle.putInt("backtype", 0);
		    bundle.putString("currentJid", currentJid);
			bundle.putInt("currentType", currentType);
			
		    currentJid = null;
		    currentType = 0;
			intent.putExtras(bundle);	    		   
			intent.setClass(EmDiscussMemberActivity.this, EmVCardActivity.class);
		    startActivity(intent);
			overridePendingTransition(R.anim.more_enter_right,R.anim.more_exit_left);	
		}else{
			Boolean chkBox = (Boolean)member.get("attend");
			
			// With number check, a tap on a member without a phone returns at once, so that row
			// can never be toggled.
			if(isChecknumber){
				String jid = (String)member.get("jid");
				PersonInfo cperson = EmMainActivity.mapRoster.get(jid);
				if(cperson == null || (cperson.getMobile()==null && cperson.getTelephone()==null)){
	 				return;
				}
			}
			Boolean checkbooln=!chkBox;
			
			// checkbooln false means the row was attending and is being unchecked; the loop counts
			// up to the first selected row with the same jid and removes that index.
			if (!checkbooln) {
				checkcount--;
				int currentindex = 0;
				for(final HashMap<String, Object> temp : selectDiscussMembers){
					String jid = (String)temp.get("jid");
					if(jid != null && this.jid != null && jid.equals(this.jid)){
	    				break;
	    			}
					currentindex++;
				}
				selectDiscussMembers.remove(currentindex);
			} else {
				checkcount++;
				selectDiscussMembers.add(member);
			}
			int checknumber = 0;
			
			if(isChecknumber){
				checknumber = checkcount;
			}else{
				if(selectDiscussMembers != null){
					checknumber = selectDiscussMembers.size();
				}
			} 
			
			// When the count drops to 0, select-all is reset so its next press selects everyone
			// instead of clearing.
			if(checknumber != 0){
				CharSequence checkedstr = getResources().getString(R.string.next)+ "(" + checknumber + ")" ;
	            TextView sendERedPacket=(TextView)this.findViewById(R.id.next_ll);
				sendERedPacket.setText(checkedstr);
			}else{
				isAllChecked = false;
				allChecked.setText(getResources().getString(R.string.all_checked));
				CharSequence checkedstr = getResources().getString(R.string.next);
	            TextView sendERedPacket=(TextView)this.findViewById(R.id.next_ll);
				sendERedPacket.setText(checkedstr);
			}
			member.put("attend", checkbooln);
			listMemberAdapter.notifyDataSetChanged();
		}
		
	}


	/**
	 * Unregisters from both managers and cancels the adapter before finishing, so later manager
	 * callbacks no longer reach this screen; onDestroy repeats the same calls.
	 */
	private void goBack() {
		EmDiscussManager.getInstance().removeInterface(this);
		EmVCardManager.getInstance().removeInterface(this);
		currentJid=null;
		currentType=0;
		listMemberAdapter.cancel();
		this.finish();
		this.overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs goBack and still passes the key to super; Home starts the launcher and
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			// go to the home screen
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Analytics session start, paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.rl_group_member_title:
			if(lvDiscussMembers != null){
				lvDiscussMembers.setSelection(0);
			}
			break;
		default: break;
		}
		// Returning false leaves the event unconsumed, so btnback's click listener still reaches
		// goBack.
		return false;
	}

	@Override
	public void onClick(View v) { 
		switch(v.getId()){
		
		case R.id.next_ll:	// next step
		
			// The choose screen's static map is created here if absent and shared with it; entries
			// are keyed by phone number, so two members with one number collapse into a single
			// entry.
			if(EmConferenceChooseUI.conferencePersonMember==null){
								
				EmConferenceChooseUI.conferencePersonMember = new LinkedHashMap<String, ConferencePerson>();

						}
			ConferencePerson conferencePerson;
			synchronized (selectDiscussMembers) {
					for(final HashMap<String, Object> temp : selectDiscussMembers){
							
						final String jid = (String)temp.get("jid");
						final String name = (String)temp.get("nick");
						final PersonInfo cperson = EmMainActivity.mapRoster.get(jid);
						// The mobile takes priority over the telephone, and an empty string counts
						// as no number. Without number check, a member with neither is added keyed
						// by jid with only name and jid.
						if(cperson != null && cperson.getMobile()!=null && cperson.getMobile().length()>0){
							conferencePerson = new ConferencePerson();
							conferencePerson.setType(0);
							conferencePerson.setPhoneNumber(cperson.getMobile());
							conferencePerson.setName(name);
							conferencePerson.setJid(cperson.getJid());
								if(EmConferenceChooseUI.conferencePersonMember!=null){					
									EmConferenceChooseUI.conferencePersonMember.put(cperson.getMobile(), conferencePerson);
								}	
						}else if(cperson != null && cperson.getTelephone()!=null&&cperson.getTelephone().length()>0){
									
							conferencePerson = new ConferencePerson();
							conferencePerson.setType(0);
							conferencePerson.setPhoneNumber(cperson.getTelephone());
							conferencePerson.setName(name);
							conferencePerson.setJid(cperson.getJid());
								if(EmConferenceChooseUI.conferencePersonMember!=null){
														
									EmConferenceChooseUI.conferencePersonMember.put(cperson.getTelephone(), conferencePerson);
								}		

						}else if(!isChecknumber){
							conferencePerson = new ConferencePerson();
							conferencePerson.setType(0);
							conferencePerson.setName(name);
							conferencePerson.setJid(jid);
							EmConferenceChooseUI.conferencePersonMember.put(jid, conferencePerson);
						}				
					}
				}
						
					// A running choose screen pulls the new entries itself; otherwise it is
					// started with open_type 1 for a number-checked conference, else 3. Either way
					// this screen then finishes.
					if(EmConferenceChooseUI.instance!=null){
						EmConferenceChooseUI.instance.addDiscussMember();
					}else{
						Intent intent=new Intent(EmDiscussMemberActivity.this,EmConferenceChooseUI.class);
						if(isConference&&isChecknumber){
							intent.putExtra("open_type", 1);
						}else{
							intent.putExtra("open_type", 3);
						}
						startActivity(intent);
						overridePendingTransition(R.anim.forward_enter,R.anim.forward_exit);	
					}
					this.finish();

			break;
			
		case R.id.all_checked:	
			// isAllChecked starts true, matching the initial state where every loaded row is
			// selected, so the first press clears all rows.
			if(isAllChecked){
				((TextView)v).setText(getResources().getString(R.string.all_checked));
				isAllChecked = false;
				// Clearing marks every row not attending, empties the selection, resets checkcount
				// and drops the count from Next.
				synchronized (discussMembers) {
					for(final HashMap<String, Object> temp : discussMembers){
						temp.put("attend", false);
					}
				}
				
				listMemberAdapter.notifyDataSetChanged();
				
				
				checkcount=0;
				
				if(selectDiscussMembers != null){
					selectDiscussMembers.clear();
				}
				
				CharSequence checkedstr = getResources().getString(R.string.next);
				TextView sendERedPacket=(TextView)this.findViewById(R.id.next_ll);
				sendERedPacket.setText(checkedstr);
				
			}else{
				
				((TextView)v).setText(getResources().getString(R.string.cancel));
				isAllChecked = true;
				checkcount=0;
				// Selecting all: with number check only members with a phone are marked and
				// counted; the selection is then rebuilt from rows whose attend is TRUE, in list
				// order.
				synchronized (discussMembers) {
					for(final HashMap<String, Object> temp : discussMembers){
						
						if(isConference){
							if(isChecknumber){
								String jid = (String)temp.get("jid");
								PersonInfo cp = EmMainActivity.mapRoster.get(jid);
								
								if(cp != null && (cp.getMobile()!=null || cp.getTelephone()!=null)){
									temp.put("attend", true);
									checkcount++;
								}else {
									temp.put("attend", false);
								}
							}else {
								temp.put("attend", true);
							}
						}
					}
				}
		
				if(selectDiscussMembers != null){
					selectDiscussMembers.clear();
					for(final HashMap<String, Object> temp : discussMembers){
						if(Boolean.TRUE.equals(temp.get("attend"))){
							selectDiscussMembers.add(temp);
						}
					}
				}
				
				listMemberAdapter.notifyDataSetChanged();
				
				int checknumber = 0;
				if(isChecknumber){
					checknumber = checkcount;
				}else{
					if(selectDiscussMembers != null){
						checknumber = selectDiscussMembers.size();
					}
				}
				CharSequence checkedstr = getResources().getString(R.string.next)+ "(" + checknumber + ")" ;
				TextView sendERedPacket=(TextView)this.findViewById(R.id.next_ll);
				sendERedPacket.setText(checkedstr);
			}
			break;	
					
		case R.id.btnback: goBack(); break;
		default: break;          
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Same cleanup as goBack, covering exits that do not pass through it.
		EmDiscussManager.getInstance().removeInterface(this);
		EmVCardManager.getInstance().removeInterface(this);
		listMemberAdapter.cancel();
		super.onDestroy();
	}
	
	
    /**
     * Callback with three cases chosen by its arguments: a null jid clears both lists before a
     * reload, a jid with a guid appends one row, and a jid with a null guid closes the batch by
     * recomputing counters and labels. Each list change is posted with runOnUiThread, keeping them
     * in arrival order.
     */
    @Override
	public void addDiscussMemberOneByOne(String guid, final String jid,
			final String nick) {
    	if(jid == null){
    		this.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				synchronized (discussMembers) {
    					discussMembers.clear();
    					selectDiscussMembers.clear();
    				}
    			}
    		});
    	}else {
    		if(guid != null){
    			// The row map is built on the calling thread; only the list change runs on the UI
    			// thread.
    			final HashMap<String, Object> item = new HashMap<String, Object>();
    			item.put("guid", guid);
    			item.put("jid", jid);
    			item.put("nick", nick);
    			if(isConference){
    				if(isChecknumber){
    					PersonInfo cperson = EmMainActivity.mapRoster.get(jid);
    					if(cperson != null && (cperson.getMobile()!=null || cperson.getTelephone()!=null)){
    						item.put("attend", true);
    						item.put("number", cperson.getMobile());
    					}else {
    						item.put("attend", false);
    					}
    				}else {
    					item.put("attend", true);
    				}
    				
    			}
    			// Appends are posted to the UI thread in arrival order and made under the list
    			// lock, like the refresh at the end.
    			this.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					synchronized (discussMembers) {
    						discussMembers.add(item);
    						selectDiscussMembers.add(item);
    					}
    				}
    			});
    		}else {
    			// no guid: refresh the counters and the list
    			this.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					
    					// After a full reload, the counter equals the number of members listed, or with the
    					// number check in a conference, the number of attending members.
    					checkcount = discussMembers.size();
    					// Example: 6 rows, 4 attending, conference with number check: checkcount
    					// becomes 4 and Next reads "(4)".
    					if(isConference && isChecknumber){
    						checkcount = 0;
    						for(HashMap<String, Object> m : discussMembers){
    							if(Boolean.TRUE.equals(m.get("attend"))){
    								checkcount++;
    							}
    						}
    					}
    					int checknumber = 0;
    					
    					if(isChecknumber){
    						checknumber = checkcount;
    					}else{
    						if(selectDiscussMembers != null){
    							checknumber = selectDiscussMembers.size();
    						}
    					}
    					
    					CharSequence checkedstr = getResources().getString(R.string.next)+ "(" + checknumber + ")" ;
    					Button sendERedPacket=(Button)findViewById(R.id.next_ll);
    					sendERedPacket.setText(checkedstr);
    					
    					if(uiHandler != null){
    						// Runs the handler synchronously, which resets the title; the next
    						// line then writes the title with the member count.
    						uiHandler.dispatchMessage(uiHandler.obtainMessage(UPDATE_MEMBER_LIST));
    					}
    					tv.setText(getResources().getString(R.string.discuss_member) + "(" + (discussMembers != null? discussMembers.size():0) + ")");
    					listMemberAdapter.notifyDataSetChanged();
    				}
    			});
    			
    		}
    	}
	}

	/**
	 * Handles the server's reply; only a DETAIL reply is used, taking its first item. Both lists
	 * are replaced, checkcount is recomputed, the item is saved to the local database and the
	 * title gets the member count.
	 */
	@Override
	public void getDiscussListInfo(EmDiscuss emDiscuss) {
    	// The reply is stored in a field, and the posted runnable reads that field rather than the
    	// parameter.
    	this.emDiscuss = emDiscuss;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(EMDiscuss.DiscussInfoType.DETAIL.equals(EmDiscussMemberActivity.this.emDiscuss.getEmDiscussType())) {
					EmDiscussItem item = EmDiscussMemberActivity.this.emDiscuss.itemList.get(0);

					List<HashMap<String, Object>> temp = new ArrayList<HashMap<String,Object>>();
					List<EmDiscussMember> memberList = item.getMemberList();
					for(EmDiscussMember member : memberList) {
						HashMap<String, Object> memberItem = new HashMap<String, Object>();
						memberItem.put("guid", guid);	
						// The stored jid gets the server domain appended, and the roster lookup
						// below uses the same full jid.
						memberItem.put("jid", member.getJid()+"@chat.example");		
						memberItem.put("nick", member.getNick());
						
						if(isConference){
							if(isChecknumber){
								PersonInfo cperson = EmMainActivity.mapRoster.get((String) memberItem.get("jid"));
								if(cperson != null && (cperson.getMobile()!=null || cperson.getTelephone()!=null)) {
			 						memberItem.put("attend", true);
			 						memberItem.put("number", cperson.getMobile());
	    						}else {
	    							memberItem.put("attend", false);
	    						}
							}else {
								memberItem.put("attend", true);
							}
						}						
						temp.add(memberItem);
	    			}
					
					// Both lists are replaced under the same lock used for the streamed appends.
					synchronized (EmDiscussMemberActivity.this.discussMembers) {
						EmDiscussMemberActivity.this.discussMembers.clear();
						EmDiscussMemberActivity.this.discussMembers.addAll(temp);
						selectDiscussMembers.clear();
						selectDiscussMembers.addAll(temp);
					}
					
					checkcount = discussMembers.size();
					
					if(isConference && isChecknumber){
						checkcount = 0;
						for(HashMap<String, Object> m : temp){
							if(Boolean.TRUE.equals(m.get("attend"))){
								checkcount++;
							}
						}
					}
					// Same label rule as elsewhere: checkcount with number check, otherwise the
					// selection size.
					CharSequence checkedstr = getResources().getString(R.string.next)+ "(" + (isChecknumber ? checkcount : (selectDiscussMembers!= null?selectDiscussMembers.size():0)) + ")" ;
					Button sendERedPacket=(Button)findViewById(R.id.next_ll);
					sendERedPacket.setText(checkedstr);
					
					if(item != null){
						// Saved so that the next onCreate finds these members in the cache and
						// skips the server request.
						EmChatHistoryDbAdapter.getInstance(EmDiscussMemberActivity.this).addDiscussMember(item);
					}
					
					if(uiHandler != null){
    					uiHandler.dispatchMessage(uiHandler.obtainMessage(UPDATE_MEMBER_LIST));
    				}
					int count = discussMembers.size();

					tv.setText(getResources().getString(R.string.discuss_member)+"(" + count + ")");
					listMemberAdapter.notifyDataSetChanged();	
					
				}
			}
		}); 
	}
	
	@Override
	public void addDiscussListOneByOne(String guid, int seq, String jid,
			String nick, int discussType, String time,
			String topic, String status,
			String discussName, String unit) {

	}

	@Override
	public void handleVCardInfo(EmVCard vCard, String isDetailInfo) {
		String userid = vCard.userid;
		String cur_userid = EmApplication.getInstance().getUserId_2();
		String name = vCard.name;
		String email = vCard.email;
		String unit = vCard.unit;
		String desc = vCard.desc;
		String pic_b64 = vCard.voice;
		String cell = vCard.cell;
		String title = vCard.title;
		String pic_ver = vCard.pic_ver;
		PersonInfo ci = EmMainActivity.mapRoster.get(userid);
		if (ci != null) {
			PersonInfo.EMVCARD ec = ci.getVCard();
			if (ec == null) {
				ec = new PersonInfo.EMVCARD();
				ci.setVCard(ec);
			}

			ec.desc = desc;
			if (isDetailInfo != null) {
				ec.name = name;
				ec.email = email;
				ec.unit = unit;
				ec.voice = pic_b64;
				ec.cell = cell;
				ec.title = title;
				ec.pic_ver = pic_ver;
			}
		}
		listMemberAdapter.refresh();
	}
	
	/**
	 * Invite and quit events leave this list unchanged.
	 */
	public void handleInvite(String guid, String jid) {
		
	}
	
	public void handleQuitDiscuss(String jid, String guid, String nick) {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void updateDiscussInfoTopic(String guid, String newTopic) {
	}

	public void addDiscussMember(EmDiscussItem item) {
	}
	
	/**
	 * Initial value true pairs with every row starting selected; see the all_checked case in
	 * onClick.
	 */
	private boolean isAllChecked = true;

}
