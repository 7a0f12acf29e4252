/*
 * Binds search results, one HashMap per person, to rows showing name, department, avatar and an
 * optional check box. In conference mode a tap anywhere on the row is forwarded to the check box,
 * whose listener adds or removes a ConferencePerson in the shared
 * EmConferenceChooseUI.conferencePersonMember map, keyed by phone number or, after
 * setChecknumber(false), by jid, and enforces a member limit chosen by the conference type.
 * getView builds a ConferencePerson for each bound row, stores it as the check box tag for the
 * listener, and sets the box from that map so recycled rows show the right state.
 */
package com.em.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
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

import java.util.HashMap;
import java.util.List;

public class EmSearchAdapter extends BaseAdapter {
	private static final String TAG = "EmSearchAdapter";
	private List<HashMap<String, Object>> list;
	private LayoutInflater mInflater;
	private boolean isConference = false;
	/**
	 * Static, so setConference_type on any adapter changes the limit rule for every instance.
	 */
	private static String conference_type = "";
	/**
	 * True keys selection by phone number and hides the box for people without one; false keys
	 * selection by jid.
	 */
	private boolean isChecknumber = true;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			CompoundButton cb = (CompoundButton) v;
			// Set as the tag in getView; null means the box was never bound, so the click is
			// ignored.
			ConferencePerson cp = (ConferencePerson) cb.getTag();
			if (cp == null) {
				return;
			}

			// 选中
			if (cb.isChecked()) {

				// Member count before this add; a null map counts as 0.
				int conferencePersonMember_size = EmConferenceChooseUI.conferencePersonMember != null ? EmConferenceChooseUI.conferencePersonMember
						.size() : 0;
				if (conference_type != null) {

					int max_number = 0;

					// Types 4 and 6 take the limit from groupCfg, types 5 and 7 from discussCfg;
					// any other type checks no limit.
					if (conference_type.equals("4")
							|| conference_type.equals("6")) {
						if (EmMainActivity.groupCfg != null
								&& !TextUtils.isEmpty(EmMainActivity.groupCfg
										.getUsermax())) {
							// If usermax is missing, max_number stays 0 and every add under these
							// types is refused.
							max_number = Integer
									.parseInt(EmMainActivity.groupCfg
											.getUsermax());
						}
						// Refuses when the add would pass the limit: with usermax 10 and 10
						// members, 10 < 11, so showmemberMax gets 0 places left and the person is
						// not added.
						if (max_number < conferencePersonMember_size + 1) {
							EmConferenceChooseUI.showmemberMax(max_number
									- conferencePersonMember_size,
									(CheckBox) cb);
							return;
						}
					} else if (conference_type.equals("5")
							|| conference_type.equals("7")) {
						if (EmMainActivity.discussCfg != null
								&& !TextUtils.isEmpty(EmMainActivity.discussCfg
										.getUsermax())) {
							max_number = Integer
									.parseInt(EmMainActivity.discussCfg
											.getUsermax());
						}
						if (max_number < conferencePersonMember_size + 1) {
							EmConferenceChooseUI.showmemberMax(max_number
									- conferencePersonMember_size,
									(CheckBox) cb);
							return;
						}
					}

				}
			}

			if (cb.isChecked()) {
				Log.d(TAG, "put");
				if (isChecknumber) {

					// When keyed by number, a person with a null or empty number is not added.
					if (cp.getPhoneNumber() != null
							&& !cp.getPhoneNumber().equals("")) {
						EmConferenceChooseUI.conferencePersonMember.put(
								cp.getPhoneNumber(), cp);
					}
				} else {
					EmConferenceChooseUI.conferencePersonMember.put(cp.getJid(),
							cp);
				}

			} else {

				Log.d(TAG, "remove");
				if (isChecknumber) {
					EmConferenceChooseUI.conferencePersonMember.remove(cp
							.getPhoneNumber());
				} else {

					EmConferenceChooseUI.conferencePersonMember.remove(cp
							.getJid());
				}
			}

			// After any change, the parent list and the member count are refreshed and the rows
			// redrawn so check states follow the map.
			EmConferenceChooseUI.load2Father(cp.getJid(), cb.isChecked());

			EmConferenceChooseUI.loadConferenceSize();

			notifyDataSetChanged();

		}
	};

	public EmSearchAdapter(Context context, List<HashMap<String, Object>> list) {
		this.list = list;
		mInflater = LayoutInflater.from(context.getApplicationContext());
	}

	public EmSearchAdapter(Context context,
			List<HashMap<String, Object>> list, boolean isConference) {
		this.list = list;
		mInflater = LayoutInflater.from(context.getApplicationContext());
		this.isConference = isConference;
	}

	public String getConference_type() {
		return conference_type;
	}

	public void setConference_type(String conference_type) {
		EmSearchAdapter.conference_type = conference_type;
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

	private class ViewHolder {
		CheckBox attend;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return (Integer) list.get(position).get("type");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only conference rows get a holder tag, so outside conference mode every call inflates a
		// new row.
		if (convertView == null || convertView.getTag() == null) {

			convertView = mInflater
					.inflate(R.layout.list_search_member_item, null);
			holder = new ViewHolder();
			holder.attend = (CheckBox) convertView.findViewById(R.id.attend);

			if (this.isConference) {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						View vv = (View) v.findViewById(R.id.attend);
						// performClick toggles the box and fires mOnClickListener just as a tap on
						// the box would.
						vv.performClick();

					}
				});
				holder.attend.setOnClickListener(mOnClickListener);
				convertView.setTag(holder);

			}

		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		((TextView) convertView.findViewById(R.id.name)).setText((String) list
				.get(position).get("personname"));
		((TextView) convertView.findViewById(R.id.belongdepartment))
				.setText(String.format(" - %s",
						(String) list.get(position).get("deparmentname")));
		if (this.isConference) {

			// The box is hidden, not removed, when selection is by number and the person has none,
			// so the row layout stays the same.
			if (null == list.get(position).get("number") && isChecknumber) {
				holder.attend.setVisibility(View.INVISIBLE);
			} else {

				holder.attend.setVisibility(View.VISIBLE);
			}
		} else {

			if (holder != null && holder.attend != null) {

				holder.attend.setVisibility(View.INVISIBLE);
			}

		}

		ImageView img = (ImageView) convertView
				.findViewById(R.id.departmentphotoImage);

		String jid = (String) list.get(position).get("personjid");

		// A jid loads the avatar through ImageLoaderUtil; without one the stored photo bitmap is
		// used, then the default icon.
		if (jid != null) {
			ImageLoaderUtil.getInstance().displayAvatarImage(jid, img);
		} else {
			Bitmap bmp = (Bitmap) list.get(position).get("photo");
			if (bmp != null) {
				img.setImageBitmap(bmp);
			}

			else {

				img.setImageResource(R.drawable.icon_default_avatar);
			}
		}

		// 会议选人 构造ConferencePerson 对象
		String personjid = (String) list.get(position).get("personjid");
		String personname = (String) list.get(position).get("personname");

		// Built fresh on each bind, so the tag matches the row's current position even in a
		// recycled view.
		ConferencePerson cp = new ConferencePerson();
		cp.setJid(personjid);
		cp.setName(personname);
		cp.setPhoneNumber((String) list.get(position).get("number"));
		cp.setType(0);

		holder.attend.setTag(cp);

		// Both keys are checked, so a person stored under either phone number or jid shows as
		// checked.
		if (EmConferenceChooseUI.conferencePersonMember != null
				&& ((EmConferenceChooseUI.conferencePersonMember.get(cp
						.getPhoneNumber()) != null) || (EmConferenceChooseUI.conferencePersonMember
						.get(cp.getJid()) != null))) {

			holder.attend.setChecked(true);

		} else {
			holder.attend.setChecked(false);

		}

		return convertView;

	}

	public void setChecknumber(boolean isChecknumber) {
		this.isChecknumber = isChecknumber;
	}
}
