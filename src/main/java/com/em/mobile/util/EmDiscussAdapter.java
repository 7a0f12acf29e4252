/*
 * Shows discussion groups in a list, one list_discuss_item row per map: the topic, the member
 * count in brackets, and a marker image that is visible when the row's "recvflag" is a non-zero
 * Integer.
 */
package com.em.mobile.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.EmDiscussListActivity;
import com.em.mobile.R;

import java.util.HashMap;
import java.util.List;

public class EmDiscussAdapter extends BaseAdapter {
    /**
     * Held by reference, so changes made by the caller show after notifyDataSetChanged().
     */
    private List<HashMap<String, Object>> list;
    private LayoutInflater mInflater;
    private EmDiscussListActivity discussListActivity;

    public EmDiscussAdapter(Context context, List<HashMap<String, Object>> list, EmDiscussListActivity discussListActivity) {
        // initialize the local datas
        this.discussListActivity = discussListActivity;
        this.list = list;
        this.mInflater = LayoutInflater.from(context.getApplicationContext());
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
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the single list_discuss_item layout, so all rows share view type 0.
        int nType = 0;
        return nType;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        View view = null;

        // A recycled view is reused as it is because every row has the same layout; no holder is
        // kept, so child views are looked up again on each bind.
        if (converView == null) {
            converView = mInflater.inflate(R.layout.list_discuss_item, null);
        }

        ImageView header = (ImageView) converView.findViewById(R.id.image_discuss_block);
        Integer recvflag = (Integer) list.get(position).get("recvflag");
        // A missing flag or 0 hides the image; INVISIBLE rather than GONE keeps its space, so the
        // text does not shift between rows.
        if (recvflag != null && recvflag.intValue() != 0) {
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.INVISIBLE);
        }

        TextView servicename = (TextView) converView.findViewById(R.id.text_discuss_item_name);
        String str = (String) list.get(position).get("topic");
        servicename.setText(str);

        TextView numname = (TextView) converView.findViewById(R.id.text_discuss_number);
        // String concatenation accepts any value: a usernum of 12 gives "(12)", and a missing key
        // gives "(null)".
        str = "(" + list.get(position).get("usernum") + ")";// 讨论组成员个数
        numname.setText(str);

        view = converView;
        return view;
    }
}
