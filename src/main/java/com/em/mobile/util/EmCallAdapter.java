/*
 * Binds call-history rows, each a map with a "type" key, into two row layouts. Types 0 to 3 are
 * person-to-person calls showing name, number, time, avatar and a detail button handled by
 * EmCallFragment.instance. Type 4 is a conference entry showing participant names, participant
 * count and time, and its icon opens the conference screen for that record's guid. Participant
 * numbers are turned into names through the roster and mobile-contact maps held statically by
 * EmMainActivity.
 */
package com.em.mobile.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.EmConferenceMainUI;
import com.em.mobile.comference.adapter.ConferenceLogNoCursAdpter;
import com.em.mobile.main.EmCallFragment;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EmCallAdapter extends BaseAdapter {
    private Context mContext;
	/**
	 * Rows read by key: type, name, date, count, jid, no and isMobileContact for calls; date, guid
	 * and nos for conferences.
	 */
	private List<HashMap<String, Object>> list;
	private LayoutInflater mInflater;

	public EmCallAdapter(Context c, List<HashMap<String, Object>> list) {
		this.list = list;
		this.mContext = c;
		mInflater = LayoutInflater.from(c);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Types 0, 1, 2 and 3 map to view type 0 and every other type (4) to 1, so call rows and
	 * conference rows never share recycled views.
	 */
	@Override
	public int getItemViewType(int position) {

		// Every row must carry a non-null Integer "type", or unboxing fails.
		Integer type = (Integer) list.get(position).get("type");

		if (type.intValue() == 0 || type.intValue() == 1 || type.intValue() == 2 || type.intValue() == 3) {
			return 0;
		}

		return 1;
	}

	@Override
	public int getViewTypeCount() {

		return 2;
	}

	/**
	 * Turns participant numbers into a comma-joined list of names. A roster match uses the roster
	 * entry's name; otherwise a mobile-contact match scans itemsunion under its lock for the
	 * matching phone. A number known to neither is kept as is, and a null or empty entry appends
	 * the text "null". Trace: the entry at i=0 is appended bare, i=1 to 10 are prefixed by a
	 * comma, and i=11 breaks, so at most 11 names appear.
	 */
	public static String getDescribe(String[] nos) {
		StringBuffer buf = new StringBuffer();
		int i = 0;

		for (String key : nos) {
			if (key == null || key.equals("")) {
				key = null;
			} else {
				String rosterJid = EmMainActivity.mapMobileNumber.get(key);
				if (rosterJid != null) {
					key = EmMainActivity.mapRoster.get(rosterJid).getName();

				} else if (EmMainActivity.mapMobileContact.get(key) != null) {
					// look up the mobile contact's name by its number
					String name = null;
					List<HashMap<String, Object>> itemsunion = EmMainActivity.itemsunion;
					synchronized (itemsunion) {
						for (HashMap<String, Object> item : itemsunion) {
							String temp = (String) item.get("phone");

							if (temp != null && temp.equals(key)) {
								name = (String) item.get("name");
								break;
							}
						}
					}
					// Stays null when the mobile-contact map knows the number but no itemsunion
					// entry has it.
					key = name;
				}
			}

			if (i == 0) {
				buf.append(key);
			} else if (i > 10) {
				break;
			} else {
				buf.append("," + key);
			}
			i++;
		}

		return buf.toString();

	}

	public View getView(final int position, View convertView, ViewGroup parent) {
	    View view = null;

		Integer type = (Integer) list.get(position).get("type");
		if (type.intValue() == 0 || type.intValue() == 1 || type.intValue() == 2 || type.intValue() == 3) {
			// Reusing convertView without checks relies on getItemViewType keeping call and
			// conference layouts apart.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.list_call_item, null);
			} else {
				view = convertView;
			}

			Boolean isMobileContact = (Boolean) (list.get(position).get("isMobileContact"));
			String title = (String) (list.get(position).get("name"));
            final Long date = (Long) (list.get(position).get("date"));
			Integer count = (Integer) (list.get(position).get("count"));
            final String jid = (String) list.get(position).get("jid");

			// A positive count is appended to the title, for example "Ann" with count 3 shows
			// "Ann(3)"; an empty name uses the unknown-contact string.
			if (count != null && count.intValue() > 0)
				title = String.format("%s(%d)", TextUtils.isEmpty(title) ? mContext
						.getResources().getString(R.string.unkown_contact)
						: title, count);

			((TextView) view.findViewById(R.id.name)).setText(TextUtils.isEmpty(title) ? mContext
					.getResources().getString(R.string.unkown_contact)
					: title);
			((TextView) view.findViewById(R.id.prompt)).setText((String) (list
					.get(position).get("no")));

			ImageView image = (ImageView) view.findViewById(R.id.imgcallout);

			// The outgoing-call marker shows only for type 0.
			if (type.intValue() == 0) {
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}

            TextView timeTv = ((TextView) view.findViewById(R.id.showtime));
            // -1 is the default and is kept if parsing fails. -1 shows time of day only, 0
            // prefixes the yesterday string to the time, and any other result shows the date.
            int isYeaterday = -1;
            try {
                isYeaterday = DateUtils.isYeaterday(
                        DateUtils.getMorning(new Date(date.longValue())),
                        DateUtils.getMorning());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (isYeaterday == -1) {
                timeTv.setText(DateUtils.formatDateTimeOnlyMS(new Date(date.longValue())));
            } else if (isYeaterday == 0) {
                timeTv.setText(mContext.getResources().getString(R.string.yesterday) +
                        DateUtils.formatDateTimeOnlyMS(new Date(date.longValue())));
            } else {
                timeTv.setText(DateUtils.formatDate(new Date(date.longValue())));
            }

			ImageView btn = (ImageView) view.findViewById(R.id.btncalldetail);
            final ImageView avatarImageView = (ImageView) view
                    .findViewById(R.id.call_history_item_avatar);

			// The button's tag tells the fragment what to open: "jid:" plus the jid for a
			// non-mobile contact with a jid, "id:" plus the jid for a mobile contact, otherwise
			// the raw number. isMobileContact must be non-null for the unboxing below.
			btn.setOnClickListener(EmCallFragment.instance);

			if (!isMobileContact && jid != null) {
				btn.setTag("jid:" + jid);
			} else if (isMobileContact && jid != null){
			    btn.setTag("id:" + jid);
            } else {
				btn.setTag((String) list.get(position).get("no"));
			}

            if (jid != null) {
                // The avatar's tag holds the jid whose image finished loading, so rebinding the
                // same jid skips the load. A failed load clears the tag so the next bind retries.
                if (!jid.equals(avatarImageView.getTag())) {
                    ImageLoaderUtil.getInstance().displayAvatarImage(jid, avatarImageView, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            avatarImageView.setTag(null);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            avatarImageView.setTag(jid);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                }
            } else {
                // Without a jid the default avatar is shown and the tag is cleared, so a later row
                // with a jid in this view loads its own image.
                avatarImageView.setImageResource(R.drawable.icon_default_avatar);
                avatarImageView.setTag(null);
            }


		} else if (type.intValue() == 4) {
			ConferenceLogNoCursAdpter.ViewHolder holder = null;

			// A recycled view without a holder tag is inflated afresh; the new holder is stored as
			// the view's tag and read back below.
			if (convertView == null || convertView.getTag() == null) {
				view = mInflater.inflate(R.layout.conference_call_history_item, null);
				holder = new ConferenceLogNoCursAdpter.ViewHolder();
				holder.tvName = (TextView) view.findViewById(R.id.name);
				holder.tvNumber = (TextView) view.findViewById(R.id.size);
				holder.tvTime = (TextView) view.findViewById(R.id.time);
				holder.tag = (ImageView) view.findViewById(R.id.tag);
				holder.tag.setOnClickListener(mTagActionListener);
				holder.avatar = (ImageView) view.findViewById(R.id.call_list_conference_avatar);
				view.setTag(holder);
			} else {
				view = convertView;
			}

			HashMap<String, Object> map = list.get(position);
			// "date" must be a non-null Long for the unboxing.
			long time = (Long) map.get("date");
			int size = 0;
			String guid = (String) map.get("guid");
			String nos = (String) map.get("nos");
            // Participant count is the number of comma-separated parts, so "100,200,300" gives
            // size 3, and "nos" must be non-null.
            String[] no = nos.split(",");
			size = no.length;
            String titles = getDescribe(no);
			holder = (ConferenceLogNoCursAdpter.ViewHolder) view.getTag();
			holder.tvNumber.setText(String.format(mContext.getResources()
					.getString(R.string.conference_size), size));
			holder.tvName.setText(titles);
            int isYeaterday = -1;
            try {
                isYeaterday = DateUtils.isYeaterday(DateUtils.getMorning(new Date(time)), DateUtils.getMorning());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (isYeaterday == -1) {
                holder.tvTime.setText(DateUtils.formatDateTimeOnlyMS(new Date(time)));
            } else if (isYeaterday == 0) {
                holder.tvTime.setText(mContext.getResources().getString(R.string.yesterday) +
                        DateUtils.formatDateTimeOnlyMS(new Date(time)));
            } else {
                holder.tvTime.setText(DateUtils.formatDate(new Date(time)));
            }
			// The tag carries time, size and guid so the click listener can open the matching
			// conference record.
			ConferenceLogNoCursAdpter.Tag tag = new ConferenceLogNoCursAdpter.Tag();
			tag.time = time;
			tag.size = size;
			tag.guid = guid;
			holder.tag.setTag(tag);
			holder.avatar.setImageResource(R.drawable.icon_meetting_record);
		}

		return view;
	}


	/**
	 * Opens the conference screen with the tapped row's guid; a view without a tag is ignored.
	 */
	private final View.OnClickListener mTagActionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ConferenceLogNoCursAdpter.Tag tag = (ConferenceLogNoCursAdpter.Tag) v.getTag();
			if (tag == null) {
				return;
			}
			String guid = tag.guid;
			Intent i = new Intent(mContext, EmConferenceMainUI.class);
			i.putExtra("guid", guid);
			mContext.startActivity(i);

		}
	};

}
