/*
 * Binds rows of a conference history Cursor to list items showing a member description, a
 * participant count and a relative time. Tapping a row's tag icon opens ConferenceRemeberLog for
 * that row's guid. newView inflates the layout and stores a ViewHolder on the root. bindView reads
 * the columns, writes them through that holder and leaves a Tag with time, size and guid on the
 * icon. The shared click listener reads that Tag.
 */
package com.em.mobile.comference.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.ConferenceRemeberLog;
import com.em.mobile.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

public class ConferenceLogAdpter extends CursorAdapter {
  private final static String TAG = ConferenceLogAdpter.class.getSimpleName();

  private Context mContext;
  private LayoutInflater mInflater;

  public ConferenceLogAdpter(Context context, Cursor c) {
    super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
    this.mContext = context;
    mInflater = LayoutInflater.from(mContext);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    Log.d(TAG, "bindView()");
    // The cursor must provide these columns; an absent column gives index -1, which the getter
    // calls do not accept.
    String conferenceName = cursor.getString(cursor.getColumnIndex("conference_memeber_describe"));
    String guid = cursor.getString(cursor.getColumnIndex("guid"));
    Log.d("GUID", "" + guid);
    int size = cursor.getInt(cursor.getColumnIndex("conference_size"));
    long time = cursor.getLong(cursor.getColumnIndex("time"));

    // Views made by newView always carry a holder; any other view is left unbound.
    ViewHolder mViewHolder = (ViewHolder) view.getTag();
    if (mViewHolder == null)
      return;

    mViewHolder.tvNumber.setText(String.format(context.getResources().getString(R.string.conference_size), size));
    mViewHolder.tvName.setText(conferenceName);

    // An index of -1, also kept when date parsing throws, shows only the formatted time. An index
    // of 0 prefixes the yesterday label, and any other result shows the formatted date.
    int index = -1;
    try {
      index = DateUtils.isYeaterday(DateUtils.getMorning(new Date(time)), DateUtils.getMorning());
    } catch (ParseException e) {
      e.printStackTrace();
    }

    if (index == -1) {
      mViewHolder.tvTime.setText(DateUtils.formatDateTimeOnlyMS(new Date(time)));
    } else {
      if (index == 0) { // 昨天
        mViewHolder.tvTime.setText(context.getResources().getString(R.string.yesterday)
            + DateUtils.formatDateTimeOnlyMS(new Date(time)));
      } else {
        mViewHolder.tvTime.setText(DateUtils.formatDate(new Date(time)));
      }
    }

    // A fresh Tag on every bind makes a recycled icon point at the current row rather than the one
    // it last showed.
    Tag tag = new Tag();
    tag.time = time;
    tag.size = size;
    tag.guid = guid;
    mViewHolder.tag.setTag(tag);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    Log.d(TAG, "newView()");
    ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.conference_call_history_item, null);
    ViewHolder mViewHolder = new ViewHolder();

    mViewHolder.tvName = (TextView) view.findViewById(R.id.name);
    mViewHolder.tvName.setTextColor(Color.BLACK);
    mViewHolder.tvNumber = (TextView) view.findViewById(R.id.size);
    mViewHolder.tvTime = (TextView) view.findViewById(R.id.time);
    mViewHolder.tag = (ImageView) view.findViewById(R.id.tag);
    // One listener instance serves every row; the row is told apart only by the Tag set in
    // bindView.
    mViewHolder.tag.setOnClickListener(mTagActionListener);
    view.setTag(mViewHolder);
    return view;
  }

  /**
   * Starts the screen through EmMainActivity.instance rather than the view's context, with only
   * the guid passed as an extra.
   */
  private final View.OnClickListener mTagActionListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      Tag tag = (Tag) v.getTag();
      if (tag == null)
        return;
      Intent intent = new Intent(mContext, ConferenceRemeberLog.class);
      intent.putExtra("guid", tag.guid);
      EmMainActivity.instance.startActivity(intent);
    }
  };

  /**
   * Created once per inflated view in newView and kept as the root's tag for reuse.
   */
  public final static class ViewHolder {
    public ImageView tag;
    TextView tvName;
    TextView tvNumber;
    TextView tvTime;
  }

  /**
   * Carries the row's values from bindView to the click listener; only guid is read there.
   */
  public final static class Tag {
    public long time;
    public int size;
    public String guid;
  }

}
