/*
 * Shows the members of either a stored group (when a gid extra is present) or a live multi-user
 * chat (when a UNIONITEMLIST extra is passed), and in conference mode lets the user pick members
 * for a call. onCreate turns each member into a WeakHashMap row in itemsgroup, sorts the rows and
 * hands them to EmGroupMemberAdapter; it then builds uiHandler, whose rebuild logic differs
 * between the two modes. When a group has no cached members and the app is not offline, it
 * requests the group configuration and rebuilds the rows in addGroupInfo. Conference picks live in
 * the static data map, which onClick, addGroupInfo and the static loadSize keep in sync with the
 * select-all label and the next-button count. The listeners registered in onCreate are removed
 * again in goBack and onDestroy.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.aidl.EmGroup;
import com.em.mobile.aidl.EmSession;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.comference.ConferencePerson;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmGroupResultImpInterface;
import com.em.mobile.interfaceimpl.modle.EmGroupResultManager;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmGroupStateManager;
import com.em.mobile.interfaceimpl.modle.EmVCardImpInterface;
import com.em.mobile.interfaceimpl.modle.EmVCardManager;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmMultChatInterface;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmGroupMemberAdapter;
import com.em.mobile.util.hz2py;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

/**
 * 成員列表
 */
public class EmGroupMemberActivity extends EmActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,AbsListView.OnScrollListener,EmVCardImpInterface,EmGroupStateImpInterface, EmGroupResultImpInterface{
	/**
	 * Assigned in onCreate only when the intent carries extras. In group mode, what 0 recounts
	 * member states and what 1 just redraws; in chat mode every message rebuilds the rows from
	 * jidslist.
	 */
	Handler uiHandler;
	EmGroupMemberAdapter listGroupAdapter;
	String privatejid;//被点击联系人的jid
	String jid;//多人会话jid
	String gid;
	/**
	 * Counts group members whose chosen number (mobile, else telephone) is non-empty; it is added
	 * to on every load of the group rows.
	 */
	int checksum = 0;
	/**
	 * currentJid and currentType come from the extras and are handed to the vCard screen once,
	 * then reset in onItemClick and goBack.
	 */
	String currentJid = null;
	int currentType = 0;

	/**
	 * sum and online are reset and recounted each time a handler rebuilds the rows.
	 */
	int sum = 0;//群组成员总数
	int online = 0;//群组在线人数

	/**
	 * Filled from the intent in chat mode. It is changed by the binder callback on a binder thread
	 * and read by uiHandler, so both lock on the list itself.
	 */
	ArrayList<EmMainActivity.UNIONITEM> jidslist;//多人会话成员集合

	/**
	 * Row keys: deparmentname is the display name, pinyin is the sort key, deparmentnum is the
	 * signature, plus personjid, type (2), groupmember, state, number and, in chat mode,
	 * contextjid.
	 */
	List<WeakHashMap<String,Object>> itemsgroup = new ArrayList<WeakHashMap<String,Object>>();//列表显示的成员数据
	ListView lvGroupMembers = null;

	boolean isConference;
	boolean isChecknumber;
	/**
	 * Conference selection, keyed by phone number, or by jid for a member without a number when
	 * isChecknumber is false. Two members with the same number therefore collapse into one entry.
	 * onCreate replaces it with a new map.
	 */
	public static HashMap<String, ConferencePerson> data = new HashMap<String, ConferencePerson>();
	/**
	 * Static so that the static loadSize can update the label; instance is set in onCreate and
	 * cleared in onDestroy.
	 */
	static TextView allChecked;
	/**
	 * True means everything is selected: the label shows cancel, and the next tap on all_checked
	 * clears the selection.
	 */
	private static boolean isAllChecked = true;
	static EmGroupMemberActivity instance;
	RelativeLayout rlGroupMemberTitle = null;
	/**
	 * Registered with EmNetManager for the chat jid. It runs off the UI thread, so it only edits
	 * jidslist under its lock and posts a message to uiHandler, which redraws the list.
	 */
	class EmMultChatResultImpl extends EmMultChatInterface.Stub{

		@Override
		//成员加入或离开多人会话时回调
		public synchronized void memberStatus(String roomJid, String fullJid, boolean bJoin, String role) {
			// Takes the text after the first "/" and splits it on "::". For example,
			// "room/Ann::ann01" gives ["Ann", "ann01"]: the first part becomes the nickname, and
			// the second plus the fixed domain becomes the jid.
			String []tempStrings = (fullJid.substring(fullJid.indexOf("/") + 1, fullJid.length())).split("::");
			//加入了新成员
			if (bJoin){
				EmMainActivity.UNIONITEM unionitem=new EmMainActivity.UNIONITEM();
				unionitem.jid=tempStrings[1] + "@chat.example";
				unionitem.nickname=tempStrings[0];
				unionitem.role=role;				
				synchronized (jidslist) {
					jidslist.add(unionitem);	
				}
			}else{//离开某成员
				synchronized (jidslist){
					// The loop breaks right after remove, so the iterator never advances past a
					// structural change; only the first matching member is removed.
					for(EmMainActivity.UNIONITEM unionitem : jidslist){
						if (unionitem.jid.equals(tempStrings[1] + "@chat.example")){
							jidslist.remove(unionitem);
							break;
						}
					}
				}
			}
			//通知界面刷新
			Message msg = new Message();
			// The chat-mode handler ignores what, so any value would trigger a rebuild.
			msg.what = 0;
			uiHandler.sendMessage(msg);				
		}	
	}
	
	/**
	 * 每次滚动时调用
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Records the visible range on the adapter. For example, firstVisibleItem 10 with 8
		// visible rows gives lastVisibleItem 17; a count of 0 leaves the previous last index
		// unchanged.
		listGroupAdapter.firstVisibleItem = firstVisibleItem;
		if(visibleItemCount > 0){
			listGroupAdapter.lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
		}

	}
	/**
	 * 滚动状态改变时调用
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The adapter is told the scroll state; rows are redrawn once scrolling stops, when the
		// final visible range is known.
		listGroupAdapter.scrollState = scrollState;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			listGroupAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public synchronized void onCreate(Bundle savedInstanceState){   
		super.onCreate(savedInstanceState);
		instance = this;
		// A new map per screen, so picks from an earlier member screen do not carry over.
		data = new HashMap<String, ConferencePerson>();
		data.clear();
		setContentView(R.layout.groupmember);
		
		lvGroupMembers = (ListView)findViewById(R.id.listgroupmember);
		lvGroupMembers.setOnItemClickListener(this);//跳到item中查看
		
		// conference defaults to false and isChecknumber defaults to true when the extras are
		// absent.
		isConference = getIntent().getBooleanExtra("conference", false);
		isChecknumber = getIntent().getBooleanExtra("isChecknumber", true);
		allChecked = (TextView) findViewById(R.id.all_checked);
		rlGroupMemberTitle = (RelativeLayout) findViewById(R.id.rl_group_member_title);
		rlGroupMemberTitle.setOnTouchListener(this);
		rlGroupMemberTitle.setOnClickListener(this);
		Button nextBtn = (Button) findViewById(R.id.next_ll);
		// Outside conference mode there is no selection, so the select-all label and the next
		// button are hidden.
		if(!isConference){
			allChecked.setVisibility(View.GONE);
			nextBtn.setVisibility(View.GONE);
		}else{
			if(allChecked != null) {
				allChecked.setVisibility(View.VISIBLE);
				allChecked.setOnClickListener(this);
			}
			nextBtn.setOnClickListener(this);
			nextBtn.setVisibility(View.VISIBLE);
		}
		//获取gid等参数
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			gid = bundle.getString("gid");
			currentJid = bundle.getString("currentJid");
			currentType = bundle.getInt("currentType");
		}  
		// The conference variant of the adapter also receives gid and the conference flag.
		if (isConference) {
			listGroupAdapter = new EmGroupMemberAdapter(this, itemsgroup,this,isConference,gid);
		}else {
			listGroupAdapter = new EmGroupMemberAdapter(this, itemsgroup,this);
		}
		lvGroupMembers.setAdapter(listGroupAdapter);
		// The adapter gets the same flag that decides here whether members without a number enter
		// data.
		listGroupAdapter.setChecknumber(isChecknumber);
		TextView title = (TextView) findViewById(R.id.title);
        //Vcard类的监听contact改变了也可以改变名字，头像及状态签名
		EmVCardManager.getInstance().registerInterface(this);
		EmGroupStateManager.getInstance().registerInterface(this);
		
		if(bundle != null){
			gid = bundle.getString("gid");
			// A non-null gid selects group mode; otherwise the screen is built from the chat jid
			// and the parceled member list.
			if(gid != null){
                //根据gid，查mapGroup，
				GroupInfo groupInfo = EmMainActivity.mapGroup.get(gid);
				// Rows are built from the cached group when it has members; otherwise the else
				// branch asks the server.
				if (groupInfo != null && groupInfo.getMemberList().size()>0 ) {
					for(GroupInfo.Member member : groupInfo.getMemberList()){
						WeakHashMap<String, Object> map = new WeakHashMap<String, Object>();
						PersonInfo item = EmMainActivity.mapRoster.get(member.getJid());
						if (item != null) {
							// A group-specific nickname overrides the roster name; an empty
							// nickname counts as absent.
							String nickname = groupInfo.mapNickname.get(member.getJid());
							if (nickname==null || nickname.length() == 0) 
								nickname = item.getName();
							map.put("deparmentname", nickname);
							map.put("pinyin", item.getPinYin());
							map.put("deparmentnum", item.getSign());
							map.put("personjid", item.getJid());
							map.put("type", 2);
							map.put("groupmember", false);
							map.put("state","ONLINE");
							// Mobile wins over telephone. For example, mobile null and telephone
							// "123" store "123" as the number and raise checksum by one.
							String number = null;
							if (item.getMobile() != null) {
								number = item.getMobile();
							}else{
								number = item.getTelephone();
							}
							map.put("number", number);
							if (number != null && number.length() > 0) {

								checksum ++;
							}
						}
						else {
							// A member who is not in the roster is named by the group nickname or,
							// failing that, by the raw jid. Its pinyin is computed from that name,
							// and it gets no number key.
							String nickname = groupInfo.mapNickname.get(member.getJid());
							if (nickname==null || nickname.length() == 0) {
								nickname = member.getJid();
							}
							map.put("deparmentname", nickname);
							map.put("pinyin", hz2py.utf8_to_pinyin(nickname));
							map.put("deparmentnum", "");
							map.put("personjid", member.getJid());
							map.put("type", 2);
							map.put("groupmember", false);
							map.put("state","ONLINE");
						}
						itemsgroup.add(map);
					}
					EmMainActivity.WeakNameCompare comparator = new EmMainActivity.WeakNameCompare();
					Collections.sort(itemsgroup, comparator);
					title = (TextView) findViewById(R.id.title);		
					if(!isConference) {
						title.setText(String.format(getResources().getString(R.string.groupmember_person), itemsgroup.size()));
					} else {
						title.setText(R.string.groupmember);
					}
					// Every row starts selected: keyed by its number when it has one, or by jid
					// when it has none and isChecknumber is false. With 5 members, 3 of them with
					// numbers, and isChecknumber true, data holds 3 entries and the button shows
					// 3.
					for(WeakHashMap<String, Object> map : itemsgroup) {
						ConferencePerson p = new ConferencePerson();
						p.setJid((String)map.get("personjid"));
						p.setName((String)map.get("deparmentname"));
						p.setPhoneNumber((String)map.get("number"));
						p.setType(0);
						if(p.getPhoneNumber() != null) {
							if(data == null) {
								data = new HashMap<String, ConferencePerson>(); 
							}
							data.put(p.getPhoneNumber(), p);
						} else if(p.getPhoneNumber() == null && !isChecknumber) {
							if(data == null) {
								data = new HashMap<String, ConferencePerson>(); 
							}
							data.put(p.getJid(), p);
						}
					}
					// Resets the select-all state to match the full selection; loadSize flips it
					// back if data ended up empty.
					isAllChecked = true;
					allChecked.setText(getResources().getString(R.string.cancel));
					loadSize();
				}else{
					// With no cached members and an online state other than OFFLINE, the config is
					// requested and addGroupInfo fills the list later; until then the title shows
					// a count of 0.
					if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
						//本地没有成员信息时向服务器请求，并监听结果
						EmGroupStateManager.getInstance().getGroupConfig(gid);
						EmGroupResultManager.getInstance().registerInterface(this);
					}
				}				
				if(!isConference) {
					title.setText(String.format(getResources().getString(R.string.groupmember_person), itemsgroup.size()));
				} else {
					title.setText(R.string.groupmember);
				}
				uiHandler = new Handler(){   
					public void handleMessage(Message msg) {   
						switch(msg.what){
						case 0:
							// Recounts online members from the roster. OFFLINE is not counted;
							// ONLINE, AWAY, BUSY, MOBILE and SMSONLINE are. A row in any other
							// state keeps its old state text and is not counted.
							GroupInfo groupInfo = EmMainActivity.mapGroup.get(gid);
							if (groupInfo == null)
								return;
							online = 0;
							sum = 0;
							// 只有联系人，不会有组
							for (WeakHashMap<String, Object> map : itemsgroup) {
								if((Integer)map.get("type") == EmMainActivity.ITEMTYPE.CONTACT.ordinal()) {
									String key = (String)map.get("personjid");
									PersonInfo item = EmMainActivity.mapRoster.get(key);
									if(item.getState() == PersonInfo.STATETYPE.OFFLINE) {									
										map.put("state","OFFLINE");
									} else if (item.getState() == PersonInfo.STATETYPE.ONLINE) {
										map.put("state","ONLINE");
										online++;
									} else if (item.getState() == PersonInfo.STATETYPE.AWAY) {
										map.put("state", "AWAY");
										online++;
									} else  if (item.getState() == PersonInfo.STATETYPE.BUSY) {
										map.put("state", "BUSY");
										online++;
									} else  if (item.getState() == PersonInfo.STATETYPE.MOBILE) {
										map.put("state", "MOBILE");
										online++;
									}else if (item.getState() == PersonInfo.STATETYPE.SMSONLINE) {
										map.put("state", "SMSONLINE");
										online++;
									}
								}
							}
							EmMainActivity.NameCompare comparator = new EmMainActivity.NameCompare();
							//对list中的元素进行排序，排序规则由comparator参数指定
							Collections.sort(itemsgroup, comparator);
							//标题显示在线人数/总人数
							TextView title1 = (TextView) findViewById(R.id.title);		
							if(!isConference) {
								// Outside conference mode the title becomes the group label plus
								// "(online/total)", for example "(3/8)".
								title1.setText(String.format(getResources().getString(R.string.groupmember)+ "(%d/%d)", Integer.valueOf(online), Integer.valueOf(itemsgroup.size())));
							} else {
								title1.setText(R.string.groupmember);
							}
							listGroupAdapter.notifyDataSetChanged();
							break;
						case 1:
							listGroupAdapter.notifyDataSetChanged();
							break;
						}
						super.handleMessage(msg);   
					}   
				};	
			}else{
			// Chat mode: jid identifies the conversation and is stored in each row as contextjid.
			jid = this.getIntent().getStringExtra("jid");
			
			jidslist = this.getIntent().getParcelableArrayListExtra("UNIONITEMLIST");	
			// Builds the first chat rows from the roster, counting ONLINE, AWAY and BUSY as online
			// and every member in sum.
			for(EmMainActivity.UNIONITEM unionItem : jidslist) {
				PersonInfo item = EmMainActivity.mapRoster.get(unionItem.jid);
				WeakHashMap<String, Object> map = new WeakHashMap<String, Object>();
				map.put("deparmentname", item.getName());
				map.put("pinyin", item.getPinYin());
				map.put("deparmentnum", item.getSign());
				map.put("personjid", item.getJid());
				map.put("type", 2);
				map.put("groupmember", true);
				map.put("contextjid", jid);
				String number = item.getMobile() != null ? item.getMobile() : item.getTelephone();
				map.put("number", number);
				itemsgroup.add(map);	
				
				if (item.getState() == PersonInfo.STATETYPE.OFFLINE) {						
				} 
				else if (item.getState() == PersonInfo.STATETYPE.ONLINE) {
					online++;
				} 
				else  if (item.getState() == PersonInfo.STATETYPE.AWAY) {
					online++;
				} 
				else  if (item.getState() == PersonInfo.STATETYPE.BUSY) {
					online++;
				}
				sum++;				
			}

			EmMainActivity.WeakNameCompare comparator = new EmMainActivity.WeakNameCompare();
			Collections.sort(itemsgroup, comparator);
			
			uiHandler = new Handler(){   
				public void handleMessage(Message msg) {   
						// Rebuilds from scratch: online members are sorted first, offline members
						// after them. A member in any other state is counted in sum but placed in
						// neither list, so it does not appear.
						itemsgroup.clear();
						online = 0;
						sum = 0;
						List<WeakHashMap<String,Object>> itemsOnlineMember = new ArrayList<WeakHashMap<String,Object>>();
						List<WeakHashMap<String,Object>> itemsOfflineMember = new ArrayList<WeakHashMap<String,Object>>();
						synchronized (jidslist) {
							for(EmMainActivity.UNIONITEM unionItem : jidslist) {
									PersonInfo item = EmMainActivity.mapRoster.get(unionItem.jid);
									WeakHashMap<String, Object> map = new WeakHashMap<String, Object>();
									map.put("deparmentname", item.getName());
									map.put("deparmentnum", item.getSign());
									map.put("personjid", item.getJid());
									map.put("pinyin", item.getPinYin());
									map.put("type", 2);
									map.put("groupmember", true);
									map.put("contextjid", jid);

								if (item.getState() == PersonInfo.STATETYPE.OFFLINE) {									
									itemsOfflineMember.add(map);
								} 
								else if (item.getState() == PersonInfo.STATETYPE.ONLINE) {
									online++;
									itemsOnlineMember.add(map);
								} 
								else  if (item.getState() == PersonInfo.STATETYPE.AWAY) {
									online++;
									itemsOnlineMember.add(map);
								} 
								else  if (item.getState() == PersonInfo.STATETYPE.BUSY) {
									online++;
									itemsOnlineMember.add(map);
								}
								sum++;										
								}
							}

							EmMainActivity.NameCompare comparator = new EmMainActivity.NameCompare();
							Collections.sort(itemsOnlineMember, comparator);
							Collections.sort(itemsOfflineMember, comparator);
							itemsgroup.addAll(itemsOnlineMember);
							itemsgroup.addAll(itemsOfflineMember);						
						listGroupAdapter.notifyDataSetChanged();					
					super.handleMessage(msg);   
				}   
			};	
			try {
				// Registers for join and leave events; a RemoteException is swallowed, leaving the
				// list as it was first built.
				EmNetManager.getInstance().createMultChatInterface(jid,new EmMultChatResultImpl());
			} catch (RemoteException e) {
			}
			}
		}
		// Marks every row as visible until the first onScroll; an empty list gives a last index of
		// -1.
		listGroupAdapter.firstVisibleItem = 0 ;
		listGroupAdapter.lastVisibleItem = itemsgroup.size() -1;
		lvGroupMembers.setOnScrollListener(this);
		listGroupAdapter.notifyDataSetChanged();

		TextView btnReturn = (TextView)findViewById(R.id.btnback);
		btnReturn.setOnTouchListener(this);
		btnReturn.setOnClickListener(this);		
	 }

	@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		// In conference mode a row tap is forwarded to the row's attend view, so selection goes
		// through that view's own click handling.
		if (isConference) {
			View attend = view.findViewById(R.id.attend);
			attend.performClick();
			return ;
		}
		// Remembers the tapped jid for onActivityResult and opens its vCard with request code 1.
		// The pass-through currentJid and currentType are sent once and then cleared.
		privatejid = (String)itemsgroup.get(position).get("personjid");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		bundle.putString("jid", privatejid);
		bundle.putString("currentJid", currentJid);
		bundle.putInt("currentType", currentType);
		bundle.putInt("backtype", 0);
		currentJid = null;
		currentType = 0;
		intent.putExtras(bundle);		
		intent.setClass(EmGroupMemberActivity.this, EmVCardActivity.class);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.more_enter_right,R.anim.more_exit_left);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 from the vCard screen opens a chat with privatejid, reusing an existing
		// one-to-one session when there is one.
		if(requestCode == 1  && resultCode == 1){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("jid", privatejid);
			bundle.putString("who", "groupmember");
			bundle.putInt("type", 0);
			//已有会话时直接进入该会话
			synchronized (EmMainActivity.itemssessionList) {
				for(EmSession item : EmMainActivity.itemssessionList) {
					// Only sessions whose type equals the ordinal of Smack's chat message type are
					// treated as one-to-one chats.
					if(item.getSessionType() == org.jivesoftware.smack.packet.Message.Type.chat.ordinal()) {
						String jid = item.getmSessionId();
						if(privatejid.equals(jid)) {
							bundle.putString("jid", privatejid);
							// The isEmpty check keeps Integer.valueOf from seeing an empty string;
							// only a positive unread count lowers the main screen's newsession
							// counter.
							if(!TextUtils.isEmpty(item.getmUnreadMsgCount())&&Integer.valueOf(item.getmUnreadMsgCount())>0){//未读消息数大于零时
								//新会话数减1，并重新排列会话列表
								EmMainActivity.newsession--;
								Message updateMsg = new Message();
								updateMsg.what = 0x0111;
								EmMainActivity.uiHandler.sendMessage(updateMsg);
							}
							intent.putExtras(bundle);
							intent.setClass(EmGroupMemberActivity.this, EmContactChatActivity.class);
							startActivityForResult(intent, 0);
							return;
						}
					}
				}	
			}

			// No existing session: backtype 1 is passed and the chat starts without waiting for a
			// result.
			bundle.putInt("backtype", 1);
			intent.putExtras(bundle);
			intent.setClass(EmGroupMemberActivity.this, EmContactChatActivity.class);
			startActivity(intent);		
			
		}
		
	}
	
	/**
	 * Shared exit path: stops adapter work, clears the pass-through values, removes all three
	 * listeners and finishes with the forward animation.
	 */
	private void goBack() {
		listGroupAdapter.cancel();
		currentJid = null;
		currentType = 0;
		EmVCardManager.getInstance().removeInterface(this);
		EmGroupStateManager.getInstance().removeInterface(this);
		
		EmGroupResultManager.getInstance().removeInterface(this);
		finish();	
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back removes the multi-chat callback for jid and runs goBack, then still falls through
		// to the default key handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){	
			try {
				EmNetManager.getInstance().removeMultChatInterface(jid,new EmMultChatResultImpl());
			} catch (RemoteException e) {
			}
			goBack();
			
		}    
		//home键跳转至第一个activity，直接回到手机桌面
		else if(keyCode == KeyEvent.KEYCODE_HOME){
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;
		}  
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume and pause are reported in pairs so the Umeng analytics library can time this
		// page.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the title bar jumps the list to its top; returning false lets the click still
		// be delivered.
		if(v.getId() == R.id.rl_group_member_title){
			if (null != lvGroupMembers)
				lvGroupMembers.setSelection(0);
		}
		return false;
	}
	@Override
	public synchronized void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnback:
			goBack();
			break;
		case R.id.all_checked:
			// Removes each row's key using the same number-or-jid rule that added it, so
			// deselecting undoes exactly what was selected.
			if (isAllChecked) {
				((TextView) v).setText(getResources().getString(R.string.all_checked));
				isAllChecked = false;
				for(WeakHashMap<String, Object> map : itemsgroup) {
					if(map.get("number") != null) {
						data.remove((String)map.get("number"));
					} else if(map.get("number") == null && !isChecknumber) {
						data.remove((String)map.get("personjid"));
					}
				}
				listGroupAdapter.notifyDataSetChanged();
			} else {
				((TextView) v).setText(getResources().getString(R.string.cancel));
				isAllChecked = true;
				// Re-selects every row with the same keying as onCreate; putting a key that is
				// already present only replaces its entry.
				for(WeakHashMap<String, Object> map : itemsgroup) {
					ConferencePerson p = new ConferencePerson();
					p.setJid((String)map.get("personjid"));
					p.setName((String)map.get("deparmentname"));
					p.setPhoneNumber((String)map.get("number"));
					p.setType(0);
					if(p.getPhoneNumber() != null) {
						data.put(p.getPhoneNumber(), p);
					} else if(!isChecknumber) {
						data.put(p.getJid(), p);
					}
				}
				listGroupAdapter.notifyDataSetChanged();
			}
			// Refreshes the next-button count and resets the label if nothing is left selected.
			loadSize();
			break;
		case R.id.next_ll:
			// Starts the chooser with open_type 1 when it is not running; otherwise the running
			// chooser pulls in the group members. This screen finishes in both cases.
			if(EmConferenceChooseUI.instance == null) {
				Intent intent = new Intent(this, EmConferenceChooseUI.class);
				if(isConference && isChecknumber)
					intent.putExtra("open_type", 1);
				else
					intent.putExtra("open_type", 1);
				startActivity(intent);
			} else {
				EmConferenceChooseUI.instance.addGroupMember();
			}
			finish();
			break;
		}
		
		
	}	
	/**
	 * Static, so it works through instance and returns when no screen is alive. An empty selection
	 * forces the label back to all_checked so the next tap selects all; the button shows the next
	 * string followed by the count, for example "(3)".
	 */
	public static void loadSize() {
		if(instance == null)
			return ;
		int size = 0;
		if(data!=null)
			size = data.size();
		if(size == 0) {
			isAllChecked = false;
			allChecked.setText(instance.getResources().getString(R.string.all_checked));
		}
		Button b= (Button) instance.findViewById(R.id.next_ll);
		b.setText(instance.getResources().getString(R.string.next)+"("+data.size()+")");
		
	}

	@Override
	protected void onDestroy() {
		// Clears instance so the static loadSize no longer reaches this screen's views.
		EmVCardManager.getInstance().removeInterface(this);
		EmGroupStateManager.getInstance().removeInterface(this);
		EmGroupResultManager.getInstance().removeInterface(this);
		if (listGroupAdapter != null)
			listGroupAdapter.cancel();
		instance = null;
		System.gc();
		super.onDestroy();
	}

	@Override
	public void handleVCardInfo(EmVCard emVCard, String fromName) {
		String from=emVCard.userid;
		String NickName=emVCard.name;
		String email=emVCard.email;
		String ORG=emVCard.unit;
		String note=emVCard.desc;
		String phoneNo1=emVCard.voice;
		String phoneNo2=emVCard.cell;
		String title=emVCard.title;
		String photo=emVCard.pic_ver;	
		//更新联系人信息
		PersonInfo item = EmMainActivity.mapRoster.get(from);
		if (item != null) {
			PersonInfo.EMVCARD vCard = item.getVCard();
			if (vCard == null) {
				vCard = new PersonInfo.EMVCARD(); 
				item.setVCard(vCard);
			}
			vCard.desc = note;
			if(fromName!=null){	
				vCard.name = NickName;
				vCard.email = email;
				vCard.unit = ORG;
				vCard.voice = phoneNo1;
				vCard.cell = phoneNo2;
				vCard.title = title;
				vCard.pic_ver = photo;
			}
		}
		else{
			// For a member not in the roster, the first row with the matching jid gets the cell
			// number, else the voice number, plus the desc as its signature.
			for(WeakHashMap<String, Object> map : itemsgroup) {
				if(((String)map.get("personjid")).equals(from)) {
					if(phoneNo2!=null) {
						map.put("number", phoneNo2);
					} else if(phoneNo1!=null) {
						map.put("number", phoneNo1);
					}
					map.put("deparmentnum", note);
					break;
				}
			}
		}
		listGroupAdapter.refresh();
	}

	@Override
	public void addGroupInfo(EmGroup groupInfo) {
		// Runs on the UI thread because it clears and refills the adapter's list and touches
		// views. It reads the cached group by gid and ignores the passed EmGroup.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				itemsgroup.clear();
				if(data == null) {
					data = new HashMap<String, ConferencePerson>();
				}
				online = 0;
				GroupInfo groupInfo = EmMainActivity.mapGroup.get(gid);
				if (groupInfo != null) {
					// Same row building as onCreate, except that every row starts with state
					// OFFLINE and online is reset but not recounted here.
					for(GroupInfo.Member member : groupInfo.getMemberList()){
						PersonInfo item = EmMainActivity.mapRoster.get(member.getJid());
						WeakHashMap<String, Object> map = new WeakHashMap<String, Object>();
						if (item != null) {
							String nickname = groupInfo.mapNickname.get(member.getJid());
							if (nickname==null || nickname.length() == 0) 
								nickname = item.getName();
							map.put("deparmentname", nickname);
							map.put("pinyin", item.getPinYin());
							map.put("deparmentnum", item.getSign());
							map.put("personjid", item.getJid());
							map.put("type", 2);
							map.put("groupmember", false);
							map.put("state","OFFLINE");
							String number = null;
							if (item.getMobile() != null) {
								number = item.getMobile();
							}else{
								number = item.getTelephone();
							}
							map.put("number", number);
							if (number != null && number.length() > 0) {
								checksum ++;
							}
						}
						else {
							String nickname = groupInfo.mapNickname.get(member.getJid());
							if (nickname==null || nickname.length() == 0) {
								nickname = member.getJid();
							}
							map.put("deparmentname", nickname);
							map.put("pinyin", hz2py.utf8_to_pinyin(nickname));
							map.put("deparmentnum", "");
							map.put("personjid", member.getJid());
							map.put("type", 2);
							map.put("groupmember", false);
							map.put("state","OFFLINE");
						}
						itemsgroup.add(map);
					}
				}
				EmMainActivity.WeakNameCompare comparator = new EmMainActivity.WeakNameCompare();
				Collections.sort(itemsgroup, comparator);
				TextView title = (TextView) findViewById(R.id.title);		
				if(!isConference) {
					title.setText(String.format(getResources().getString(R.string.groupmember_person), itemsgroup.size()));
				} else {
					title.setText(R.string.groupmember);
				}
				
				// Adds every member to data without clearing it first, so entries already there
				// are kept or replaced by key.
				for(WeakHashMap<String, Object> map : itemsgroup) {
					ConferencePerson p = new ConferencePerson();
					p.setJid((String)map.get("personjid"));
					p.setName((String)map.get("deparmentname"));
					p.setPhoneNumber((String)map.get("number"));
					p.setType(0);
					//与onCreate中的处理相同
					if(p.getPhoneNumber() != null) {
						if(data == null) {
							data = new HashMap<String, ConferencePerson>(); 
							data.clear();
						}
						data.put(p.getPhoneNumber(), p);
					} else if(p.getPhoneNumber() == null && !isChecknumber) {
						if(data == null) {
							data = new HashMap<String, ConferencePerson>(); 
						}
						data.put(p.getJid(), p);
					}
				}
				isAllChecked = true;
				listGroupAdapter.notifyDataSetChanged();			
				allChecked.setText(getResources().getString(R.string.cancel));
				loadSize();
			}
		});
	}

	/**
	 * The remaining group callbacks have empty bodies; this screen reacts only to addGroupInfo and
	 * to vCard updates.
	 */
	@Override
	public void getGroupListInfo(EmGroup groupInfo) {
	}
	
	@Override
	public void groupStateNewMemberJoinGroup(String room, String nickname,
			String chatJid, String role) {
	}
	
	@Override
	public void groupStateMemberLeaveGroup(String room, String nickname) {
	}
	
	@Override
	public void groupStateChangeNickName(String room, String nickname,
			String jid) {

	}
	
	@Override
	public void groupStateChangeGroupName(String room, String groupName) {
		
	}
	
	@Override
	public void groupStateChangeGroupPublic(String room, String isPublic) {
		
	}
	
	@Override
	public void groupStateDoEnd(String room) {
	}

	@Override
	public void groupStateDoTicked(String room) {	
	}

	@Override
	public void addGroupListOneByOne(String gJid, int membercount, String groupName,
		String desc, String createrJid) {
	}

	@Override
	public void addGroupMemberOneByOne(String gId, String jId, String nickName,
			String realName, String cell, String phone) {
	}

	@Override
	public void handleGroupId(String gId, String gName) {
	}

	@Override
	public void doTicked(String room) {
	}

	@Override
	public void doEnd(String room) {
	}

	@Override
	public void showGroupInvitation(EmGroup groupInfo) {
		
	}

	
}
