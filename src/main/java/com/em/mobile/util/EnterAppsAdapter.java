package com.em.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.R;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.thread.ThreadExecutorFactory;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class EnterAppsAdapter extends BaseAdapter {

	private final String TAG = this.getClass().getSimpleName();
	private List<CompanyApp> list;
	private LayoutInflater inflater = null;
	 Context context=null;
	
	public EnterAppsAdapter(Context context, List<CompanyApp> data) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = data;
	}

	private View.OnTouchListener touchListener;

	/**
	 * List form: each row gets the first, middle or last background by its layout type, and
	 * touchListener swaps in the pressed one.
	 */
	public EnterAppsAdapter(Context context, View.OnTouchListener touchListener, List<CompanyApp> data) {
		this(context, data);
		this.touchListener = touchListener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	public void setData(List<CompanyApp> data) {
		list = data;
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
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CompanyApp app = list.get(position);
		ViewHolder holder=null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_app_item, null);
			holder.tvAppName = (TextView) convertView.findViewById(R.id.tv_app_name);
			holder.ivAppIcon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
			holder.tvUnreadMsgCount = (TextView) convertView.findViewById(R.id.tv_app_unread_msg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;  
		int itemWidth = screenWidth/4;
		convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth)); 
		if (touchListener != null) {
			int type = app.getLayoutType();
			convertView.setId(type == 0 ? R.id.rl_app_top : (type == 2 ? R.id.rl_app_bottom : R.id.rl_app_middle));
			convertView.setBackgroundResource(type == 0 ? R.drawable.corner_list_first : (type == 2 ? R.drawable.corner_list_last : R.drawable.corner_list));
			convertView.setOnTouchListener(touchListener);
		}
		String appname = app.getName();
		// Break 5-6 character names after three leading CJK characters
		if(appname.length() > 4 && appname.length() < 7){
			String str = appname.substring(0, 3);
			if(str.matches("[\\u4E00-\\u9FA5]+"))
				appname = str + "\n" + appname.substring(3);
		}
		holder.tvAppName.setText(appname);
		final ViewHolder holder1 = holder;
		ThreadExecutorFactory.getCacheExecutor().executeOnBackgroundThread(new Runnable() {
			
			@Override
			public void run() {
				final int count = EmChatHistoryDbAdapter.getInstance().getSessionUnreadMsgCount(app.getAppId());
				((Activity)context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(count == 0){
							holder1.tvUnreadMsgCount.setVisibility(View.GONE);
							return;
						}	
						if (count < 100) {
							holder1.tvUnreadMsgCount.setVisibility(View.VISIBLE);
							holder1.tvUnreadMsgCount.setText(String.valueOf(count));
						} else {
							holder1.tvUnreadMsgCount.setVisibility(View.VISIBLE);
							holder1.tvUnreadMsgCount.setText("99+");
						}
					}
				});
			}
		});
		if (null == holder.ivAppIcon.getTag()
				|| !app.getAppId().equals(holder.ivAppIcon.getTag())) {
			ImageLoaderUtil.getInstance().displayAppImage(app.getAppId(),
					holder.ivAppIcon, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String arg0, View arg1) {
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
							arg1.setTag(null);
						}

						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap arg2) {
							arg1.setTag(app.getAppId());
						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
							arg1.setTag(null);
						}
					});
		}
		return convertView;
	}

	private final class ViewHolder {
		public TextView tvAppName;
		public ImageView ivAppIcon;
		public TextView tvUnreadMsgCount;
	}
}
