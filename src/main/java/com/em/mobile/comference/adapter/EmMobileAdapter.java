/*
 * Builds the phone-contact part of the conference picker from a list of maps: "type" 0 gives a
 * search row and 1 a contact row with name, optional section header, photo and a marker for
 * department members. Each contact row builds a ConferencePerson from the map's name and phone,
 * tags its checkbox with it, and shows it checked when that phone is a key of
 * EmConferenceChooseUI.conferencePersonMember. One static listener puts or removes the person
 * under the phone number, then has the chooser recount and refresh.
 */
package com.em.mobile.comference.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.R;
import com.em.mobile.comference.ConferencePerson;
import com.em.mobile.comference.EmConferenceChooseUI;

import java.util.HashMap;
import java.util.List;

public class EmMobileAdapter extends BaseAdapter {
	private static final String TAG = EmMobileAdapter.class.getSimpleName();
		private List<HashMap<String, Object>> list;
		private LayoutInflater mInflater;
		

	    public EmMobileAdapter(Context context,List<HashMap<String, Object>> list) {
	    	this.list=list;
	        mInflater = LayoutInflater.from(context.getApplicationContext());
	    }
	    
	    @Override
	    public int getCount() {
	    	// A null list shows as empty rather than failing.
	    	if(list!=null)
	        return list.size();
	    	else
	    		return 0;
	    }
	 
	    @Override
	    public Object getItem(int position) {
	    	if(list!=null)
	        return list.get(position);
	    	else
	    		return 0;
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    @Override
	    public int getViewTypeCount() {
	        // Every "type" value in the maps must be 0 or 1 to fit ListView's two recycle pools.
	        return 2;
	    }
	 
	    @Override
	    public int getItemViewType(int position) {
	        return (Integer) list.get(position).get("type");
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = null;
	        
	 
	        int type = (Integer) list.get(position).get("type");
	        if (0 == type) {
	            // A recycled view is reused only when its tag holds the matching holder class;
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
	        }else if(1== type){
	            ViewHolder_Mobile holder = null;
	            if (convertView == null) {
	            	Log.d("newcreatenewcreatenewcreatenewcreate",String.format("%d", type));
	                view = mInflater.inflate(R.layout.list_group_primary_item_conference, null);
	                holder = new ViewHolder_Mobile();
	                holder.tvalpha=(TextView)view.findViewById(R.id.alpha);
	                holder.imphoto=(ImageView)view.findViewById(R.id.departmentphotoImage);
	                holder.imyun=(ImageView)view.findViewById(R.id.yun);
	                holder.tvname=(TextView)view.findViewById(R.id.groupname);
	                holder.mCheckBox = (CheckBox)view.findViewById(R.id.attend);
	                // Attached once at inflation; the shared listener identifies the person only
	                // through the box's tag.
	                holder.mCheckBox.setOnCheckedChangeListener(mOnCheckedListenr);
	                view.setTag(holder);
	            } else {
	                if (!(convertView.getTag() instanceof ViewHolder_Mobile)){
	                	Log.d("newcreatenewcreatenewcreatenewcreate",String.format("%d", type));
	                    view = mInflater.inflate(R.layout.list_group_primary_item_conference, null);
	                    holder = new ViewHolder_Mobile();
	                    holder.tvalpha=(TextView)view.findViewById(R.id.alpha);
	                    holder.imphoto=(ImageView)view.findViewById(R.id.departmentphotoImage);
	                    holder.imyun=(ImageView)view.findViewById(R.id.yun);
	                    holder.tvname=(TextView)view.findViewById(R.id.groupname);
	                    holder.mCheckBox = (CheckBox)view.findViewById(R.id.attend);
	                    holder.mCheckBox.setOnCheckedChangeListener(mOnCheckedListenr);
	                    view.setTag(holder);
	                } else {
	                    holder = (ViewHolder_Mobile) convertView.getTag();
	                    view = convertView;
	                }
	            }	
	            String title =(String) list.get(position).get("title");
				// "header" must be a non-null Boolean; when true the title is shown as a section
				// label above this row.
				boolean header=(Boolean) list.get(position).get("header");
				if(header){
					holder.tvalpha.setVisibility(View.VISIBLE);
					holder.tvalpha.setText(title);
				}else{
					holder.tvalpha.setVisibility(View.GONE);
				}
				String name=(String) list.get(position).get("name");
				holder.tvname.setText(name);
	            // "belongtodepartment" must be a non-null Boolean; true shows the yun marker.
	            boolean belongtodepartment=(Boolean) list.get(position).get("belongtodepartment");
	            if(belongtodepartment){
	            	holder.imyun.setVisibility(View.VISIBLE);
	            }else{
	            	holder.imyun.setVisibility(View.GONE);
	            }
	            
	            Bitmap b=(Bitmap) list.get(position).get("photo");
	            
	            
	            // The default avatar also replaces a recycled row's old photo when this entry has
	            // none.
	            if(b!=null){
	            	holder.imphoto.setImageBitmap(b);
	            }else{
	            	holder.imphoto.setImageResource(R.drawable.icon_default_avatar);	
	            }
	            // Phone contacts carry no jid and use type 1, where roster contacts use 0.
	            ConferencePerson conferencePerson = new ConferencePerson();
	            conferencePerson.setName(name);
	            conferencePerson.setPhoneNumber((String)list.get(position).get("phone"));
	            conferencePerson.setType(1);
	            
				// Set before setChecked so any listener call that setChecked triggers acts on this
				// row's person, not a recycled one.
				holder.mCheckBox.setTag(conferencePerson);
				
				//是否选中
				if(EmConferenceChooseUI.conferencePersonMember.get((String)list.get(position).get("phone")) != null){
					holder.mCheckBox.setChecked(true);
				}else{
					holder.mCheckBox.setChecked(false);
				}
	    } 
	        return view;
	    }
	 
	    static class ViewHolder_search {
	    }
	    /**
	     * Caches a contact row's child views so recycling skips findViewById.
	     */
	    static class ViewHolder_Mobile {
	        TextView tvalpha;
	        TextView tvname;
	        ImageView imphoto;
	        ImageView imyun;
	        CheckBox mCheckBox;
	    }
	    
	  //监听器
	    private static CompoundButton.OnCheckedChangeListener mOnCheckedListenr = new CompoundButton.OnCheckedChangeListener() {
			
			// Keyed only by phone with no member cap: checking a person whose phone is null or
			// empty stores nothing, while unchecking removes whatever the phone key is.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ConferencePerson conferencePerson = (ConferencePerson)buttonView.getTag();
				if(null == conferencePerson){
					Log.d(TAG, "conferencePerson==null");
					return;
				}
				if(isChecked){
					if(conferencePerson.getPhoneNumber()!=null && !conferencePerson.getPhoneNumber().equals("")){
						Log.d(TAG, "put");
						EmConferenceChooseUI.conferencePersonMember.put(conferencePerson.getPhoneNumber(), conferencePerson);
					}
				}else{
					Log.d(TAG, "remove");
					Log.d(TAG, "put");
					EmConferenceChooseUI.conferencePersonMember.remove(conferencePerson.getPhoneNumber());
				}
				
				// Recount and refresh follow every change that passes the tag check.
				EmConferenceChooseUI.loadConferenceSize();
				EmConferenceChooseUI.refreshLists();
			}
		};
}
