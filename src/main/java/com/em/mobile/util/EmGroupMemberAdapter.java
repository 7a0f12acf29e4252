/*
 * Backs a list of group members whose rows are maps of strings to values. Each row shows a name, a
 * tag line, an avatar and, in conference mode, a selection checkbox. getView looks each member up
 * in EmMainActivity.mapRoster and passes members that have no vCard to addTask. A daemon thread
 * started by each constructor takes jids from that queue through nextJid and asks EmVCardManager
 * for each vCard. Outside code calls refresh as results arrive, and a timer started with the first
 * queued task redraws the list in batches; cancel ends both the thread and the timer.
 */
package com.em.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.ConferencePerson;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmVCardManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 群组列表显示的适配器
 *
 */
public class EmGroupMemberAdapter extends BaseAdapter {
    /**
     * Created by addTask on first use; as a daemon timer it does not keep the process alive.
     */
    Timer timer;
    /**
     * Number of refresh calls since the last redraw; refreshtask resets it to zero, and it is
     * volatile so the timer thread sees the increments.
     */
    volatile int completecount;

    private EmGroupMemberActivity egma;
    private List<WeakHashMap<String, Object>> list;
    private LayoutInflater mInflater;
    private boolean isConference;//判断是否从多方通话跳转至该页面
    /**
     * Set by cancel; nextJid and getVCard return once it is true.
     */
    private volatile boolean done = false;
    private Thread vcardThread;
    /**
     * Fair and bounded to 200 entries. offer in addTask skips the jid while the queue is full, so
     * the calling thread never blocks.
     */
    private BlockingQueue<String> queue;
    /**
     * When true, conference selection is keyed by phone number and rows without a number hide
     * their checkbox; when false, such rows can be chosen by jid.
     */
    private boolean isChecknumber = true;
    public void setChecknumber(boolean isChecknumber) {
		this.isChecknumber = isChecknumber;
	}
	

	/**
	 * Only counts, so many arrivals within one timer period lead to a single notifyDataSetChanged.
	 */
	public void refresh(){
    	completecount++;
    }
    
    /**
     * notifyAll under the queue's lock wakes a fetch thread waiting in nextJid so it sees done and
     * exits; without it that thread would wait on an empty queue forever.
     */
    public void cancel(){
    	done = true;
    	synchronized (queue) {
    		queue.notifyAll();
    	}
    	if(timer != null){
    		timer.cancel();
    	}
    }
    
    /**
     * Runs on the timer thread one second after the first task and then every three seconds,
     * posting the redraw to the UI thread. Example: five refresh calls within one period produce
     * one redraw.
     */
    TimerTask refreshtask = new TimerTask() {
		
		@Override
		public void run() {
			if(completecount > 0){
				completecount = 0;
				egma.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						notifyDataSetChanged();
					}
					
				});		
			}	
		}
	};
	
    /**
     * Blocks until a jid is available or cancel is called, and returns null only in the second
     * case.
     */
    private String nextJid() {
    	
    	String jid=null;
		while(!done) {
			jid= queue.poll();
			if(jid != null){
				break;
			}
			try {
				// Emptiness and done are checked again under the lock, and addTask notifies under
				// the same lock, so an offer made between the poll and the wait is not missed.
				synchronized (queue) {
					if (queue.isEmpty() && !done) {
						queue.wait();
					}
				}
			} catch (InterruptedException ignored) {
			}
			
		}
    	return jid;
    }
 
 
    /**
     * Body of the fetch thread: each queued jid leads to one asynchronous vCard request, and a jid
     * queued twice is requested twice because the queue keeps duplicates.
     */
    private void getVCard() {
		while(!done){
			String jid = nextJid();
			if(jid != null){
				EmVCardManager.getInstance().AsyncgetVCard(jid,true);
			}		
		}		
	}
    
    private void addTask(String jid,int position){
    	
    	// Only rows visible while the list is at rest (scroll state 0, the idle state of
    	// AbsListView) are queued. Example: with rows 10 to 18 on screen, position 20 is ignored.
    	if(scrollState != 0 || !(position >= firstVisibleItem && position <= lastVisibleItem))
    		return;
    	
		try {
			if(timer == null){
				timer = new Timer(true);
				timer.schedule(refreshtask, 1000, 3000);
			}
			
			queue.offer(jid, 0, TimeUnit.MILLISECONDS);
			
			// Wakes the fetch thread waiting in nextJid.
			synchronized (queue) {
				queue.notifyAll();
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	} 
    

	/**
	 * Each constructor starts its own daemon fetch thread; it runs until cancel sets done.
	 */
	public EmGroupMemberAdapter(Context context,List<WeakHashMap<String, Object>> list,EmGroupMemberActivity egma) {
		this.egma = egma;
		this.list =list;
		this.isConference=false;
		mInflater = LayoutInflater.from(context.getApplicationContext());
		queue = new ArrayBlockingQueue<String>(200, true);
		Runnable r = new Runnable() {
		
		public void run() {
			getVCard();
		}
	};;
		vcardThread = new Thread(r);
		vcardThread.setDaemon(true);
		vcardThread.start();
		
	}
	
	public EmGroupMemberAdapter(Context context,List<WeakHashMap<String, Object>> list,EmGroupMemberActivity egma,boolean isConference) {
		this.egma = egma;
		this.list =list;
		this.isConference=isConference;
		mInflater = LayoutInflater.from(context.getApplicationContext());
		queue = new ArrayBlockingQueue<String>(200, true);
		Runnable r = new Runnable() {
		
		public void run() {
			getVCard();
		}
	};;
		vcardThread = new Thread(r);
		vcardThread.setDaemon(true);
		vcardThread.start();	
	}

	public EmGroupMemberAdapter(Context context,List<WeakHashMap<String, Object>> list,EmGroupMemberActivity egma,boolean isConference,String list1) {
		this.egma = egma;
		this.list =list;
		this.isConference=isConference;
		mInflater = LayoutInflater.from(context.getApplicationContext());
		queue = new ArrayBlockingQueue<String>(200, true);
		Runnable r = new Runnable() {
		
		public void run() {
			getVCard();
		}
	};;
		vcardThread = new Thread(r);
		vcardThread.setDaemon(true);
		vcardThread.start();	
	}

	
	
	/**
	 * Public and volatile: set from outside the adapter and read by addTask to decide whether a
	 * row counts as visible and idle.
	 */
	public volatile int scrollState = 0;
	public volatile int firstVisibleItem = 0;
	public volatile int lastVisibleItem = 0;
	
	@Override
	public int getCount() {
		return list.size();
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
	public int getItemViewType(int position) {
		// Each row map must hold an Integer under "type"; a missing entry fails when unboxed.
		int type = (Integer) list.get(position).get("type");
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
			ViewHolder_Department_Person holder = null;
			
			// A recycled view is reused only when its tag is this holder type; otherwise a new row
			// is inflated.
			if (convertView == null) {
				
				v = mInflater.inflate(R.layout.list_department_member_item_conference, null);
				
				holder = new ViewHolder_Department_Person();
				holder.departmentphotoImage = (ImageView) v.findViewById(R.id.departmentphotoImage);
				holder.stateImage = (ImageView) v.findViewById(R.id.stateImage);
				holder.deparmentname = (TextView) v.findViewById(R.id.departmentmemberNameText);
				holder.deparmentnum = (TextView) v.findViewById(R.id.departmentmembertagText);
				holder.attend = (CheckBox) v.findViewById(R.id.attend);
				v.setTag(holder);
				
			} else {
				if (ViewHolder_Department_Person.class.isInstance(convertView.getTag())) {
					v = convertView;
					holder = (ViewHolder_Department_Person) v.getTag();
				} else {
					v = mInflater.inflate(R.layout.list_department_member_item, null);
					
					holder = new ViewHolder_Department_Person();
					holder.departmentphotoImage = (ImageView) v.findViewById(R.id.departmentphotoImage);
					holder.stateImage = (ImageView) v.findViewById(R.id.stateImage);
					holder.deparmentname = (TextView) v.findViewById(R.id.departmentmemberNameText);
					holder.deparmentnum = (TextView) v.findViewById(R.id.departmentmembertagText);
					holder.attend = (CheckBox) v.findViewById(R.id.attend);
					v.setTag(holder);
				}
			}
			
			String personJid = (String) list.get(position).get("personjid");
			
			PersonInfo p = EmMainActivity.mapRoster.get(personJid);
			
			// Set first because a recycled row may still show the previous member's image.
			holder.departmentphotoImage.setImageResource(R.drawable.icon_default_avatar);
			if(p != null){
				
				ImageLoaderUtil.getInstance().displayAvatarImage(personJid, holder.departmentphotoImage);

				if(p.getVCard() == null){
					addTask(p.getJid(), position);
				} else {
					
				}
				
				
			} else {
				
				// For members outside the roster the row map may carry a base64 photo; "getphoto"
				// records that a fetch was already requested.
				Boolean getphoto = (Boolean) list.get(position).get("getphoto");
				String photo = (String) list.get(position).get("photo");
				if(photo != null){
					
					byte[] bitmapArray = null;
					
					try{
						bitmapArray = StringUtils.decodeBase64(photo);
					} catch (java.lang.OutOfMemoryError _error) {
						
					}
					
					if(bitmapArray != null){
						
						ByteArrayInputStream bais = new ByteArrayInputStream(bitmapArray);
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// First pass reads only the size: with inJustDecodeBounds the decoder
						// returns no bitmap and fills outWidth and outHeight.
						opts.inJustDecodeBounds = true;

						SoftReference<Bitmap> softReference = null;
						try{
							softReference = new SoftReference<Bitmap>(BitmapFactory.decodeStream(bais, null, opts));
						} catch (java.lang.OutOfMemoryError _error) {
							
						}

						float imageWidth = opts.outWidth;
						float imageHeight = opts.outHeight;

						// the target size is truncated to whole pixels before dividing
						opts.inSampleSize = (int) (imageWidth / (int) (94.0 * (EmPlatFormFunction.getWidthPixs() / 800.0F)));
						Log.d("inSampleSizeinSampleSizeinSampleSizeinSampleSize", String.format("%d", opts.inSampleSize));
						
						try {
							bais.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// The first decode consumed the stream, so the real decode needs a new
						// stream over the same bytes.
						bais = new ByteArrayInputStream(bitmapArray);
						
						opts.inJustDecodeBounds = false;
						opts.inPurgeable = true;
						
						try{
							softReference = new SoftReference<Bitmap>(BitmapFactory.decodeStream(bais, null, opts));
						} catch (java.lang.OutOfMemoryError _error) {
							
						}
						try{
							bais.close();
						} catch (Exception _error) {
							
						}

						if(softReference.get() != null){
							holder.departmentphotoImage.setImageBitmap(softReference.get());
						} else {
							holder.departmentphotoImage.setImageResource(R.drawable.icon_default_avatar);
						}
					} else {
						holder.departmentphotoImage.setImageResource(R.drawable.icon_default_avatar);
					}
				} else if(getphoto == null){
					
					// The flag is set before queueing, so later binds of this row show the default
					// avatar without queueing the jid again.
					list.get(position).put("getphoto", false);
					holder.departmentphotoImage.setImageResource(R.drawable.icon_default_avatar);
					addTask(personJid, position);
				} else {
					holder.departmentphotoImage.setImageResource(R.drawable.icon_default_avatar);
				}
			
			}
			
			if(holder.deparmentname != null)
			holder.deparmentname.setText((String) list.get(position).get("deparmentname"));
			
			String deparmentnum = (String) list.get(position).get("deparmentnum");
			
			// The tag line falls back from the row's "deparmentnum" to the vCard description and
			// is hidden when both are empty.
			if(holder.deparmentnum != null){
				if(!TextUtils.isEmpty(deparmentnum)) {
					holder.deparmentnum.setVisibility(View.VISIBLE);
					holder.deparmentnum.setText((String) list.get(position).get("deparmentnum"));
				}
				
				else if(p != null && p.getVCard() != null && !TextUtils.isEmpty(p.getVCard().desc)) {
					holder.deparmentnum.setText(p.getVCard().desc);
					holder.deparmentnum.setVisibility(View.VISIBLE);
				} else {
					holder.deparmentnum.setVisibility(View.GONE);
				}
			}
						
			String j = (String) list.get(position).get("deparmentname");
			String k = (String) list.get(position).get("number");
			String l = (String) list.get(position).get("personjid");
			if(isConference){
				holder.attend.setVisibility(View.VISIBLE);
				// A new ConferencePerson is built on each bind and stored as the checkbox tag, so
				// the click listener knows which member was toggled.
				ConferencePerson perconfe= new ConferencePerson();
				perconfe.setJid(personJid);
				perconfe.setName(j);
				perconfe.setPhoneNumber(k);
				perconfe.setType(0);
				holder.attend.setTag(perconfe);
				holder.attend.setOnClickListener(mOnClicKListener);
				// The "init" marker makes this pre-selection happen once per row, so a member the
				// user later unticks is not put back by rebinding.
				if((String) list.get(position).get("init")==null&&k!=null&&k.length()>0&&isChecknumber){
					EmGroupMemberActivity.data.put(perconfe.getPhoneNumber(), perconfe);
					list.get(position).put("init", "");
				}
		        // Checked state is read from the shared selection: by number first, or by jid when
		        // not in number mode.
		        if(EmGroupMemberActivity.data!=null&&EmGroupMemberActivity.data.get(k)!=null)
		        {
		        	holder.attend.setChecked(true);
		        }else if(EmGroupMemberActivity.data!=null&&EmGroupMemberActivity.data.get(l)!=null&&!isChecknumber)
		        {
		        	holder.attend.setChecked(true);
		        }
		        else{
		        	holder.attend.setChecked(false);
		        }
				// In number mode a row without a number hides its box, since it could not be
				// stored by number.
				if(k!=null){
					holder.attend.setVisibility(View.VISIBLE);
				}else{
					if(isChecknumber)
						holder.attend.setVisibility(View.INVISIBLE);
					else
						holder.attend.setVisibility(View.VISIBLE);
				}
			}else {
				holder.attend.setVisibility(View.INVISIBLE);
			}
			
		return v;
	}
/**
 * 多方通话时选中成员发生的时间处理
 */
			private View.OnClickListener mOnClicKListener  = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CompoundButton cb=(CompoundButton) v;
					ConferencePerson p= (ConferencePerson) cb.getTag();
					if(p==null){
						return;
					}
					// Ticking stores the member keyed by phone number, or by jid when it has none
					// and number mode is off; unticking removes it by the same key. loadSize then
					// runs for the new selection.
					if(cb.isChecked()){
						if(p.getPhoneNumber()!=null&&!p.getPhoneNumber().equals(""))
							{
								EmGroupMemberActivity.data.put(p.getPhoneNumber(), p);
							}else if(TextUtils.isEmpty(p.getPhoneNumber())&&!isChecknumber){
								EmGroupMemberActivity.data.put(p.getJid(), p);
							}
					}
						
					else{
						if(!TextUtils.isEmpty(p.getPhoneNumber()))
							{
								EmGroupMemberActivity.data.remove(p.getPhoneNumber());
							}else if(!isChecknumber){
								EmGroupMemberActivity.data.remove(p.getJid());
							}
					}
				EmGroupMemberActivity.loadSize();
					
				}
			};

	static class ViewHolder_Department {
		ImageView departmentphotoImage;
		TextView deparmentname;
		TextView deparmentnum;
	}

	/**
	 * Holds the row's child views so getView looks them up once per inflated row, not on every
	 * bind.
	 */
	static class ViewHolder_Department_Person {
		ImageView departmentphotoImage;
		ImageView stateImage;
		TextView deparmentname;
		TextView deparmentnum;
		CheckBox attend;
	}

	static class ViewHolder_Group_Person {
		ImageView departmentphotoImage;
		ImageView stateImage;
		TextView deparmentname;
		TextView deparmentnum;
	}
	
}
