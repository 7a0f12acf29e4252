/*
 * Builds the rows of a conference participant picker from a list of maps whose "type" entry picks
 * the layout: 0 a search row, 1 a group entry, 2 a roster contact with a checkbox, 3 a
 * discussion-group entry. For contact rows it looks the contact up by "jid" in
 * EmMainActivity.mapRoster, may request a missing vCard, and stores a ConferencePerson as the
 * checkbox tag. One static listener turns checkbox changes into puts and removes on
 * EmConferenceChooseUI.conferencePersonMember, applies a member cap, then has that UI recount and
 * refresh. The static isChecknumber and conference_type are read by getView and the listener, so
 * they should be set before the list is shown.
 */
package com.em.mobile.comference.adapter;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.ConferencePerson;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.ImageLoaderUtil;

import java.util.HashMap;
import java.util.List;

public class EmFriendAdapter extends BaseAdapter {
	private static final String TAG = EmFriendAdapter.class.getSimpleName();
		private List<HashMap<String, Object>> list;
		private LayoutInflater mInflater;
		private Context mContext;
		/**
		 * Static, so one value governs every EmFriendAdapter and the shared listener: true keys
		 * selections by phone number and hides the checkbox of contacts without one; false keys
		 * them by jid.
		 */
		private static boolean isChecknumber = false;
		
		public static void setChecknumber(boolean ischecknumber){
			isChecknumber = ischecknumber;
		}
		
		/**
	     * 会议类型
	     */
	    private static String conference_type = ""; 
	   
	    
		public String getConference_type() {
			return conference_type;
		}

		/**
		 * Although called on an instance, this writes the static field, so the latest call sets
		 * the type for all adapters and for the listener's member-cap check.
		 */
		public void setConference_type(String conference_type) {
			this.conference_type = conference_type;
		}

	    public EmFriendAdapter(Context context,List<HashMap<String, Object>> list) {
	    	this.list=list;
	        mContext = context.getApplicationContext();
	        mInflater = LayoutInflater.from(context.getApplicationContext());
	    }
	    
	    @Override
	    public int getCount() {
	        // A null list shows as empty rather than failing.
	        return list == null ? 0 : list.size();
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        return list.get(position);
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    @Override
	    public int getViewTypeCount() {
	        // ListView keeps a recycle pool per view type, so every "type" value in the maps must
	        // lie in 0 to 4.
	        return 5;
	    }
	 
	    @Override
	    public int getItemViewType(int position) {
	        // The "type" entry must be a non-null Integer; unboxing a missing entry throws.
	        return (Integer) list.get(position).get("type");
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = null;
	 
	        int type = (Integer) list.get(position).get("type");
	        if (0 == type) {
	            // A recycled view is reused only when its tag holds this type's holder class;
	            // otherwise a fresh row is inflated and tagged.
	            if (convertView == null) {
	            	Log.d("newcreatenewcreatenewcreatenewcreate",String.format("%d", type));
	                view = mInflater.inflate(R.layout.list_search_item_conference, null);
	                view.setTag(new ViewHolder_search());
	            } else {
	                if (!(convertView.getTag() instanceof ViewHolder_search)) {
	                	Log.d("newcreatenewcreatenewcreatenewcreate",String.format("%d", type));
	                    view = mInflater.inflate(R.layout.list_search_item_conference, null);
	                    view.setTag(new ViewHolder_search());
	                } else {
	                    view = convertView;
	                }
	            }
	        } else if (1 == type) {
	            ViewHolder_Group holder = null;
	            if (convertView == null) {
	            	Log.d("newcreatenewcreatenewcreatenewcreate",String.format("%d", type));
	                view = mInflater.inflate(R.layout.list_group_primary_item, null);
	                holder = new ViewHolder_Group();
	                holder.tvalpha = (TextView) view.findViewById(R.id.alpha);
	                holder.ivCall = (ImageView) view.findViewById(R.id.iv_mobile_call);
	                holder.ivArrow = (ImageView) view.findViewById(R.id.iv_arrow);
	                view.setTag(holder);
	            } else {
	                if (!(convertView.getTag() instanceof ViewHolder_Group)) {
	                	Log.d("newcreatenewcreatenewcreatenewcreate",String.format("%d", type));
	                    view = mInflater.inflate(R.layout.list_group_member_item, null);
	                    holder = new ViewHolder_Group();
	                    holder.tvalpha = (TextView) view.findViewById(R.id.alpha);
	                    holder.ivArrow = (ImageView) view.findViewById(R.id.iv_arrow);
	                    holder.ivCall = (ImageView) view.findViewById(R.id.iv_mobile_call);
	                    view.setTag(holder);
	                } else {
	                    holder = (ViewHolder_Group) convertView.getTag();
	                    view = convertView;
	                }
	            }
	            // Set on every bind, so new and recycled group rows look the same.
	            holder.tvalpha.setVisibility(View.VISIBLE);
	            holder.ivArrow.setVisibility(View.VISIBLE);
	            holder.ivCall.setVisibility(View.GONE);
	            
	        } else if(2 == type){
	            ViewHolder_Friend holder = null;
	            if (convertView == null) {
	            	Log.d("newcreatenewcreatenewcreatenewcreate",String.format("%d", type));
	                view = mInflater.inflate(R.layout.list_sort_member_item_conference, null);
	                holder = new ViewHolder_Friend();
	                holder.tvalpha=(TextView)view.findViewById(R.id.alpha);
	                holder.imphoto=(ImageView)view.findViewById(R.id.departmentphotoImage);
	                holder.imstate=(ImageView)view.findViewById(R.id.stateImage);
	                holder.tvname=(TextView)view.findViewById(R.id.departmentmemberNameText);
	                holder.tvsign=(TextView)view.findViewById(R.id.departmentmembertagText);
	                holder.friendCheck=(CheckBox)view.findViewById(R.id.attend);
	                
	                // The listener is attached once at inflation and is the same static instance
	                // for every row, so it learns which person a box stands for only from the
	                // box's tag.
	                holder.friendCheck.setOnCheckedChangeListener(mOnCheckedListenr);
	                view.setTag(holder);
	            } else {
	                if (!(convertView.getTag() instanceof ViewHolder_Friend)){
	                	Log.d("newcreatenewcreatenewcreatenewcreate",String.format("%d", type));
	                    view = mInflater.inflate(R.layout.list_sort_member_item_conference, null);
	                    holder = new ViewHolder_Friend();
	                    holder.tvalpha=(TextView)view.findViewById(R.id.alpha);
	                    holder.imphoto=(ImageView)view.findViewById(R.id.departmentphotoImage);
	                    holder.imstate=(ImageView)view.findViewById(R.id.stateImage);
	                    holder.tvname=(TextView)view.findViewById(R.id.departmentmemberNameText);
	                    holder.tvsign=(TextView)view.findViewById(R.id.departmentmembertagText);
	                    holder.friendCheck=(CheckBox)view.findViewById(R.id.attend);
	                 holder.friendCheck.setOnCheckedChangeListener(mOnCheckedListenr);
	                 view.setTag(holder);
	                } else {
	                    holder = (ViewHolder_Friend) convertView.getTag();
	                    view = convertView;
	                }
	            }	
	            String title =(String) list.get(position).get("title");
				// "header" must be a non-null Boolean; when true this row opens a section and the
				// title is shown above it.
				boolean header=(Boolean) list.get(position).get("header");
				if(header){
					holder.tvalpha.setVisibility(View.VISIBLE);
					holder.tvalpha.setText(title);
				}else{
					holder.tvalpha.setVisibility(View.GONE);
				}
				
	            String name=null;
	            String user=(String) list.get(position).get("jid");
	            String deparmentnum=(String) list.get(position).get("deparmentnum");
	            // Every contact row's jid must be a key of mapRoster: baseFriend is dereferenced
	            // below without a null check.
	            PersonInfo baseFriend = EmMainActivity.mapRoster.get(user);
	            
	            String state=(String) list.get(position).get("state");
	            // The state icon is hidden for every contact row, whatever its state.
	            holder.imstate.setVisibility(View.INVISIBLE);
	            // "state" must be non-null. Both branches load the avatar and request a missing
	            // vCard only when network images are enabled; they differ only in the callback,
	            // the chooser's impl for OFFLINE contacts and the main activity's VCardResultImpl
	            // otherwise, and a RemoteException is ignored.
	            if(state.equals("OFFLINE")){
                     ImageLoaderUtil.getInstance().displayAvatarImage(user, holder.imphoto);
                         if (baseFriend.getVCard() == null && EmMainActivity.getimgbynet()) {
                        	 try {
								EmNetManager.getInstance().AsyncgetVCard(baseFriend.getJid(), EmConferenceChooseUI.instance.impl, true);
							} catch (RemoteException e) {
								// 忽略
							}
                         }
            	}else{
            		ImageLoaderUtil.getInstance().displayAvatarImage(user, holder.imphoto);
                  if (baseFriend.getVCard() == null && EmMainActivity.getimgbynet()) {
                 	 try {
						EmNetManager.getInstance().AsyncgetVCard(baseFriend.getJid(), EmMainActivity.instance.VCardResultImpl, true);
					} catch (RemoteException e) {
						// 忽略
					}
                  }
            	}
	            name=baseFriend.getName();
	            holder.tvname.setText(name);
	            // With a sign present the row's deparmentnum is shown, not the sign; otherwise the
	            // vCard description, and with neither the text is cleared so a recycled row keeps
	            // no old text.
	            if(baseFriend.getSign()!=null){
	            	holder.tvsign.setText(deparmentnum);
	            }else if(baseFriend.getVCard()!=null&&baseFriend.getVCard().desc != null){
	            	holder.tvsign.setText(baseFriend.getVCard().desc);
	            }else{
	            	holder.tvsign.setText("");
	            }
	            
	            ConferencePerson conferencePerson = new ConferencePerson();
	            conferencePerson.setName(baseFriend.getName());
	            // The mobile number wins; the telephone is used only when the mobile is null or
	            // empty, and if both are empty phone stays empty.
	            String phone = !TextUtils.isEmpty(baseFriend.getMobile()) ? baseFriend.getMobile():baseFriend.getTelephone();
	            conferencePerson.setPhoneNumber(phone);
	            conferencePerson.setJid(baseFriend.getJid());
	            conferencePerson.setType(0);
	            
	            // The tag must be set before setChecked below: a state change there fires the
	            // listener, which reads this tag, so otherwise a recycled box would act on the
	            // previous row's person.
	            holder.friendCheck.setTag(conferencePerson);
	            // With no phone the box is hidden in number mode but still shown in jid mode,
	            // where the jid serves as the key.
	            if(TextUtils.isEmpty(phone)){
	            	holder.friendCheck.setVisibility(View.INVISIBLE);
	            	if(!isChecknumber){
	            		holder.friendCheck.setVisibility(View.VISIBLE);
	            	}
	            }else{
	            	holder.friendCheck.setVisibility(View.VISIBLE);
	            }
	            
	            //是否选中
	            if(EmConferenceChooseUI.conferencePersonMember.get(phone) != null){
	            	holder.friendCheck.setChecked(true);
	            }else{
	            	if(!isChecknumber && EmConferenceChooseUI.conferencePersonMember.get(user) != null){
	            		holder.friendCheck.setChecked(true);
	            	}else{
	            		holder.friendCheck.setChecked(false);	
	            	}
	            }
	        }else if(type==3){
	        	//讨论组
	        	ViewHolder_Discuss holder = null;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_discuss_primary_item, null);
                holder = new ViewHolder_Discuss();
                holder.ivArrow = (ImageView) view.findViewById(R.id.iv_arrow);
                holder.ivCall = (ImageView) view.findViewById(R.id.iv_mobile_call);
                view.setTag(holder);
            } else {
                if (!(convertView.getTag() instanceof ViewHolder_Discuss)) {
	                   
	                    view = mInflater.inflate(R.layout.list_group_member_item, null);
	                    holder = new ViewHolder_Discuss();
	                    
	                    view.setTag(holder);
	                } else {
	                    holder = (ViewHolder_Discuss) convertView.getTag();
	                    view = convertView;
	                }
            }
            // Discussion rows always show the arrow and hide the call icon.
            holder.ivArrow.setVisibility(View.VISIBLE);
            holder.ivCall.setVisibility(View.GONE);
            
            
	        }
	 
	        return view;
	    }
	 
	    /**
	     * Empty marker: its class alone tells a recycled search row apart from rows of other
	     * types.
	     */
	    static class ViewHolder_search {
	    }
	    static class ViewHolder_Group {
	        TextView tvalpha;
	        ImageView ivCall;
	        ImageView ivArrow;
	    }
	    /**
	     * Caches a contact row's child views so recycling skips findViewById.
	     */
	    static class ViewHolder_Friend {
	    	 TextView tvalpha;
	         TextView tvname;
	         ImageView imphoto;
	         ImageView imstate;
	         TextView tvsign;
	         CheckBox friendCheck;
	         
	    }
	    
	    static class ViewHolder_Discuss {
	        
	        ImageView ivCall;
	        ImageView ivArrow;
	    }
	    
	    
	    //监听器
	    private static CompoundButton.OnCheckedChangeListener mOnCheckedListenr = new CompoundButton.OnCheckedChangeListener() {
			
			// Runs on every contact checkbox change, including those caused by setChecked in
			// getView; the early returns below leave the map, count and lists untouched.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ConferencePerson conferencePerson = (ConferencePerson)buttonView.getTag();
				if(null == conferencePerson){
					Log.d(TAG, "conferencePerson==null");
					return;
				}
				// im_max stays 0 when the config or its usermax is missing or empty, so for types
				// 4 to 7 every check is then refused.
				int im_max=0;
				if(isChecked){
					
					int size = 0;
					if(EmConferenceChooseUI.conferencePersonMember != null){
						size = EmConferenceChooseUI.conferencePersonMember.size();
						// A person who is already selected is not counted a second time.
						if((conferencePerson.getPhoneNumber() != null && EmConferenceChooseUI.conferencePersonMember.get(conferencePerson.getPhoneNumber()) != null)
								|| (conferencePerson.getJid() != null && EmConferenceChooseUI.conferencePersonMember.get(conferencePerson.getJid()) != null)){
							size--;
						}
					}
					
					// Types 4 and 6 take the cap from groupCfg, 5 and 7 from discussCfg; other
					// types have no cap. Example: cap 4 with 4 selected gives 4 < 5, so
					// showmemberMax(0, box) runs and nothing is stored; re-checking one of those 4
					// drops size to 3 and passes.
					if(conference_type != null && (conference_type.equals("4")||conference_type.equals("6"))){
						if(EmMainActivity.groupCfg != null && !TextUtils.isEmpty(EmMainActivity.groupCfg.getUsermax())){
							im_max = Integer.parseInt(EmMainActivity.groupCfg.getUsermax());
						}
						
						if(im_max < (size+1)){
							EmConferenceChooseUI.showmemberMax(im_max-size, (CheckBox)buttonView);											
							return;
						}
					}
					else if(conference_type != null && (conference_type.equals("5")||conference_type.equals("7"))){
						if(EmMainActivity.discussCfg !=null && !TextUtils.isEmpty(EmMainActivity.discussCfg.getUsermax())){
							im_max = Integer.parseInt(EmMainActivity.discussCfg.getUsermax());
						}
						
						if(im_max < (size+1)){
							EmConferenceChooseUI.showmemberMax(im_max-size, (CheckBox)buttonView);																		
							return;
						}
					}			
				}
				
				if(isChecked){
					// In number mode a person without a phone is not stored; in jid mode an
					// existing entry for the jid is kept as it is.
					if(isChecknumber && conferencePerson.getPhoneNumber()!=null && !conferencePerson.getPhoneNumber().equals("")){
						Log.d(TAG, "put");
						EmConferenceChooseUI.conferencePersonMember.put(conferencePerson.getPhoneNumber(), conferencePerson);
					}else if(!isChecknumber && EmConferenceChooseUI.conferencePersonMember.get(conferencePerson.getJid()) == null){
						EmConferenceChooseUI.conferencePersonMember.put(conferencePerson.getJid(), conferencePerson);
					}
				}else{
					Log.d(TAG, "remove");
					Log.d(TAG, "put");
					// Removal uses the same key choice as insertion, so a box toggled off undoes
					// the entry its check made.
					if(isChecknumber && conferencePerson.getPhoneNumber()!=null && !conferencePerson.getPhoneNumber().equals("")){
						EmConferenceChooseUI.conferencePersonMember.remove(conferencePerson.getPhoneNumber());
					}else if(!isChecknumber && EmConferenceChooseUI.conferencePersonMember.get(conferencePerson.getJid()) != null){
						EmConferenceChooseUI.conferencePersonMember.remove(conferencePerson.getJid());
					}
				}
				
				// The chooser's count and lists are refreshed after each put or remove path.
				EmConferenceChooseUI.loadConferenceSize();
				EmConferenceChooseUI.refreshLists();
			}
		};
}
