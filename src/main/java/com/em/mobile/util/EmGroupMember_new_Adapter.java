/*
 * Backs a list of group members built from EmGroupMember beans, where the first two cells may be
 * add and delete buttons and each member cell shows an avatar, a shortened name and, in delete
 * mode, a delete mark. getCount and getView use the same rule for when the two leading cells
 * exist: always when type is 0, otherwise only when EmGroupSetNewActivity reports a delete button.
 * setOwnerType and delEnabled decide which members show the mark. The constructor also starts a
 * daemon thread running getVCard over a bounded queue of jids.
 */
package com.em.mobile.util;

import android.content.Context;
import android.text.InputFilter;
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

import com.em.mobile.EmGroupMemberActivity;
import com.em.mobile.EmGroupSetNewActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.bean.EmGroupMember;
import com.em.mobile.comference.ConferencePerson;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmVCardManager;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Pattern;

public class EmGroupMember_new_Adapter extends BaseAdapter {	
	Timer timer;
	Context context;
	volatile int completecount;
	private String ownerJid = null;
	private List<EmGroupMember> list;
	private LayoutInflater mInflater;
	/**
	 * The loops in getVCard and nextJid run only while this is false; it is initialised to true.
	 */
	private boolean done = true;
	private Thread vcardThread;
	private BlockingQueue<String> queue;
	private GroupInfo.ROSTERTYPE ownerType;
	public boolean delEnabled=false;//控制删除按钮的显示

	public volatile int scrollState = 0;
	public volatile int firstVisibleItem = 0;
	public volatile int lastVisibleItem = 0;
	
	public EmGroupMember_new_Adapter(Context context, List<EmGroupMember> list) {
		this.context = context;
		this.list = list;
		mInflater = LayoutInflater.from(context.getApplicationContext());

		// A member whose jid equals this value never shows the delete mark.
		ownerJid = EmApplication.getInstance().getUserId_2();

		queue = new ArrayBlockingQueue<String>(200, true);

		Runnable r = new Runnable() {
			public void run() {
				getVCard();
			}
		};
		;
		vcardThread = new Thread(r);
		vcardThread.setDaemon(true);
		vcardThread.start();

	}
	
	public void setOwnerType(GroupInfo.ROSTERTYPE ownerType) {	
		this.ownerType=ownerType;
	}
	/**
	 * 0 means the add and delete cells are always shown; any other value leaves that to
	 * EmGroupSetNewActivity.
	 */
	int type = -1;


	public int getType() {
		return type;
	}


	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Waits on the queue's monitor after each empty poll until addTask notifies; returns null only
	 * once done is true.
	 */
	private String nextJid() {
		String jid = null;
		while (!done) {
			jid = queue.poll();
			if (jid != null) {
				break;
			}
			try {
				Log.d("nextJid", "[" + jid + "]");
				synchronized (queue) {
					queue.wait();
				}
			} catch (InterruptedException ignored) {
			}

		}
		return jid;
	}

	private void getVCard() {
		while (!done) {
			String jid = nextJid();
			if (jid != null) {
				Log.d("getVcard", "groupMember getVcard:[" + jid + "]");
				EmVCardManager.getInstance().AsyncgetVCard(jid, true);
			}
		}
	}

	private void addTask(String jid, int position) {

		try {
			// contains skips a jid that is already waiting, and put blocks the caller while all
			// 200 places are taken.
			if (!queue.contains(jid)) {
				Log.d("addTask", ":[" + jid + "]ok");
				queue.put(jid);
			}

			synchronized (queue) {
				queue.notifyAll();
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		// Example: with 5 members and type 0 the count is 7, cells 0 and 1 being add and delete.
		int lentgth = list.size();
		if (type == 0) {
			lentgth = list.size();
			lentgth += 2;
		} else {
			if (EmGroupSetNewActivity.getInstance() != null && EmGroupSetNewActivity.getInstance().isHasdelButton()) {
				lentgth = list.size();
				lentgth += 2;
			}
		}
		
		return lentgth;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	
	private View.OnClickListener mOnClicKListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CompoundButton cb = (CompoundButton) v;
			ConferencePerson p = (ConferencePerson) cb.getTag();
			if (p == null) {
				return;
			}
			// Ticking stores the member by phone number only when it has one; unticking removes it
			// by phone number.
			if (cb.isChecked()) {
				if (p.getPhoneNumber() != null && !p.getPhoneNumber().equals("")) {
					EmGroupMemberActivity.data.put(p.getPhoneNumber(), p);
				}
			}

			else {
				EmGroupMemberActivity.data.remove(p.getPhoneNumber());
			}
			EmGroupMemberActivity.loadSize();
		}
	};

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder_Group_Person holder = null;
		View v = null;
		if (convertView == null) {
			v = mInflater.inflate(R.layout.member_item_new, null);
			holder = new ViewHolder_Group_Person();
			holder.departmentphotoImage = (ImageView) v.findViewById(R.id.member_photo_Image);
			holder.delImage = (ImageView) v.findViewById(R.id.delete_icon);
			holder.memberName = (TextView) v.findViewById(R.id.membername);
			v.setTag(holder);
		} else {
			if (ViewHolder_Group_Person.class.isInstance(convertView.getTag())) {
				v = convertView;
				holder = (ViewHolder_Group_Person) v.getTag();
			} else {
				v = mInflater.inflate(R.layout.member_item_new, null);
				holder = new ViewHolder_Group_Person();
				holder.departmentphotoImage = (ImageView) v.findViewById(R.id.member_photo_Image);
				holder.delImage = (ImageView) v.findViewById(R.id.delete_icon);
				holder.memberName = (TextView) v.findViewById(R.id.membername);
				v.setTag(holder);
			}
		}
		holder.delImage.setVisibility(View.GONE);
		
		// In delete mode every cell from position 2 on shows the mark at first; the checks after
		// the index is known narrow this.
		if(position >= 2&&delEnabled)//当群组创建页面为可删除状态时，前两个条目不显示删除按钮
		{
			holder.delImage.setVisibility(View.VISIBLE);
		}
		// the first two positions hold the add and delete buttons
		int index = position;
		// Example: with the leading cells present, position 3 maps to index 1, the second member;
		// positions 0 and 1 return before any member is read.
		if(type == 0){
			index = position-2;
			if(index == -2){
				holder.departmentphotoImage.setImageResource(R.drawable.add);
				holder.memberName.setText(R.string.word_add);
				return v;
			}else if(index == -1){
				holder.departmentphotoImage.setImageResource(R.drawable.deletion);
				holder.memberName.setText(R.string.word_delete);
				return v;
			}
		}else{
			if (EmGroupSetNewActivity.getInstance() != null&& EmGroupSetNewActivity.getInstance().isHasdelButton()) {	
				index = position-2;
				if(index == -2){
					holder.departmentphotoImage.setImageResource(R.drawable.add);
					holder.memberName.setText(R.string.word_add);
					return v;
				}else if(index == -1){
					holder.departmentphotoImage.setImageResource(R.drawable.deletion);
					holder.memberName.setText(R.string.word_delete);
					return v;
				}
			}
			
		}
		String personJid = list.get(index).getPersonjid();
		PersonInfo p = EmMainActivity.mapRoster.get(personJid);

		// The mark is hidden for this jid and for non-MEMBER entries, but the next check shows it
		// again for a non-MEMBER entry when the viewer is the OWNER and delete mode is on.
		if(personJid.equals(ownerJid)||list.get(index).getRosterType()!= GroupInfo.ROSTERTYPE.MEMBER){//当成员项为群组创建者时隐藏其删除按钮
			holder.delImage.setVisibility(View.GONE);
		}
		
		if (ownerType==GroupInfo.ROSTERTYPE.OWNER &&!personJid.equals(ownerJid)) {//当群组创建者进入群组设置页面时可对其他非群组创建者成员操作
		        if (position >= 2&&delEnabled) {
		        	holder.delImage.setVisibility(View.VISIBLE);
		        }
		}
			if (p != null) {
				if (!TextUtils.isEmpty(p.getName())) {					
					// Names made only of CJK ideographs are cut to 4 characters by the length
					// filter, which TextView also applies to setText. Other names longer than 8
					// become their first 5 characters plus "...", exactly 8. Example:
					// "Alexandrina" shows as "Alexa...".
					if(Pattern.compile("[\u4e00-\u9fa5]+").matcher(p.getName()).matches()){
						holder.memberName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
						holder.memberName.setText(p.getName());
					}else{
						holder.memberName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
						if (p.getName().length() > 8) {
                            holder.memberName.setText(p.getName().substring(0,5)+"...");							
						}else{							
							holder.memberName.setText(p.getName());							
						}
					}				
				} 
				else {
					holder.memberName.setText("");
				}
			} else {
				holder.memberName.setText("");
			}
			
		// The avatar is loaded by jid even when the member is not in the roster.
		ImageLoaderUtil.getInstance().displayAvatarImage(list.get(index).getPersonjid(), holder.departmentphotoImage);
		
		return v;

	}

	static class ViewHolder_Department {
		ImageView departmentphotoImage;
		TextView deparmentname;
		TextView deparmentnum;
	}

	static class ViewHolder_Department_Person {
		ImageView departmentphotoImage;
		ImageView stateImage;
		TextView deparmentname;
		TextView deparmentnum;
		CheckBox attend;
	}

	static class ViewHolder_Group_Person {
		ImageView departmentphotoImage;
		ImageView delImage;
		TextView memberName;
	}
}
