/*
 * Backs a list of conference group rows and turns a tap on a row's checkbox into changes in the
 * shared conference selection state. Each row is a map read by key: "name", "gid", "number",
 * "isblock" and "type". getView fills the row and stores the group id as the checkbox tag. The
 * click listener reads that tag, looks the group up in EmMainActivity.mapGroup, and updates
 * EmConferenceChooseUI.conferenceGroups and conferenceNotAllGroup. It then hands the group's
 * members to itertorMembers, which adds or removes one ConferencePerson per member in
 * conferencePersonMember and reports each member to EmConferenceChooseUI.load2Father.
 */
package com.em.mobile.comference.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.EmGroupListActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.ConferencePerson;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.PersonInfo;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 会议群组适配器
 */

public class ConferenceGroupAdapter extends BaseAdapter
{
    private static final String TAG = ConferenceGroupAdapter.class.getSimpleName();

    private LayoutInflater mInflater;

    /**
     * Row data shared with the caller; every map must hold an Integer under "type", because
     * getItemViewType unboxes it.
     */
    private List<HashMap<String, Object>> list;

    private EmGroupListActivity egla;

    public ConferenceGroupAdapter(Context c, List<HashMap<String,Object>> list)
    {
    	egla=egla;
        this.list = list;
        // The inflater is built from the application context, so the adapter keeps no reference to
        // the Context passed in.
        mInflater = LayoutInflater.from(c.getApplicationContext());
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int arg0)
    {
        return list.get(arg0);
    }

    @Override
    public long getItemId(int arg0)
    {
        return arg0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Unboxes the row's "type" entry, so a map without it throws NullPointerException here.
        return (Integer) list.get(position).get("type");
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled view comes from the same single layout, so the child lookups below find the
        // same views.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_group_item_conference, null);
        }
        ImageView iv = (ImageView) convertView.findViewById(R.id.block);
        // A missing "isblock" entry counts as not blocked. INVISIBLE rather than GONE keeps the
        // icon's space in the row.
        Boolean isBlock = (Boolean) list.get(position).get("isblock");
        if (isBlock != null && isBlock) {
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.INVISIBLE);
        }
        String txt = (String) list.get(position).get("name");
        String gid = (String) list.get(position).get("gid");
        String number = (String) list.get(position).get("number");

        TextView name = (TextView) convertView.findViewById(R.id.groupname);
        name.setText(txt);
        TextView nameTV = (TextView) convertView.findViewById(R.id.groupnumber);
        nameTV.setText(number);

        // The listener and tag are set on every bind, because a recycled checkbox still carries
        // the previous row's group id.
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.attend);
        checkBox.setOnClickListener(mOnClickListenerGroupPerson);
        checkBox.setTag(gid);
        checkBox.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * The first itertorMembers call always uses the box's new checked state. If the group was
     * partly selected, the second branch then forces it to fully selected: the box is checked and
     * every member is added again. Example: a partly selected group is tapped and the box toggles
     * to unchecked. The first pass removes all members, and the partial branch re-adds them all,
     * so the group ends fully selected.
     */
    private View.OnClickListener mOnClickListenerGroupPerson = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            CompoundButton mCheckBox = (CompoundButton) v;
            String conferenceNumber = (String) mCheckBox.getTag();// 获取群号
            if (conferenceNumber == null)
            {
                return;
            }
            // The group id must be a key of mapGroup; otherwise getMemberList is called on null
            // and throws.
            GroupInfo mGroupInfo = EmMainActivity.mapGroup.get(conferenceNumber);
            CopyOnWriteArrayList<GroupInfo.Member> mConferenceMemberList = mGroupInfo.getMemberList();
            itertorMembers(mConferenceMemberList, mCheckBox.isChecked());
            if (EmConferenceChooseUI.conferenceNotAllGroup.get(conferenceNumber) != null)
            {
                Log.d(TAG, "如果是部分选中");
                EmConferenceChooseUI.conferenceNotAllGroup.remove(conferenceNumber);

                EmConferenceChooseUI.conferenceGroups.put(conferenceNumber, conferenceNumber);
                mCheckBox.setButtonDrawable(R.drawable.conference_checked_selector);
                mCheckBox.setChecked(true);
                itertorMembers(mConferenceMemberList, true);
            }
            else
            {
                // Clears any partial mark, then records or drops the group by the box's new state,
                // and syncs the members with that same state.
                EmConferenceChooseUI.conferenceNotAllGroup.remove(conferenceNumber);
                if (mCheckBox.isChecked())
                {
                    Log.d(TAG, "如果是选中");
                    EmConferenceChooseUI.conferenceGroups.put(conferenceNumber, conferenceNumber);
                    Log.d(TAG, "mCheckBox is Checked");
                }
                else
                {
                    Log.d(TAG, "如果是取消");
                    EmConferenceChooseUI.conferenceGroups.remove(conferenceNumber);
                    Log.d(TAG, "mCheckBox is not Checked");
                }
                itertorMembers(mConferenceMemberList, mCheckBox.isChecked());
            }

        }
    };

    /**
     * Does nothing on a null list. Members missing from mapRoster are skipped without being added
     * or removed.
     */
    private void itertorMembers(CopyOnWriteArrayList<GroupInfo.Member> mConferenceMemberList, boolean isChecked)
    {
        if (mConferenceMemberList == null)
            return;
        for (GroupInfo.Member mMember : mConferenceMemberList)
        {
            String jid = mMember.getJid();
            PersonInfo mPersonInfo = EmMainActivity.mapRoster.get(jid);
            if (mPersonInfo == null)
                continue;
            // Prefers the mobile number and falls back to the telephone number, which may itself
            // be null.
            String conferencePhonenumber = null;
            if (mPersonInfo.getMobile() != null)
            {
                conferencePhonenumber = mPersonInfo.getMobile();
            }
            else
            {
                conferencePhonenumber = mPersonInfo.getTelephone();
            }
            ConferencePerson mPerson = null;
            if (mPersonInfo != null)
            {
                if (isChecked)
                {
                    mPerson = new ConferencePerson();
                    mPerson.setJid(mPersonInfo.getJid());// 用于获取vcard
                    mPerson.setName(mPersonInfo.getName()); // 显示名字
                    mPerson.setPhoneNumber(conferencePhonenumber); // 要呼叫的号码
                    mPerson.setType(0); // type = 0 代表是4GEM同事
                    // Entries are keyed by phone number, so two members sharing a number leave a
                    // single entry, and removing one removes it for both.
                    EmConferenceChooseUI.conferencePersonMember.put(conferencePhonenumber, mPerson);
                }
                else
                {
                    EmConferenceChooseUI.conferencePersonMember.remove(conferencePhonenumber);
                }
                // Runs on both select and deselect, so the chooser is told the member's new state
                // either way.
                EmConferenceChooseUI.load2Father(mPersonInfo.getJid(), isChecked);
            }
        }
    }
}
