/*
 * Shows a plain list of groups, one list_group_item row per map, with the group's name, its number
 * text and a block icon when the map's isblock entry is true. Recycled views are reused as they
 * come, and each call finds the three child views again by id.
 */
package com.em.mobile.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.EmGroupListActivity;
import com.em.mobile.R;

import java.util.HashMap;
import java.util.List;

public class EmGroupAdapter extends BaseAdapter {
	private List<HashMap<String, Object>> list;
	private LayoutInflater mInflater;

	private EmGroupListActivity egla;

	public EmGroupAdapter(Context context, List<HashMap<String, Object>> list, EmGroupListActivity egla) {
		this.egla = egla;
		this.list = list;
		mInflater = LayoutInflater.from(context.getApplicationContext());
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
	public int getItemViewType(int position) {
		// Reads the row's "type" Integer; a row without it fails the unboxing.
		return (Integer) list.get(position).get("type");
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_group_item, null);
		}

		ImageView block = (ImageView) convertView.findViewById(R.id.block);
		Boolean isBlock = (Boolean) list.get(position).get("isblock");
		// Null or false hides the icon with INVISIBLE, which keeps its space in the row so the
		// layout does not shift.
		if (isBlock != null && isBlock) {
			block.setVisibility(View.VISIBLE);
		} else {
			block.setVisibility(View.INVISIBLE);
		}

		TextView nameView = (TextView) convertView.findViewById(R.id.groupname);
		nameView.setText((String) list.get(position).get("name"));
		TextView numberView = (TextView) convertView.findViewById(R.id.groupnumber);
		numberView.setText((String) list.get(position).get("number"));

		return convertView;
	}
}
