/*
 * Shows conference history from a list of maps rather than a cursor. Each map supplies a Long
 * under "date", a "guid", and under "nos" a comma-separated list of dialed numbers. getView reuses
 * or creates a ViewHolder, counts the numbers as the seat figure and builds a name description
 * through getDescribe. It formats the time with the same -1/0/other rule as the cursor-based
 * history list and leaves a Tag on the tag icon, which opens ConferenceRemeberLog for the guid
 * when tapped. getDescribe resolves numbers through EmMainActivity's roster and phone-contact
 * maps.
 */
package com.em.mobile.comference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.ConferenceRemeberLog;
import com.em.mobile.comference.ConferenceUtils;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.util.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ConferenceLogNoCursAdpter extends BaseAdapter {

  Context mContext;
  private LayoutInflater mInflater;

  /**
   * Public and replaceable by callers; a null list makes getCount report 0.
   */
  public List<HashMap<String, Object>> itemstelconference;

  public ConferenceLogNoCursAdpter(Context context, List<HashMap<String, Object>> itemstelconference) {
    super();
    this.mContext = context;
    mInflater = LayoutInflater.from(mContext);
    this.itemstelconference = itemstelconference;
  }

  @Override
  public int getCount() {
    if (itemstelconference == null)
      return 0;
    return itemstelconference.size();
  }

  @Override
  public Object getItem(int position) {
    // Returns the position itself, not the row map.
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled view without a holder tag is treated like no view and inflated again.
    if (convertView == null || convertView.getTag() == null) {
      convertView = mInflater.inflate(R.layout.conference_call_history_item, null);
      ViewHolder mViewHolder = new ViewHolder();

      mViewHolder.tvName = (TextView) convertView.findViewById(R.id.name);
      mViewHolder.tvName.setTextColor(Color.BLACK);
      mViewHolder.tvNumber = (TextView) convertView.findViewById(R.id.size);
      mViewHolder.tvTime = (TextView) convertView.findViewById(R.id.time);
      mViewHolder.tag = (ImageView) convertView.findViewById(R.id.tag);
      mViewHolder.tag.setOnClickListener(mTagActionListener);
      convertView.setTag(mViewHolder);
    }

    HashMap<String, Object> map = itemstelconference.get(position);
    // "date" and "nos" must be present: the Long is unboxed and split is called directly.
    long time = (Long) map.get("date");
    String guid = (String) map.get("guid");
    String nos = (String) map.get("nos");
    // String.split drops trailing empty strings but keeps leading and inner ones. "101,102," gives
    // 2 seats, while ",101" gives 2 with an empty first entry.
    String[] persons = nos.split(",");
    int seats = persons.length;
    String describe = getDescribe(persons);
    ViewHolder mViewHolder = (ViewHolder) convertView.getTag();
    mViewHolder.tvNumber.setText(String.format(mContext.getResources().getString(R.string.conference_size), seats));
    mViewHolder.tvName.setText(describe);
    int index = -1;
    try {
      index = DateUtils.isYeaterday(DateUtils.getMorning(new Date(time)), DateUtils.getMorning());
    } catch (ParseException e) {
      e.printStackTrace();
    }

    // -1, also when parsing throws, shows the time only; 0 adds the yesterday label; other values
    // show the date.
    if (index == -1) {
      mViewHolder.tvTime.setText(DateUtils.formatDateTimeOnlyMS(new Date(time)));
    } else {
      if (index == 0) { // 昨天
        mViewHolder.tvTime.setText(mContext.getResources().getString(R.string.yesterday)
            + DateUtils.formatDateTimeOnlyMS(new Date(time)));
      } else {
        mViewHolder.tvTime.setText(DateUtils.formatDate(new Date(time)));
      }
    }
    // Rebuilt per bind so the icon's Tag matches the row it now shows, including the computed
    // description.
    Tag tag = new Tag();
    tag.time = time;
    tag.size = seats;
    tag.guid = guid;
    tag.describe = describe;
    mViewHolder.tag.setTag(tag);
    return convertView;
  }

  /**
   * Builds a comma-separated name list in number order. Index 0 is appended bare, indexes 1 to 10
   * get a leading comma, and the loop stops at index 11, so at most 11 names appear. For example,
   * 15 numbers yield 11 names.
   */
  private String getDescribe(String[] persons) {
    StringBuffer describe = new StringBuffer();
    int i = 0;
    for (String no : persons) {
      String name = null;
      // empty numbers still take a slot, with a null name
      if (no != null && !no.equals("")) {
        // A number known to the roster takes the roster name first; phone contacts are searched
        // only if the roster lookup fails.
        String jid = EmMainActivity.mapMobileNumber.get(no);
        if (jid != null) {
          PersonInfo mPersonInfo = EmMainActivity.mapRoster.get(jid);
          name = mPersonInfo.getName();
        } else {
          String id = EmMainActivity.mapMobileContact.get(no);
          if (id != null) {
            // The scan holds the lock on itemsunion, and the first entry whose "phone" equals the
            // number supplies the name.
            synchronized (EmMainActivity.itemsunion) {
              for (HashMap<String, Object> hm : EmMainActivity.itemsunion) {
                String number = (String) hm.get("phone");
                if (number != null && number != null && number.equals(no)) {
                  name = (String) hm.get("name");
                  break;
                }

              }
            }
          } else {
            // A number found in neither map is passed through ConferenceUtils.filterName and shown
            // as that result.
            name = ConferenceUtils.filterName(no);
          }
        }
      }
      if (i == 0) {
        describe.append(name);
      } else {
        if (i > 10) {
          break;
        }
        describe.append("," + name);
      }
      i++;
    }
    return describe.toString();
  }

  /**
   * Starts the screen from the tapped view's own context, passing only the guid.
   */
  private final View.OnClickListener mTagActionListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      Tag tag = (Tag) v.getTag();
      if (tag == null)
        return;
      Intent intent = new Intent(v.getContext(), ConferenceRemeberLog.class);
      intent.putExtra("guid", tag.guid);
      v.getContext().startActivity(intent);
    }
  };

  public final static class ViewHolder {
    public ImageView avatar;
    public ImageView tag;
    public TextView tvName;
    public TextView tvNumber;
    public TextView tvTime;
  }

  /**
   * Holds the row's values for the click listener, which reads only guid.
   */
  public final static class Tag {
    public long time;
    public int size;
    public String guid;
    public String describe;
  }
}
