/*
 * Backs the participant picker list: row 0 is a fixed search header, and each later row shows one
 * SortItem's person with an optional letter heading and an attend box. The selection lives in the
 * static EmConferenceChooseUI.conferencePersonMember map, keyed by phone number when the static
 * isChecknumber flag is set and by jid otherwise. getView sets each box from that map. The shared
 * click listener edits the map and then asks EmConferenceChooseUI to recount, pass the change to
 * load2Father and refresh its lists.
 */
package com.em.mobile.comference.adapter;

import android.content.Context;
import android.os.Handler;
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
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.ImageLoaderUtil;

import java.util.HashMap;
import java.util.List;

public class ConferenceCheckedAdapter extends BaseAdapter {
	
    List<EmConferenceChooseUI.SortItem> sorts;
    List<ConferencePerson> conferences;
    LayoutInflater mInflater;
    Context mContext;
    HashMap<String, String> loadRecordMap = null;
    Handler mHandler = new Handler();
    private static final String TAG = ConferenceAdpater.class.getSimpleName();
	
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	/**
	 * Static, so setting it through any instance switches the key mode for every adapter and for
	 * the shared listener.
	 */
	private static boolean isChecknumber = false;
	 
	
	public boolean isChecknumber() {
		return isChecknumber;
	}

	public void setChecknumber(boolean isChecknumber) {
		ConferenceCheckedAdapter.isChecknumber = isChecknumber;
	}
    
	 /**
	  * One static listener serves every row of every instance, and each box's tag carries its
	  * ConferencePerson. The box is already flipped when onClick runs, so isChecked() is the new
	  * selection.
	  */
	 private static View.OnClickListener mOnClickListenr = new View.OnClickListener() {
	    	@Override
			public void onClick(View clickView) {
				CompoundButton buttonView = (CompoundButton)clickView;
				ConferencePerson conferencePerson = (ConferencePerson) buttonView.getTag();
				// The user's own entry, whose jid equals getUserId_2(), is never added or removed.
				if(conferencePerson == null||(EmApplication.getInstance().getUserId_2().equals(conferencePerson.getJid()))){
					Log.d(TAG, "conferencePerson==null or remove self");
					return;
				}
				if(buttonView.isChecked()){
					if(isChecknumber){
						// In number mode a person without a phone number is not added, yet the
						// three calls at the end still run.
						if(conferencePerson.getPhoneNumber() != null&&!conferencePerson.getPhoneNumber().equals("") ){
							Log.d(TAG, "put");
							EmConferenceChooseUI.conferencePersonMember.put(conferencePerson.getPhoneNumber(),conferencePerson);
						}					
					}else{
						EmConferenceChooseUI.conferencePersonMember.put(conferencePerson.getJid(),conferencePerson);
					}						
				}else{
					Log.d(TAG, "remove");
					Log.d(TAG, "put");
					// Removal uses the key of the mode in force at the time of the click.
					if(isChecknumber){
						EmConferenceChooseUI.conferencePersonMember.remove(conferencePerson.getPhoneNumber());
					}else{
						EmConferenceChooseUI.conferencePersonMember.remove(conferencePerson.getJid());
					}					
				}
				// load2Father always receives the jid, whichever key the map uses.
				EmConferenceChooseUI.loadConferenceSize();
				EmConferenceChooseUI.load2Father(conferencePerson.getJid(), buttonView.isChecked());
				EmConferenceChooseUI.refreshLists();
			}
	    };
    
    /**
     * This constructor leaves sorts null, and getCount and getView read only sorts, so the list
     * shows no rows.
     */
    public ConferenceCheckedAdapter(Context context,List<ConferencePerson> conferences) {
        super();
        this.conferences = conferences;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }
    
    public ConferenceCheckedAdapter(Context context,List<ConferencePerson> conferences,List<EmConferenceChooseUI.SortItem> list) {
        super();
        this.sorts = list;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        // Field initializers run before this body, so loadRecordMap is null here and is always
        // created.
        if(loadRecordMap==null){
            loadRecordMap = new HashMap<String, String>();
        }
    }      

    @Override
    public int getCount() {
        if (sorts == null) {
            return 0;
        }
        return sorts.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The header view carries no Holder tag and is returned without any binding.
        if(getItemViewType(position) == TYPE_HEADER){

        	if(convertView==null){
		    	convertView = mInflater.inflate(R.layout.list_search_item_conference, null);
		    }
        	return convertView;      	
        }else{
        	final Holder holder;
            // A view without a Holder tag, such as a header view, is inflated anew rather than
            // cast.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_conference_item_checked, null);
                holder = new Holder();
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.telephoneNumber = (TextView)convertView.findViewById(R.id.telephone_number);
                holder.headPhoto = (ImageView)convertView.findViewById(R.id.head_photo);
                holder.alpha = (TextView)convertView.findViewById(R.id.alpha);
                holder.attend = (CheckBox)convertView.findViewById(R.id.attend);

                holder.attend.setOnClickListener(mOnClickListenr);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }
        	ConferencePerson conferencePerson = sorts.get(position).conferencePerson;
            String name = conferencePerson.getName();
            String telephoneNumber = conferencePerson.getPhoneNumber();
            String collect = conferencePerson.getJid();
            int type = conferencePerson.getType();
            
        	// Every person here needs a non-null name, since contains is called on it directly;
        	// the part from the first hyphen on is dropped, e.g. "Bob-IT" shows "Bob".
        	name = name.contains("-")?name.substring(0,name.indexOf("-")):name;

        	holder.name.setText(name);
            holder.telephoneNumber.setText(telephoneNumber);
            holder.headPhoto.setTag(collect);
            holder.attend.setTag(conferencePerson);
            
            // Type 0 loads the avatar by jid, and every other type shows the default avatar.
            if(type == 0){
            	ImageLoaderUtil.getInstance().displayAvatarImage(collect, holder.headPhoto);
            }else{
            	holder.headPhoto.setImageResource(R.drawable.icon_default_avatar);
            }
            
            // A phone-number key checks the box in either mode, but a jid key counts only when
            // isChecknumber is false. The checked state is always set because a recycled box still
            // holds the previous row's state.
            if(EmConferenceChooseUI.conferencePersonMember.get(telephoneNumber)!= null){
            	holder.attend.setChecked(true);
            }else{
            	holder.attend.setChecked(false);
            	if(!isChecknumber&&EmConferenceChooseUI.conferencePersonMember.get(collect)!= null){
                	holder.attend.setChecked(true);
                }
            }
            
            // The user's own row hides its box, in line with the listener refusing to change that
            // entry.
            if(EmApplication.getInstance().getUserId_2().equals(conferencePerson.getJid())){
            	holder.attend.setVisibility(View.GONE);
            }else{
            	holder.attend.setVisibility(View.VISIBLE);
            }
   
            // Only items flagged as header show their section title above the row.
            if(sorts.get(position).header){
            	holder.alpha.setVisibility(View.VISIBLE);
                holder.alpha.setText(sorts.get(position).title);
            }else{
            	holder.alpha.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * View lookups for one person row, stored as the row view's tag.
     */
    private class Holder {
        public ImageView headPhoto;
        public TextView name;
        public TextView telephoneNumber;
        public TextView alpha;
        public CheckBox attend;
    }
    
}
