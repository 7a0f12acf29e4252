/*
 * Feeds a list of contact search results, where each row shows a name, a phone number with the
 * searched text coloured, and an avatar. Callers store the result list with setDatas and the query
 * with setSearchTxt before the list draws, and getView reads both for every row. Recycled rows
 * keep their child views in a ViewHolder stored as the view's tag. An async avatar load starts
 * only for a contact that has no photo.
 */
package com.em.mobile.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.R;
import com.em.mobile.bean.ContactsSearchResualt;
import com.em.mobile.thread.GetAppIconTask;
import com.em.mobile.thread.ThreadExecutorFactory;

import java.util.ArrayList;

/**
 * 联系人搜索结果列表adapter
 */
public class ContactsSearchListAdapter extends BaseAdapter {

    private ArrayList<ContactsSearchResualt> datas;

    private Context mContext;

    private String searchTxt;

    public ContactsSearchListAdapter(Context context) {
        mContext = context;
    }

    public void setSearchTxt(String txt) {
        searchTxt = txt;
    }

    public ArrayList<ContactsSearchResualt> getDatas() {
        return datas;
    }

    public void setDatas(ArrayList<ContactsSearchResualt> datas) {
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list can draw before any results are set.
        return (datas == null) ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The row is inflated once, and its child views are looked up once and kept in the
            // holder, so later binds of the recycled view skip findViewById.
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.contacts_search_item, null);
            holder.avatar = (ImageView) convertView
                    .findViewById(R.id.search_item_avatar);
            holder.name = (TextView) convertView
                    .findViewById(R.id.search_item_name);
            holder.num = (TextView) convertView.findViewById(R.id.search_item_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactsSearchResualt data = datas.get(position);

        // A null or empty name falls back to the unknown-contact string, so a recycled row never
        // keeps the previous contact's name.
        if(TextUtils.isEmpty(data.getName())){
            holder.name.setText(mContext.getResources().getString(R.string.unkown_contact));
        }else{
            holder.name.setText(data.getName());
        }

        // Only the first occurrence is coloured. For number "13800138000" and query "0013", start
        // is 3, so the span covers characters 3 to 6, with end index 7 exclusive.
        int start = data.getPhoneNum().indexOf(searchTxt);
        if(start != -1){
            //号码中包含搜索字，给匹配部分设置一个颜色
            SpannableString spanString = new SpannableString(data.getPhoneNum());
            ForegroundColorSpan span = new ForegroundColorSpan(mContext.getResources().getColor(R.color.search_txt_color));
            spanString.setSpan(span, start, start + searchTxt.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.num.setText(spanString);
        }else{
            holder.num.setText(data.getPhoneNum());
        }

        //如果没有头像就用异步获取
        if(data.getPhoto() == null){
            // The avatar's tag holds the id whose image was last requested. A redraw of the same
            // contact in the same row skips the reset and a second task. A different id first
            // shows the default avatar, then starts the load.
            if(holder.avatar.getTag() == null || !(holder.avatar.getTag().equals(data.getId()))) {
                holder.avatar.setTag(data.getId());
                holder.avatar.setImageResource(R.drawable.icon_default_avatar);
                new GetAppIconTask().executeOnExecutor(ThreadExecutorFactory
                                .getCacheExecutor().getmExecutor(), data.getId(), holder.avatar, R.drawable.icon_default_avatar);
            }
        }else{
            // Clearing the tag makes the id check fail if this row is later reused for a contact
            // without a photo, so a load starts for that contact.
            holder.avatar.setTag(null);
            holder.avatar.setImageBitmap(data.getPhoto());
        }
        return convertView;
    }

    private class ViewHolder {
        public ImageView avatar;
        public TextView name,num;
    }
}
