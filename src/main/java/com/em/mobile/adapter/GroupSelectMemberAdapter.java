/*
 * Shows the members of a group in an @-mention picker. Each row has an avatar loaded by jid and an
 * owner or admin label, chosen by comparing the member's type number to ROSTERTYPE ordinals. It
 * also shows the nickname with its last character removed. Callers set the list with
 * setmGroupMembers, and a null list shows no rows.
 */
package com.em.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.EmAtSelectMemberActivity;
import com.em.mobile.R;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.util.ImageLoaderUtil;

import java.util.ArrayList;

//群@选择群成员
public class GroupSelectMemberAdapter extends BaseAdapter{

    private ArrayList<EmAtSelectMemberActivity.SelectMember> mGroupMembers;
    private Context mContext;

    public GroupSelectMemberAdapter(Context context){
    	mContext = context;
    }

    public ArrayList<EmAtSelectMemberActivity.SelectMember> getmGroupMembers() {
		return mGroupMembers;
	}

	public void setmGroupMembers(ArrayList<EmAtSelectMemberActivity.SelectMember> mGroupMembers) {
		this.mGroupMembers = mGroupMembers;
	}

	@Override
    public int getCount() {
        // A null list counts as zero rows, so the list can draw before members are set.
        if (mGroupMembers != null) {
            return mGroupMembers.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the member itself; getItemId gives 0 for every row, so callers that need
        // identity must use the item.
        return mGroupMembers.get(position);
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
                    R.layout.at_member_item, null);
            holder = new ViewHolder();
            holder.mAvatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.mTitle = (TextView) convertView.findViewById(R.id.title);
            holder.mName = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // type must hold a ROSTERTYPE ordinal for the labels to match. The shown name drops the
        // nickname's last character, so "Tom" displays as "To".
        EmAtSelectMemberActivity.SelectMember item = mGroupMembers.get(position);
        ImageLoaderUtil.getInstance().displayAvatarImage(item.getJid(), holder.mAvatar);

        //根据是群主还是管理员显示标签
        if(item.getType() == GroupInfo.ROSTERTYPE.OWNER.ordinal()){
            holder.mTitle.setVisibility(View.VISIBLE);
            holder.mTitle.setText(R.string.master);
        }else if(item.getType() == GroupInfo.ROSTERTYPE.ADMIN.ordinal()){
            holder.mTitle.setVisibility(View.VISIBLE);
            holder.mTitle.setText(R.string.admin);
        }else{
            // Any other type hides the label, because a recycled row may still show an owner or
            // admin tag.
            holder.mTitle.setVisibility(View.GONE);
        }
        //去掉昵称末尾的一个字符
        holder.mName.setText(item.getNickname().
                subSequence(0, item.getNickname().length() - 1));
        return convertView;
    }

    private class ViewHolder {
        public ImageView mAvatar;
        public TextView mName,mTitle;
    }
}
