/*
 * Binds a list of string-keyed maps to five row kinds for a ListView that picks conference
 * participants: bread, department, department member, group member and search rows, chosen by each
 * map's "type" value 0 to 4. getView inflates a row or recycles one, checks the holder class
 * stored in the view tag, and fills the row from map keys such as "deparmentname", "deparmentnum",
 * "personjid", "state" and "nodeinfo". Selection state lives in static maps on
 * EmConferenceChooseUI. Person rows are checked when their phone number, or their jid when
 * isChecknumber is false, is a key of conferencePersonMember. Department rows are checked from
 * conferenceDepartmentMember and conferenceNotAllDepartmentMember. Two click listeners write those
 * maps back after enforcing a member limit taken from the group or discuss config, and then call
 * EmConferenceChooseUI's reload and refresh methods.
 */
package com.em.mobile.comference.adapter;

import android.content.Context;
import android.os.RemoteException;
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
import com.em.mobile.common.PersonInfo;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.ImageLoaderUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Rows are plain HashMaps, and the adapter holds the caller's list by reference, so changes the
 * caller makes to it show up after notifyDataSetChanged.
 */
public class EmDepartmentAdapter extends BaseAdapter {

    private static final String TAG = EmDepartmentAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Each entry must carry an Integer under "type", because getItemViewType and getView unbox it;
     * a missing key throws a NullPointerException during unboxing.
     */
    private List<HashMap<String, Object>> list;
    /**
     * When true, people are selected by phone number (mobile, else telephone) and rows without a
     * number hide their checkbox. When false, people are selected by jid, and getView also accepts
     * the jid as a key.
     */
    private boolean isChecknumber = true;
    /**
     * Drives the member limit in both click listeners. "1" skips the limit, "4" and "6" use
     * groupCfg, and "5" and "7" use discussCfg. The default "" matches none of these, so the limit
     * stays at Integer.MAX_VALUE.
     */
    private String conference_type = "";

    public String getConference_type() {
        return conference_type;
    }

    public void setConference_type(String conference_type) {
        this.conference_type = conference_type;
    }

    public boolean isChecknumber() {
        return isChecknumber;
    }

    public void setChecknumber(boolean isChecknumber) {
        this.isChecknumber = isChecknumber;
    }

    /**
     * Stores the application context rather than ct and builds the inflater from it. The list is
     * kept as given and is not copied.
     */
    public EmDepartmentAdapter(Context ct, List<HashMap<String, Object>> list) {
        this.list = list;
        mContext = ct.getApplicationContext();
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int pos) {
        return list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids follow row order rather than row content.
        return pos;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType must return a value below this count, so it has to stay at 5 to cover
        // the type values 0 to 4 used by getView.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the row's "type" value unboxed; it must lie in 0 to 4 to match getViewTypeCount.
        return (Integer) list.get(position).get("type");
    }

    @Override
    public void notifyDataSetChanged() {
        // Adds nothing beyond the BaseAdapter call.
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Dispatches on the row type. A type outside 0 to 4 matches no branch, so view stays null
        // and getView returns null.
        Integer tmpType = (Integer) list.get(position).get("type");
        View view = null;
        if (tmpType == 0) {
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_bread_item_conference,
                        null);
                view.setTag(new ViewHolder_bread());
            } else {
                // A recycled view is reused only when its tag holds the matching holder class.
                // Otherwise a fresh row is inflated, so a view of another kind is never bound as
                // this one.
                if (ViewHolder_bread.class.isInstance(convertView.getTag())) {
                    view = convertView;
                } else {
                    view = mInflater.inflate(R.layout.list_bread_item_conference,
                            null);
                    view.setTag(new ViewHolder_bread());
                }
            }
            // The bread row binds no data itself and only sets static flags on EmBreadView.
            // bRefresh becomes true in both cases. clearclickitems is false only when the map
            // holds "refresh" set to Boolean false, and true when the key is missing or true.
            EmBreadView.currentend = 0;
            Boolean tmpRefresh = (Boolean) list.get(position).get("refresh");
            if (tmpRefresh != null && !tmpRefresh) {
                EmBreadView.bRefresh = true;
                EmBreadView.clearclickitems = false;
            } else {
                EmBreadView.bRefresh = true;
                EmBreadView.clearclickitems = true;
            }
        } else if (tmpType == 1) {

            // Department row: the holder caches the four child views. At inflate time only, the
            // checkbox gets its own ConferenceDepartmentHolder tag and the department click
            // listener; later binds only rewrite that tag's fields.
            ViewHolder_Department holder = null;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_node_item_conference, null);
                holder = new ViewHolder_Department();
                // 部门名称
                holder.deparmentname = (TextView) view
                        .findViewById(R.id.departmentNameText);
                // 部门人数
                holder.deparmentnum = (TextView) view
                        .findViewById(R.id.departmentNumText);
                // 部门图片(箭头)
                holder.departmentphotoImage = (ImageView) view
                        .findViewById(R.id.departmentArrowImage);
                holder.deparmentCheckBox = (CheckBox) view
                        .findViewById(R.id.attend);
                ConferenceDepartmentHolder mHolder = new ConferenceDepartmentHolder();
                holder.deparmentCheckBox.setTag(mHolder);
                holder.deparmentCheckBox
                        .setOnClickListener(mOnClickListenerDepatement);

                view.setTag(holder);
            } else {
                if (ViewHolder_Department.class.isInstance(convertView.getTag())) {
                    holder = (ViewHolder_Department) convertView.getTag();
                    view = convertView;
                } else {
                    view = mInflater.inflate(R.layout.list_node_item_conference,
                            null);
                    holder = new ViewHolder_Department();
                    // 部门名称
                    holder.deparmentname = (TextView) view
                            .findViewById(R.id.departmentNameText);
                    // 部门人数
                    holder.deparmentnum = (TextView) view
                            .findViewById(R.id.departmentNumText);
                    // 部门图片(箭头)
                    holder.departmentphotoImage = (ImageView) view
                            .findViewById(R.id.departmentArrowImage);
                    holder.deparmentCheckBox = (CheckBox) view
                            .findViewById(R.id.attend);
                    ConferenceDepartmentHolder mHolder = new ConferenceDepartmentHolder();
                    holder.deparmentCheckBox.setTag(mHolder);
                    holder.deparmentCheckBox
                            .setOnClickListener(mOnClickListenerDepatement);

                    view.setTag(holder);
                }
            }
            // Both texts come straight from the map, and TextView shows a missing key (null) as
            // empty text.
            holder.deparmentname.setText((String) list.get(position).get(
                    "deparmentname"));
            holder.deparmentnum.setText((String) list.get(position).get(
                    "deparmentnum"));

            // The arrow image is set only when "expand" is present; when the key is absent, a
            // recycled view keeps its previous image.
            Boolean expand = (Boolean) list.get(position).get("expand");
            if (expand != null) {
                if (expand) {
                    holder.departmentphotoImage
                            .setImageResource(R.drawable.arrow_close);
                } else {
                    holder.departmentphotoImage
                            .setImageResource(R.drawable.arrow_close);
                }
            }
            ConferenceDepartmentHolder mHolder = (ConferenceDepartmentHolder) holder.deparmentCheckBox
                    .getTag();
            // Refreshes the tag that the listener reads, so a recycled checkbox acts on this row's
            // node. "nodeinfo" must be non-null, because node.id is read next.
            mHolder.node = (EmMainActivity.NODE) list.get(position).get(
                    "nodeinfo");
            mHolder.deparmentname = (String) list.get(position).get(
                    "deparmentname");
            // Partial selection wins: a node id found in conferenceNotAllDepartmentMember gets the
            // partial drawable, and its checked state is left unchanged. Otherwise, whether the
            // node id is present in conferenceDepartmentMember decides checked or unchecked. The
            // keys are the node id as a string.
            if (EmConferenceChooseUI.conferenceNotAllDepartmentMember.get(String
                    .valueOf(mHolder.node.id)) != null) {
                holder.deparmentCheckBox
                        .setButtonDrawable(R.drawable.conference_checked_noall);
            } else if (EmConferenceChooseUI.conferenceDepartmentMember
                    .get(String.valueOf(mHolder.node.id)) != null) {
                holder.deparmentCheckBox
                        .setButtonDrawable(R.drawable.conference_checked_selector);
                holder.deparmentCheckBox.setChecked(true);
            } else {
                holder.deparmentCheckBox
                        .setButtonDrawable(R.drawable.conference_checked_selector);
                holder.deparmentCheckBox.setChecked(false);
            }
        } else if (tmpType == 2) {

            // Department member row: the checkbox gets the shared person listener once at inflate
            // time, and its tag is replaced on every bind with a fresh ConferencePerson.
            ViewHolder_Department_Person holder = null;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_department_member_item_conference, null);
                holder = new ViewHolder_Department_Person();
                holder.departmentphotoImage = (ImageView) view
                        .findViewById(R.id.departmentphotoImage);
                holder.stateImage = (ImageView) view.findViewById(R.id.stateImage);
                // 部门成员名称
                holder.deparmentname = (TextView) view
                        .findViewById(R.id.departmentmemberNameText);
                // 部门成员电话
                holder.deparmentnum = (TextView) view
                        .findViewById(R.id.departmentmembertagText);
                holder.personCheckBox = (CheckBox) view
                        .findViewById(R.id.attend);
                holder.personCheckBox.setOnClickListener(mOnClickListenerGroupPerson);
                view.setTag(holder);
            } else {
                if (ViewHolder_Department_Person.class.isInstance(convertView.getTag())) {
                    holder = (ViewHolder_Department_Person) convertView.getTag();
                    view = convertView;
                } else {
                    view = mInflater.inflate(R.layout.list_department_member_item_conference, null);
                    holder = new ViewHolder_Department_Person();
                    holder.departmentphotoImage = (ImageView) view
                            .findViewById(R.id.departmentphotoImage);
                    holder.stateImage = (ImageView) view.findViewById(R.id.stateImage);
                    // 部门成员名称
                    holder.deparmentname = (TextView) view
                            .findViewById(R.id.departmentmemberNameText);
                    // 部门成员电话
                    holder.deparmentnum = (TextView) view
                            .findViewById(R.id.departmentmembertagText);
                    holder.personCheckBox = (CheckBox) view
                            .findViewById(R.id.attend);
                    holder.personCheckBox.setOnClickListener(mOnClickListenerGroupPerson);
                    view.setTag(holder);
                }
            }

            // per can be null when the jid is not in mapRoster. In this branch it is checked for
            // null before it is dereferenced. "state" must be non-null because equals is called
            // on it.
            String strjid = (String) list.get(position).get("personjid");
            PersonInfo per = EmMainActivity.mapRoster.get(strjid);
            String tmpState = (String) list.get(position).get("state");
            // The state icon is hidden on every bind, so a recycled row never shows an icon left
            // from an earlier row.
            holder.stateImage.setVisibility(View.INVISIBLE);

            // Both online and offline rows request the avatar by jid from ImageLoaderUtil into the
            // photo view.
            if (!tmpState.equals("OFFLINE")) {
                ImageLoaderUtil.getInstance().displayAvatarImage(strjid,
                        holder.departmentphotoImage);
            } else {
                ImageLoaderUtil.getInstance().displayAvatarImage(strjid,
                        holder.departmentphotoImage);
            }

            if (holder.deparmentname != null) {
                holder.deparmentname.setText((String) list.get(position).get(
                        "deparmentname"));
            }
            // The second text line prefers the map's "deparmentnum". Without it, the roster vCard
            // desc is used, and if that is missing too the text is cleared, so a recycled row
            // keeps no old value.
            String num = (String) list.get(position).get("deparmentnum");
            if (holder.deparmentnum != null) {
                if (num != null) {

                    holder.deparmentnum.setText((String) list.get(position).get(
                            "deparmentnum"));
                } else if (per != null && per.getVCard() != null
                        && per.getVCard().desc != null) {
                    holder.deparmentnum.setText(per.getVCard().desc);
                } else {
                    holder.deparmentnum.setText("");
                }
            }

            // For the checked state, the person's mobile, or the telephone when the mobile is
            // empty, is looked up in conferencePersonMember; if that misses in jid mode, the jid
            // is tried. Example: empty mobile, telephone "123", isChecknumber true: the box is
            // checked only when key "123" exists. When getPerson returns null, the checked state
            // and visibility stay as the recycled view had them.
            PersonInfo personInfo = EmMainActivity.getPerson(strjid);

            // 判断成员是否已经在选择框中
            if (personInfo != null) {
                String temp = null;
                if (!TextUtils.isEmpty(personInfo.getMobile())) {
                    temp = personInfo.getMobile();
                } else {
                    temp = personInfo.getTelephone();
                }

                if (EmConferenceChooseUI.conferencePersonMember
                        .get(temp) != null) {
                    holder.personCheckBox.setChecked(true);

                } else {
                    holder.personCheckBox.setChecked(false);
                    // 按照AID选择时的判断
                    if (!isChecknumber
                            && EmConferenceChooseUI.conferencePersonMember
                            .get(personInfo.getJid()) != null) {
                        holder.personCheckBox.setChecked(true);
                    }
                }
                // In number mode, a person with neither mobile nor telephone cannot be keyed, so
                // the checkbox is hidden. In jid mode the checkbox stays visible.
                if (TextUtils.isEmpty(temp) && isChecknumber) {
                    holder.personCheckBox.setVisibility(View.INVISIBLE);
                } else {
                    holder.personCheckBox.setVisibility(View.VISIBLE);
                }

            }

            // Builds the tag that the click listener reads: the jid, the row name and the same
            // mobile-else-telephone number. The number stays null when getPerson finds nobody, and
            // setType(0) is applied to every person built here.
            String phoneNum = null;
            PersonInfo perForNumber = EmMainActivity.getPerson(strjid);
            if (perForNumber != null) {
                Log.d(TAG, "personinfo.getName()=" + perForNumber.getName());
                if (!TextUtils.isEmpty(perForNumber.getMobile())) {
                    phoneNum = perForNumber.getMobile();
                } else {
                    phoneNum = perForNumber.getTelephone();
                }
            }
            ConferencePerson cp = new ConferencePerson();
            cp.setJid(strjid);
            cp.setName((String) list.get(position).get(
                    "deparmentname"));
            cp.setPhoneNumber(phoneNum);
            cp.setType(0);
            holder.personCheckBox.setTag(cp);

        } else if (tmpType == 3) {
            // Group member row: same inflate-and-recycle pattern and the same listener as the
            // department member row, but this row can also ask the network for a missing vCard.
            ViewHolder_Group_Person holder = null;
            if (convertView == null) {

                view = mInflater.inflate(R.layout.list_group_member_item_conference, null);
                holder = new ViewHolder_Group_Person();
                holder.departmentphotoImage = (ImageView) view
                        .findViewById(R.id.departmentphotoImage);
                holder.stateImage = (ImageView) view.findViewById(R.id.stateImage);
                // 部门成员名称
                holder.deparmentname = (TextView) view
                        .findViewById(R.id.departmentmemberNameText);
                // 部门成员电话
                holder.deparmentnum = (TextView) view
                        .findViewById(R.id.departmentmembertagText);
                holder.groupPersonCheckBox = (CheckBox) view
                        .findViewById(R.id.attend);
                holder.groupPersonCheckBox.setOnClickListener(mOnClickListenerGroupPerson);
                view.setTag(holder);
            } else {
                if (ViewHolder_Group_Person.class.isInstance(convertView.getTag())) {
                    holder = (ViewHolder_Group_Person) convertView.getTag();
                    view = convertView;
                } else {

                    view = mInflater.inflate(R.layout.list_group_member_item_conference, null);
                    holder = new ViewHolder_Group_Person();
                    holder.departmentphotoImage = (ImageView) view
                            .findViewById(R.id.departmentphotoImage);
                    holder.stateImage = (ImageView) view.findViewById(R.id.stateImage);
                    // 部门成员名称
                    holder.deparmentname = (TextView) view
                            .findViewById(R.id.departmentmemberNameText);
                    // 部门成员电话
                    holder.deparmentnum = (TextView) view
                            .findViewById(R.id.departmentmembertagText);
                    holder.groupPersonCheckBox = (CheckBox) view
                            .findViewById(R.id.attend);
                    holder.groupPersonCheckBox.setOnClickListener(mOnClickListenerGroupPerson);
                    view.setTag(holder);
                }
            }

            String strjid = (String) list.get(position).get("personjid");
            PersonInfo per = EmMainActivity.mapRoster.get(strjid);
            String tmpState = (String) list.get(position).get("state");
            holder.stateImage.setVisibility(View.INVISIBLE);

            if (!tmpState.equals("OFFLINE")) {
                // per is null when the jid is not in mapRoster; such a row only gets the avatar
                // from the loader.
                if (per == null || per.getVCard() != null) {
                    ImageLoaderUtil.getInstance().displayAvatarImage(strjid,
                            holder.departmentphotoImage);
                } else {
                    ImageLoaderUtil.getInstance().displayAvatarImage(strjid,
                            holder.departmentphotoImage);
                    // A vCard is requested only when the roster has the person, the vCard is still
                    // null and EmMainActivity.getimgbynet() returns true. Online rows pass
                    // EmMainActivity.instance.VCardResultImpl as the callback. A RemoteException
                    // is caught and dropped, so the row keeps the avatar already requested.
                    if (EmMainActivity.getimgbynet()) {

                        try {
                            EmNetManager.getInstance().AsyncgetVCard(per.getJid(),
                                    EmMainActivity.instance.VCardResultImpl,
                                    true);
                        } catch (RemoteException e) {
                        }
                    }
                }
            } else {
                if (per == null || per.getVCard() != null) {
                    ImageLoaderUtil.getInstance().displayAvatarImage(strjid,
                            holder.departmentphotoImage);
                } else {
                    ImageLoaderUtil.getInstance().displayAvatarImage(strjid,
                            holder.departmentphotoImage);
                    // Offline rows follow the same condition, but hand the result to
                    // EmConferenceChooseUI.instance.impl instead.
                    if (EmMainActivity.getimgbynet()) {
                        try {
                            EmNetManager.getInstance().AsyncgetVCard(per.getJid(),
                                    EmConferenceChooseUI.instance.impl,
                                    true);
                        } catch (RemoteException e) {
                        }
                    }
                }
            }

            if (holder.deparmentname != null) {
                holder.deparmentname.setText((String) list.get(position).get(
                        "deparmentname"));
            }
            // Same fallback order as the department member row: the map's "deparmentnum", then the
            // vCard desc, then empty text.
            String num = (String) list.get(position).get("deparmentnum");
            if (holder.deparmentnum != null) {
                if (num != null) {

                    holder.deparmentnum.setText((String) list.get(position).get(
                            "deparmentnum"));
                } else if (per != null && per.getVCard() != null
                        && per.getVCard().desc != null) {
                    holder.deparmentnum.setText(per.getVCard().desc);
                } else {
                    holder.deparmentnum.setText("");
                }
            }

            // Checked state and checkbox visibility follow the same phone-then-jid lookup as the
            // department member row. A person unknown to getPerson leaves both as the recycled
            // view had them.
            PersonInfo personInfo = EmMainActivity.getPerson(strjid);

            // 判断成员是否已经在选择框中
            if (personInfo != null) {
                String temp = null;
                if (!TextUtils.isEmpty(personInfo.getMobile())) {
                    temp = personInfo.getMobile();
                } else {
                    temp = personInfo.getTelephone();
                }

                if (EmConferenceChooseUI.conferencePersonMember
                        .get(temp) != null) {
                    holder.groupPersonCheckBox.setChecked(true);

                } else {
                    holder.groupPersonCheckBox.setChecked(false);
                    // 按照AID选择时的判断
                    if (!isChecknumber
                            && EmConferenceChooseUI.conferencePersonMember
                            .get(personInfo.getJid()) != null) {
                        holder.groupPersonCheckBox.setChecked(true);
                    }
                }
                if (TextUtils.isEmpty(temp) && isChecknumber) {
                    holder.groupPersonCheckBox.setVisibility(View.INVISIBLE);
                } else {
                    holder.groupPersonCheckBox.setVisibility(View.VISIBLE);
                }

            }

            // The tag is rebuilt on every bind, so the shared listener reads this row's person and
            // not a previous occupant's.
            String phoneNumB = null;
            PersonInfo perForB = EmMainActivity.getPerson(strjid);
            if (perForB != null) {
                if (!TextUtils.isEmpty(perForB.getMobile())) {
                    phoneNumB = perForB.getMobile();
                } else {
                    phoneNumB = perForB.getTelephone();
                }
            }
            ConferencePerson cp = new ConferencePerson();
            cp.setJid(strjid);
            cp.setName((String) list.get(position).get(
                    "deparmentname"));
            cp.setPhoneNumber(phoneNumB);
            cp.setType(0);
            holder.groupPersonCheckBox.setTag(cp);
        } else if (tmpType == 4) {
            // Search row: like the bread row, it is only inflated or recycled, and no data is
            // bound.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_search_item_conference,
                        null);
                view.setTag(new ViewHolder_search());
            } else {
                if (ViewHolder_search.class.isInstance(convertView.getTag())) {
                    view = convertView;
                } else {
                    view = mInflater.inflate(
                            R.layout.list_search_item_conference, null);
                    view.setTag(new ViewHolder_search());
                }
            }
        }
        return view;
    }

    /**
     * Handles a tap on a department checkbox. CheckBox toggles before onClick runs, so isChecked()
     * already returns the new state. The tag set in getView supplies the node and name; a checkbox
     * without a tag is ignored.
     */
    private View.OnClickListener mOnClickListenerDepatement = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            ConferenceDepartmentHolder mHolder = (ConferenceDepartmentHolder) view
                    .getTag();
            if (mHolder == null) {
                return;
            }
            CheckBox mCheckBox = (CheckBox) view;
            // number counts the people already chosen. The limit check adds node.sum to it, and
            // that sum is taken from the department node.
            int number = 0;
            if (EmConferenceChooseUI.conferencePersonMember != null) {
                number = EmConferenceChooseUI.conferencePersonMember.size();
            }

            // Type "1" skips the limit entirely. For "4" and "5" the cap is usermax minus one; for
            // "6" and "7" it is usermax itself. Integer.parseInt throws on a non-numeric usermax.
            // Example: type "6", usermax "10", number 3, node.sum 8: 10 < 11 refuses the tap and
            // passes 7 on.
            if (!String.valueOf(1).equals(conference_type)) {
                int memberMax = Integer.MAX_VALUE;
                if (conference_type != null && (conference_type.equals("4") || conference_type.equals("6"))) {
                    // 组会议人数权限控制
                    if (EmMainActivity.groupCfg != null
                            && !TextUtils.isEmpty(EmMainActivity.groupCfg
                            .getUsermax())) {
                        if (conference_type.equals("4"))
                            memberMax = Integer
                                    .parseInt(EmMainActivity.groupCfg
                                            .getUsermax()) - 1;// 会议人数最大为max-1
                        else {
                            memberMax = Integer
                                    .parseInt(EmMainActivity.groupCfg
                                            .getUsermax());
                        }
                    }
                } else if (conference_type != null && (conference_type.equals("5") || conference_type.equals("7"))) {
                    // 讨论组人数权限控制
                    if (EmMainActivity.discussCfg != null
                            && !TextUtils.isEmpty(EmMainActivity.discussCfg
                            .getUsermax())) {
                        if (conference_type.equals("5"))
                            memberMax = Integer
                                    .parseInt(EmMainActivity.discussCfg
                                            .getUsermax()) - 1;// 会议人数最大为max-1
                        else
                            memberMax = Integer
                                    .parseInt(EmMainActivity.discussCfg
                                            .getUsermax());
                    }
                }
                // memberMax stays Integer.MAX_VALUE for any other type or when the config is
                // missing, so such a check is not limited. Example: type "4", usermax "10"
                // gives memberMax 9. With number 3 and node.sum 7, 9 < 10 refuses the click and
                // showmemberMax gets 6. Unchecking is never limited. A refused click returns
                // before any map is touched.
                if ((memberMax < mHolder.node.sum + number) && (mCheckBox.isChecked())) {
                    EmConferenceChooseUI.showmemberMax(memberMax - number, mCheckBox);
                    return;
                }
            }

            // A partly selected department becomes fully selected on any tap, whatever the toggle
            // did. It moves from the not-all map to conferenceDepartmentMember, the checkbox is
            // forced to checked with the normal drawable, and its children are loaded as selected.
            if (EmConferenceChooseUI.conferenceNotAllDepartmentMember
                    .get(String.valueOf(mHolder.node.id)) != null) {
                Log.d(TAG, "如果是部分选中");
                EmConferenceChooseUI.conferenceNotAllDepartmentMember
                        .remove(String.valueOf(mHolder.node.id));
                EmConferenceChooseUI.conferenceDepartmentMember.put(
                        mHolder.node.id + "", mHolder.deparmentname);
                mCheckBox.setButtonDrawable(R.drawable.conference_checked_selector);
                mCheckBox.setChecked(true);

                EmConferenceChooseUI.loadChildNodesForConferenceAsyn(mHolder.node,
                        true);
            } else {
                // Otherwise, any not-all entry is dropped and the new checked state decides.
                // Checked puts the node id with its name and loads the children as selected.
                // Unchecked removes the id and loads the children as deselected.
                EmConferenceChooseUI.conferenceNotAllDepartmentMember
                        .remove(String.valueOf(mHolder.node.id));
                if (mCheckBox.isChecked()) {
                    Log.d(TAG, "如果是选中");
                    EmConferenceChooseUI.conferenceDepartmentMember.put(
                            mHolder.node.id + "", mHolder.deparmentname);
                    EmConferenceChooseUI.loadChildNodesForConferenceAsyn(mHolder.node,
                            true);
                    Log.d(TAG, "mCheckBox is Checked");
                } else {
                    Log.d(TAG, "如果是取消");
                    if (mHolder.node == null) {
                        Log.d(TAG, "holder.node==null");
                    }
                    EmConferenceChooseUI.conferenceDepartmentMember
                            .remove(String.valueOf(mHolder.node.id));
                    EmConferenceChooseUI.loadChildNodesForConferenceAsyn(mHolder.node,
                            false);
                    Log.d(TAG, "mCheckBox is not Checked");
                }
            }

        }
    };

    /**
     * Handles a person checkbox on both member row kinds. The limit is checked only when the tap
     * checks the box; unchecking is never limited.
     */
    private View.OnClickListener mOnClickListenerGroupPerson = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            CompoundButton mCheckBox = (CompoundButton) view;
            ConferencePerson mPerson = (ConferencePerson) mCheckBox.getTag();
            if (mPerson == null) {
                return;
            }

            if (mCheckBox.isChecked()) {
                // 最大人数提醒
                int memberMax = Integer.MAX_VALUE;
                int memberCount = 0;
                if (EmConferenceChooseUI.conferencePersonMember != null) {
                    memberCount = EmConferenceChooseUI.conferencePersonMember.size();
                }

                if (!String.valueOf(1).equals(conference_type)) {
                    if (conference_type != null
                            && (conference_type.equals("4") || conference_type.equals("6"))) {
                        // 组会议人数权限控制
                        if (EmMainActivity.groupCfg != null
                                && !TextUtils.isEmpty(EmMainActivity.groupCfg
                                .getUsermax())) {
                            memberMax = Integer
                                    .parseInt(EmMainActivity.groupCfg
                                            .getUsermax()) - 1;// 会议人数最大为max-1
                        }
                        // 转组成员人会议权限控制
                        if (String.valueOf(6).equals(conference_type)) {
                            memberCount -= 1;
                        }
                    } else if (conference_type != null
                            && (conference_type.equals("5") || conference_type.equals("7"))) {
                        // 讨论组人数权限控制
                        if (EmMainActivity.discussCfg != null
                                && !TextUtils.isEmpty(EmMainActivity.discussCfg
                                .getUsermax())) {
                            memberMax = Integer
                                    .parseInt(EmMainActivity.discussCfg
                                            .getUsermax()) - 1;// 会议人数最大为max-1
                        }
                        // 转组成员人会议权限控制
                        if (String.valueOf(7).equals(conference_type)) {
                            memberCount -= 1;
                        }
                    }
                    if ((memberCount + 1) > memberMax) {
                        EmConferenceChooseUI.showmemberMax(memberMax - memberCount,
                                (CheckBox) mCheckBox);
                        return;
                    }
                }
            }
            // The selection key follows isChecknumber: the phone number in number mode, or the jid
            // otherwise. In number mode a null or empty number is not stored, but the calls below
            // still run with checked true.
            if (mCheckBox.isChecked()) {
                if (isChecknumber) {
                    if (mPerson.getPhoneNumber() != null
                            && !mPerson.getPhoneNumber().equals("")) {
                        EmConferenceChooseUI.conferencePersonMember
                                .put(mPerson.getPhoneNumber(), mPerson);
                    }
                } else {
                    EmConferenceChooseUI.conferencePersonMember.put(
                            mPerson.getJid(), mPerson);
                }

            } else {
                // Removal uses the key kind that matches the current isChecknumber, which mirrors
                // the insertion branch above.
                if (isChecknumber) {
                    EmConferenceChooseUI.conferencePersonMember
                            .remove(mPerson.getPhoneNumber());
                } else {
                    EmConferenceChooseUI.conferencePersonMember.remove(mPerson
                            .getJid());
                }

            }
            // After every accepted tap, load2Father gets the jid and the new checked state, and
            // then loadConferenceSize and refreshLists run, in that order. A refused tap returned
            // earlier and skips all three calls.
            EmConferenceChooseUI.load2Father(mPerson.getJid(), mCheckBox
                    .isChecked());
            EmConferenceChooseUI.loadConferenceSize();
            EmConferenceChooseUI.refreshLists();

        }
    };

    /**
     * Tag object carried by each department checkbox. It is created once per inflated row, and its
     * fields are rewritten on every bind.
     */
    private class ConferenceDepartmentHolder {
        public EmMainActivity.NODE node;
        public String deparmentname;
    }

    /**
     * Empty marker holder; its class alone tells getView that a recycled view is a bread row.
     */
    static class ViewHolder_bread {
    }

    /**
     * Empty marker holder; its class alone tells getView that a recycled view is a search row.
     */
    static class ViewHolder_search {
    }

    /**
     * Caches the child views of a department row, looked up once at inflate time.
     */
    static class ViewHolder_Department {
        TextView deparmentname;
        TextView deparmentnum;
        ImageView departmentphotoImage;
        CheckBox deparmentCheckBox;

    }

    /**
     * Child views of a department member row; stateImage is hidden on every bind.
     */
    static class ViewHolder_Department_Person {
        TextView deparmentname;
        TextView deparmentnum;
        ImageView departmentphotoImage;
        ImageView stateImage;
        CheckBox personCheckBox;

    }

    /**
     * Child views of a group member row, matching the department member holder apart from the
     * checkbox field name.
     */
    static class ViewHolder_Group_Person {
        TextView deparmentname;
        TextView deparmentnum;
        ImageView departmentphotoImage;
        ImageView stateImage;
        CheckBox groupPersonCheckBox;

    }

}
