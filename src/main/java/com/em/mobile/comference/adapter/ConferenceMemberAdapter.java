/*
 * Lists conference members with name, number and avatar, and opens a contact card when an avatar
 * is tapped. getView chooses the avatar by member type. Type 0 uses the ConferenceCacheUtils
 * bitmap or a default image and may request a vCard through addTask. Type 1 goes through
 * ImageLoaderUtil, and any other type shows an unknown-photo image. addTask starts a daemon Timer
 * once; every 3 s it checks completecount, which refresh() increments, and if the count is set,
 * resets it and calls notifyDataSetChanged on the ConferenceRemeberLog UI thread. Both the vCard
 * request and the redraw happen only while ConferenceRemeberLog.getInstance() is non-null.
 */
package com.em.mobile.comference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMobileVCardActivity;
import com.em.mobile.EmVCardActivity;
import com.em.mobile.R;
import com.em.mobile.bean.VCardView;
import com.em.mobile.comference.ConferencePerson;
import com.em.mobile.comference.ConferenceRemeberLog;
import com.em.mobile.comference.ConferenceUtils;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.ConferenceCacheUtils;
import com.em.mobile.util.ImageLoaderUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 会议成员适配器
 */

public class ConferenceMemberAdapter extends BaseAdapter {

  /**
   * Shared across calls and reassigned in every getView, so it refers to the row only during that
   * call.
   */
  ViewHolder mViewHolder = null;
  LayoutInflater inflater;
  List<ConferencePerson> data;
  Context mContext;
  Timer timer;
  /**
   * Volatile so the timer thread sees increments made by refresh() on other threads.
   */
  volatile int completecount;

  public ConferenceMemberAdapter(Context context, List<ConferencePerson> list) {
    mContext = context;
    inflater = LayoutInflater.from(context);
    this.data = list;
  }
  /**
   * Only marks that a redraw is wanted; nothing is redrawn until the timer started by addTask next
   * runs.
   */
  public void refresh()
  {
	  completecount++;
  }
  /**
   * Collapses refresh() calls into at most one redraw per 3-second period.
   */
  TimerTask refreshtask=new TimerTask() {			
		@Override
		public void run() {
			// Example: three refresh() calls within one period leave the count at 3. The next tick
			// resets it to 0 and posts one notifyDataSetChanged.
			if (completecount > 0) {
				completecount = 0;
				
				if(ConferenceRemeberLog.getInstance()!=null)
				{
					// The Timer runs on a background thread, so the notify is posted to the
					// activity's UI thread.
					ConferenceRemeberLog.getInstance().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			}
		}
	};

  /**
   * The first call creates the timer as a daemon and schedules the refresh task at a 3000 ms delay
   * and 3000 ms period; later calls reuse it. The vCard request goes to the activity's impl
   * callback, and a RemoteException is dropped.
   */
  private void addTask(String jid) {
    if (timer == null) {
      timer = new Timer(true);
      
      timer.schedule(refreshtask, 3000L, 3000L);
    }
    if(ConferenceRemeberLog.getInstance()!=null)
    {
    	try {
			EmNetManager.getInstance().AsyncgetVCard(jid, ConferenceRemeberLog.getInstance().impl, true);
		}  catch (RemoteException e) {
		}
    }
  }

  @Override
  public int getCount() {
    if (data == null)
      return 0;
    return data.size();
  }

  @Override
  public Object getItem(int arg0) {
    return arg0;
  }

  @Override
  public long getItemId(int arg0) {
    return arg0;
  }

  @Override
  public View getView(int arg0, View convertView, ViewGroup arg2) {
    // A recycled view without a holder tag is inflated again, like a missing view.
    if (convertView == null || convertView.getTag() == null) {
      convertView = inflater.inflate(R.layout.list_conference_item, null);
      mViewHolder = new ViewHolder();
      mViewHolder.nameTv = (TextView) convertView.findViewById(R.id.name);
      mViewHolder.telephoneTv = (TextView) convertView.findViewById(R.id.telephone_number);
      mViewHolder.headPhoto = (ImageView) convertView.findViewById(R.id.head_photo);
      mViewHolder.voiceState = convertView.findViewById(R.id.voice_state);
      mViewHolder.conferenceState = convertView.findViewById(R.id.conference_state);
      mViewHolder.conferenceLeftState = convertView.findViewById(R.id.conference_left_state);
      mViewHolder.headPhoto.setOnClickListener(mHeaderClickListener);
      convertView.setTag(mViewHolder);
    }
    mViewHolder = (ViewHolder) convertView.getTag();
    String jid = data.get(arg0).getJid();
    String name = data.get(arg0).getName();
    String phoneNumber = data.get(arg0).getPhoneNumber();
    int type = data.get(arg0).getType();
    String showname = ConferenceUtils.filterName(name);
    mViewHolder.nameTv.setText(showname);
    mViewHolder.telephoneTv.setText(phoneNumber);
    // A new Tag per bind keeps the avatar's click target in step with the row it now shows.
    Tag tag = new Tag();
    tag.jid = jid;
    tag.type = type;
    tag.number = phoneNumber;
    mViewHolder.headPhoto.setTag(tag);
    // Type 0 starts from the cached bitmap for the jid, or from the default avatar while no bitmap
    // is cached.
    if (data.get(arg0).getType() == 0) {

      Bitmap bitmap = ConferenceCacheUtils.bitmapCache.get(jid);
      if (bitmap != null) {
        mViewHolder.headPhoto.setImageBitmap(bitmap);
      } else {
        mViewHolder.headPhoto.setImageResource(R.drawable.icon_default_avatar);
        VCardView mCardView = new VCardView();
        mCardView.jid = jid;
        mCardView.isOnline = true;
        mCardView.headView = mViewHolder.headPhoto;
        // Only a roster member whose vCard is not known yet is asked for it, so the refresh that
        // its reply triggers does not ask again.
        PersonInfo known = EmMainActivity.mapRoster.get(jid);
        if (known != null && known.getVCard() == null) {
          addTask(jid);
        }
      }

      // For any type 0 member in the roster, ImageLoaderUtil is also asked to show the avatar into
      // the same view after the image set above.
      PersonInfo mPerson = EmMainActivity.mapRoster.get(jid);
      if (mPerson != null) {
        ImageLoaderUtil.getInstance().displayAvatarImage(jid, mViewHolder.headPhoto);
      }
    } else if (data.get(arg0).getType() == 1) {

      ImageLoaderUtil.getInstance().displayAvatarImage(jid, mViewHolder.headPhoto);
    } else {
      mViewHolder.headPhoto.setImageResource(R.drawable.vcard_unknow_photo);
    }
    // The three state indicators are hidden on every bind, including on recycled views.
    mViewHolder.voiceState.setVisibility(View.INVISIBLE);
    mViewHolder.conferenceState.setVisibility(View.INVISIBLE);
    mViewHolder.conferenceLeftState.setVisibility(View.INVISIBLE);
    return convertView;
  }

  /**
   * 头像点击监听器，用于点击查看详细信息
   */
  private final View.OnClickListener mHeaderClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      Tag tag = (Tag) v.getTag();
      if (tag == null)
        return;
      if (tag.type == 1) {
        Intent intent = new Intent(mContext, EmMobileVCardActivity.class);
        String id = EmMainActivity.mapMobileContact.get(tag.number);
        String name = null;
        Bitmap bmp = null;

        if (id != null) {
          synchronized (EmMainActivity.itemsunion) {
            for (HashMap<String, Object> hm : EmMainActivity.itemsunion) {
              String number = (String) hm.get("phone"); // number
              if (number != null && number != null && number.equals(tag.number)) {
                name = (String) hm.get("name");
                bmp = (Bitmap) hm.get("photo");
                break;
              }
            }
          }
        } else {
          name = tag.number;
        }
        if (id != null) {
          intent.putExtra("id", id);
          intent.putExtra("name", name);
          intent.putExtra("phone", tag.number);
          if (bmp != null) {
            intent.putExtra("photo", bmp);
          }
        } else {
          intent.putExtra("no", tag.number);
        }
        mContext.startActivity(intent);
      } else {
        Intent intent = new Intent(mContext, EmVCardActivity.class);
        String jidTemp = tag.jid;
        intent.putExtra("jid", jidTemp);
        mContext.startActivity(intent);
      }
    }
  };

  /**
   * Per-row data for the avatar click: the type selects the card screen, and the jid or number
   * identifies the contact.
   */
  private static class Tag {
    private int type;
    private String jid;
    private String number;
  }

  public static class ViewHolder {
    TextView nameTv;
    TextView telephoneTv;
    View voiceState;
    View conferenceState;
    View conferenceLeftState;
    public ImageView headPhoto;
  }

}
