/*
 * Backs the mobile contacts list with two row kinds, chosen by each row map's "type": 0 is a
 * search row inflated from list_search_item with no bound data, and 1 is a contact row showing a
 * section title, a name and a call icon. Clicks and touches on the call icon go to
 * EmMainActivity.instance, which reads the row position from the icon's tag.
 */
package com.em.mobile.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;

import java.util.HashMap;
import java.util.List;

public class EmMobileAdapter extends BaseAdapter {
	private List<HashMap<String, Object>> list;
	private LayoutInflater mInflater;

	public EmMobileAdapter(Context context,
			List<HashMap<String, Object>> list) {
		super();
		this.list = list;
		mInflater = LayoutInflater.from(context.getApplicationContext());
	}

	/**
	 * Holds the views of a contact row (type 1) so they are looked up only when the row is
	 * inflated.
	 */
	static class ViewHolder_Mobile {
		TextView tvalpha;
		ImageView ivCloudCall;
		TextView tvname;
	}

	static class ViewHolder_search {

	}

	@Override
	public int getViewTypeCount() {
		// Matches the two "type" values 0 and 1 that getItemViewType returns.
		return 2;
	}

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
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Every row map must carry an Integer "type"; a missing one throws when it is unboxed.
		int type = (Integer) list.get(position).get("type");

		if (type == 0) {
			ViewHolder_search holder;
			if (null == convertView) {
				view = mInflater.inflate(R.layout.list_search_item, null);
				holder = new ViewHolder_search();
				view.setTag(holder);
			} else if (ViewHolder_search.class.isInstance(view.getTag())) {
				holder = (ViewHolder_search) view.getTag();
			} else {
				view = mInflater.inflate(R.layout.list_search_item, null);
				holder = new ViewHolder_search();
				view.setTag(holder);
			}
		} else if (type == 1) {
			ViewHolder_Mobile holder;
			if (null == convertView) {
				view = mInflater.inflate(R.layout.list_mobile_item, null);
				holder = new ViewHolder_Mobile();
				holder.tvalpha = (TextView) view.findViewById(R.id.alpha);
				holder.ivCloudCall = (ImageView) view
						.findViewById(R.id.iv_mobile_call);

				holder.tvname = (TextView) view.findViewById(R.id.groupname);
				view.setTag(holder);
			} else if (ViewHolder_Mobile.class.isInstance(view.getTag())) {
				holder = (ViewHolder_Mobile) view.getTag();
			} else {
				view = mInflater.inflate(R.layout.list_mobile_item, null);
				holder = new ViewHolder_Mobile();
				holder.tvalpha = (TextView) view.findViewById(R.id.alpha);
				holder.ivCloudCall = (ImageView) view
						.findViewById(R.id.iv_mobile_call);
				holder.tvname = (TextView) view.findViewById(R.id.groupname);
				view.setTag(holder);
			}
			
			// The position is stored on the icon so that the shared listener can tell which row
			// was tapped.
			holder.ivCloudCall.setTag(position);
			holder.ivCloudCall.setOnClickListener(EmMainActivity.instance);
			holder.ivCloudCall.setOnTouchListener(EmMainActivity.instance);
			// 获取分类标题
			String name = (String) list.get(position).get("title");

			// 当前项为分类首项时显示分类标题
			if ((Boolean) list.get(position).get("header")) {
				// Only rows whose "header" is true show the section title, so each section's title
				// appears once above its first row.
				holder.tvalpha.setVisibility(View.VISIBLE);
				holder.tvalpha.setText(name);
			} else {// 否则隐藏
				holder.tvalpha.setVisibility(View.GONE);
			}

			String mname = (String) list.get(position).get("name");
			holder.tvname.setText(mname);

			if ((Boolean) list.get(position).get("belongtodepartment")) {
				holder.ivCloudCall.setImageResource(R.drawable.icon_call);
			} else {
				holder.ivCloudCall.setImageResource(R.drawable.icon_call);
			}
		} else {
			// A type other than 0 or 1 gets no view.
			return null;
		}
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		// This reads the same "type" key that getView branches on, so the list recycles only views
		// of the matching kind.
		return (Integer) list.get(position).get("type");
	}

}
