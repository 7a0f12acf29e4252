/*
 * Backs a list of discussion members with an extra first cell for adding a member. Position 0
 * always shows the add icon and label. Each later position maps to members[position - 1] and shows
 * an avatar loaded by jid, a nickname shortened to fit, and a delete badge that follows the flag
 * set by setShowDelete. setDatas and setShowDelete only store values, so a caller sees a change
 * only after the list is refreshed.
 */
package com.em.mobile.adapter;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.R;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscussSettingMemberListAdapter extends BaseAdapter {

	private final String TAG = getClass().getSimpleName();

	private List<EMDiscuss.Member> members;

	private boolean isShowDelete;

	private Context mContext;

	int index = 0;
	
	public DiscussSettingMemberListAdapter(Context context) {
		super();
		members = new ArrayList<>();
		isShowDelete = false;
		mContext = context;
	}

	public boolean isShowDelete() {
		return isShowDelete;
	}

	public void setShowDelete(boolean isShowDelete) {
		this.isShowDelete = isShowDelete;
	}

	public List<EMDiscuss.Member> getDatas() {
		return members;
	}

	public void setDatas(List<EMDiscuss.Member> members) {
		this.members = members;
	}

	/**
	 * These options show the default avatar while loading, for an empty uri and on failure, and
	 * cache images in memory and on disc.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			// 设置图片在下载期间显示的图片
			.showImageOnLoading(R.drawable.icon_default_avatar)
			// 设置图片Uri为空或是错误的时候显示的图片
			.showImageForEmptyUri(R.drawable.icon_default_avatar)
			// 设置图片加载/解码过程中错误时候显示的图片
			.showImageOnFail(R.drawable.icon_default_avatar).cacheInMemory(true)
			.cacheOnDisc(true).build();

	@Override
	public int getCount() {
		if(members != null){
			// The count is one more than the number of members because of the add cell. Three
			// members give four cells, and a null list still gives the add cell alone.
			return (members.size() + 1);
		}else{
			return 1;
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.member_item_new, null);

			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.member_photo_Image);
			holder.name = (TextView) convertView.findViewById(R.id.membername);
			holder.deleteTag = (ImageView) convertView.findViewById(R.id.delete_icon);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if(position == 0){
			holder.avatar.setImageResource(R.drawable.add);
			holder.name.setText(R.string.word_add);
			// The add cell hides the delete badge because a recycled member row may have left it
			// visible.
			holder.deleteTag.setVisibility(View.GONE);
		}else{
			// Positions are shifted by one for the add cell, so position 2 reads members.get(1).
			EMDiscuss.Member data = members.get(position - 1);
			holder.avatar.setTag(data.getJid());
			ImageLoaderUtil.getInstance().displayAvatarImage(data.getJid() , holder.avatar);
			if(TextUtils.isEmpty(data.getNick())){
				holder.name.setText("");
			}else{
				// A nickname made only of Chinese characters is capped at four characters by the
				// length filter, which TextView also applies to text passed to setText. Any other
				// nickname is capped at eight.
				Pattern p= Pattern.compile("[\u4e00-\u9fa5]+");
				Matcher m = p.matcher(data.getNick());
				//匹配中文时最多四个字符，否则最多八个字符，超长时截取
				if(m.matches()){
					holder.name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
					holder.name.
							setText(data.getNick());
				}else{
					holder.name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
					if(data.getNick().length() > 8){
						// A nickname longer than eight characters shows its first five characters
						// plus "...", so "abcdefghij" shows "abcde...", which is exactly eight
						// characters and within the filter.
						holder.name.setText(data.getNick().substring(0, 5)+"...");
					}else{
						holder.name.setText(data.getNick());
					}
				}
			}
			// Badge visibility is set on every bind because rows are recycled between positions.
			if (isShowDelete) {
				holder.deleteTag.setVisibility(View.VISIBLE);
			}else{
				holder.deleteTag.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	private static class ViewHolder {
		public ImageView avatar,deleteTag;
		public TextView name;
	}
	
}
