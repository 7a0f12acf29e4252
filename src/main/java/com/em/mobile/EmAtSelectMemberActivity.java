/*
 * Lets the user pick one member of a group chat (chat type 1) or a discussion (chat type 5) and
 * returns that member to the caller as a Parcelable result. onCreate reads the "chat_type" and
 * "id" extras and closes the screen if either is missing. It then loads the members from the local
 * chat database, leaving out the current user, and sorts them by role and then by pinyin. If
 * EmMainActivity.mapGroup has no entry or no members for this id, it requests the group config and
 * registers as a listener, and the addGroupInfo callback rebuilds the list. Typing in the search
 * box filters the list after a 200 ms pause, and tapping a row sets the result and finishes.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.adapter.GroupSelectMemberAdapter;
import com.em.mobile.aidl.EmGroup;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.interfaceimpl.modle.EmGroupResultImpInterface;
import com.em.mobile.interfaceimpl.modle.EmGroupResultManager;
import com.em.mobile.interfaceimpl.modle.EmGroupStateManager;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.hz2py;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EmAtSelectMemberActivity extends EmActivity implements
		EmGroupResultImpInterface {
	/**
	 * Created on the thread that builds the activity, so the delayed search runnable runs on the
	 * UI thread and can touch the list view.
	 */
	private Handler mHandler = new Handler();
	private String mChatRoomId;
	private int mChatType;
	private ListView mMemberList;
	private EditText mSearchBox;
	private ImageButton mCancleSearch;
	/**
	 * Full, unfiltered member list built by iniData. Searches build separate lists, so this stays
	 * the source for restoring the list when the search box is cleared.
	 */
	private ArrayList<SelectMember> mMembers = new ArrayList<SelectMember>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_select_member_activity);
		// A missing int extra reads as 0, so a missing "chat_type" is caught by the check below,
		// as is an empty id. Either way the screen closes without setting a result.
		if (getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			mChatType = extras.getInt("chat_type");
			mChatRoomId = extras.getString("id");
		} else {
			finish();
			return;
		}
		if (TextUtils.isEmpty(mChatRoomId) || mChatType == 0) {
			finish();
			return;
		}
		// The views must be looked up before setView and iniData, which both use them.
		findView();
		setView();
		iniData();

		// 获取群组成员信息
		if (EmMainActivity.mapGroup.get(mChatRoomId) == null
				|| EmMainActivity.mapGroup
						.get(mChatRoomId).getMemberList().size() == 0) {
			// Registering only when the cached group lacks members means addGroupInfo reloads the
			// list once the config arrives; onDestroy unregisters.
			EmGroupStateManager.getInstance().getGroupConfig(mChatRoomId);
			EmGroupResultManager.getInstance().registerInterface(this);
		}
	}

	@Override
	protected void onDestroy() {
		EmGroupResultManager.getInstance().removeInterface(this);
		super.onDestroy();
	}

	protected void findView() {
		mMemberList = (ListView) findViewById(R.id.list_member);
		mSearchBox = (EditText) findViewById(R.id.et_search);
		mCancleSearch = (ImageButton) findViewById(R.id.ib_search_del);
	}

	protected void setView() {
		if (mChatType == 1) {
			((TextView) findViewById(R.id.title))
					.setText(R.string.select_group_member);
		} else if (mChatType == 5) {
			((TextView) findViewById(R.id.title))
					.setText(R.string.select_discuss_member);
		}
		((TextView) findViewById(R.id.et_search))
				.setHint(R.string.search_hint);
		findViewById(R.id.btnback).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// The box stays unfocusable until first touched, so it is not focused when the screen
		// opens. The touch listener returns false, so the EditText still handles that first touch
		// itself.
		mSearchBox.setFocusableInTouchMode(false);
		mSearchBox.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mSearchBox.setFocusableInTouchMode(true);
				return false;
			}
		});
		mCancleSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSearchBox.setText("");
			}
		});
		mSearchBox.addTextChangedListener(mTextWatcher);
		mMemberList.setOnItemClickListener(mItemClickListener);
		mMemberList.setEmptyView(findViewById(R.id.nosearch));
	}

	private void iniData() {
		// 从db获取群成员数据
		mMembers.clear();
		// Rows whose jid equals the current user's id are skipped, so users cannot select
		// themselves.
		String mFrom = EmApplication.getInstance().getUserId_2();
		if (mChatType == 1) { // 群聊
			List<GroupInfo.Member> members = EmChatHistoryDbAdapter.getInstance()
					.getGroupMemberlist(mChatRoomId);
			if (members != null && members.size() > 0) {
				for (GroupInfo.Member info : members) {
					if (info.getJid().equals(mFrom)) {
						continue;
					}
					SelectMember newMember = new SelectMember();
					newMember.setJid(info.getJid());
					newMember.setNamePinyin(hz2py.utf8_to_pinyin(info.getNickName()));
					// The nickname is stored with a trailing tab. Search uses contains, so it
					// still matches, but an exact comparison with the raw nick would not.
					newMember.setNickname(info.getNickName() + "\t");
					newMember.setType(info.getType().ordinal());
					mMembers.add(newMember);
				}
			}
		} else if (mChatType == 5) { // 讨论组
			List<EMDiscuss.Member> members = EmChatHistoryDbAdapter.getInstance()
					.getDiscussMemberByGuid(mChatRoomId);
			if (members.size() > 0) {
				for (EMDiscuss.Member mg : members) {
					if (mg.getJid().equals(mFrom)) {
						continue;
					}
					SelectMember newMember = new SelectMember();
					newMember.setJid(mg.getJid());
					newMember.setNamePinyin(hz2py.utf8_to_pinyin(mg.getNick()));
					newMember.setNickname(mg.getNick() + "\t");
					// Discussion members all get the MEMBER role, so MemberCompare orders them by
					// pinyin alone.
					newMember.setType(GroupInfo.ROSTERTYPE.MEMBER.ordinal());
					mMembers.add(newMember);
				}
			}
		}
			
		if (mMembers.size() > 0) {
			MemberCompare compare = new MemberCompare();
			Collections.sort(mMembers, compare);
		}
		// A new adapter is built on every reload rather than updating the old one.
		GroupSelectMemberAdapter adapter = new GroupSelectMemberAdapter(this);
		adapter.setmGroupMembers(mMembers);
		mMemberList.setAdapter(adapter);
	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each non-empty change cancels any pending search and reposts it, so typing "ab"
			// quickly runs a single search for "ab" 200 ms after the last key. Clearing the text
			// restores the full list at once and hides the clear button.
			if (s.toString().length() > 0) {
				mHandler.removeCallbacks(mSearchRunnable);
				mHandler.postDelayed(mSearchRunnable, 200);
				mCancleSearch.setVisibility(View.VISIBLE);
			} else {
				GroupSelectMemberAdapter adapter = new GroupSelectMemberAdapter(
						EmAtSelectMemberActivity.this);
				adapter.setmGroupMembers(mMembers);
				mMemberList.setAdapter(adapter);

				mCancleSearch.setVisibility(View.GONE);
			}

		}
	};

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			hideSoftKeyBoard(mSearchBox);
			// The item comes from the current adapter, so while a search is active the position
			// refers to the filtered list, not to mMembers.
			SelectMember selectMember = (SelectMember) mMemberList.getAdapter()
					.getItem(position);
			Intent intent = new Intent();
			intent.putExtra("member_data", selectMember);
			// The back button finishes without calling setResult, so only a tapped row returns
			// RESULT_OK with "member_data".
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * A row matches when the query is a case-sensitive substring of the nickname, the pinyin or
	 * the jid. An exception while testing one member is printed and that member is skipped. With
	 * no matches, a fresh adapter is set without any member list.
	 */
	private void searchMember(String arg) {
		ArrayList<SelectMember> searchMember = new ArrayList<SelectMember>();
		for (SelectMember member : mMembers) {
			try {
				if (member.getNickname().contains(arg)
						|| member.getNamePinyin().contains(arg)
						|| member.getJid().contains(arg)) {
					searchMember.add(member);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (searchMember.size() > 0) {
			MemberCompare compare = new MemberCompare();
			Collections.sort(searchMember, compare);
			GroupSelectMemberAdapter adapter = new GroupSelectMemberAdapter(
					EmAtSelectMemberActivity.this);
			adapter.setmGroupMembers(searchMember);
			mMemberList.setAdapter(adapter);
		} else {
			GroupSelectMemberAdapter adapter = new GroupSelectMemberAdapter(
					EmAtSelectMemberActivity.this);
			mMemberList.setAdapter(adapter);
		}
	}

	private Runnable mSearchRunnable = new Runnable() {

		@Override
		public void run() {
			// The text is read again when the runnable runs rather than captured when it was
			// posted. An empty box is skipped here because the watcher already restored the full
			// list.
			String arg = mSearchBox.getText().toString();
			if (!TextUtils.isEmpty(arg)) {
				searchMember(arg);
			}
		}
	};

	@Override
	public void showGroupInvitation(EmGroup group) {

	}

	@Override
	public void doEnd(String g) {

	}

	@Override
	public void doTicked(String g) {

	}

	@Override
	public void handleGroupId(String oldid, String newid) {

	}

	@Override
	public void addGroupMemberOneByOne(String groupId, String uJid,
			String uType, String uStatus, String nick, String uName) {

	}

	@Override
	public void getGroupListInfo(EmGroup group) {
	}

	@Override
	public void addGroupListOneByOne(String Id, int Affiliation,
			String jpegPhotoPath, String nick, String remark) {
	}

	@Override
	public void addGroupInfo(EmGroup group) {
		// Of the listener callbacks, only this one does anything: it rebuilds the list from the
		// database.
		iniData();
	}

	// 用于显示用户信息的数据结构
	public static class SelectMember implements Parcelable {
		/**
		 * Row data for the picker and the Parcelable payload returned under "member_data". type
		 * holds a GroupInfo.ROSTERTYPE ordinal.
		 */
		String jid;
		String namePinyin;
		String nickname;
		int type;

		public static final Creator<SelectMember> CREATOR = new Creator<SelectMember>() {

			@Override
			public SelectMember createFromParcel(Parcel source) {
				return new SelectMember(source);
			}

			@Override
			public SelectMember[] newArray(int size) {
				return new SelectMember[size];
			}
		};

		public SelectMember(Parcel source) {
			readFromParcel(source);
		}

		public SelectMember() {

		}

		public String getJid() {
			return jid;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public String getNamePinyin() {
			return namePinyin;
		}

		public void setNamePinyin(String namePinyin) {
			this.namePinyin = namePinyin;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Fields are written in the order jid, namePinyin, nickname, type. readFromParcel must
			// read them in the same order, or values land in the wrong fields.
			dest.writeString(jid);
			dest.writeString(namePinyin);
			dest.writeString(nickname);
			dest.writeInt(type);
		}

		public void readFromParcel(Parcel source) {
			jid = source.readString();
			namePinyin = source.readString();
			nickname = source.readString();
			type = source.readInt();
		}
	}

	public static class MemberCompare implements Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			// Orders owners first, then admins, then members, and falls back to pinyin for the
			// remaining pairs. Any left-hand owner returns -1 at once, even against another owner.
			// For example, ADMIN against OWNER reaches the check on typesmember == OWNER and
			// returns 1, so the owner sorts first.
			SelectMember selectMember = (SelectMember) lhs;
			SelectMember showMember = (SelectMember) rhs;
			int typemember = GroupInfo.ROSTERTYPE.MEMBER.ordinal();
			int typesmember = GroupInfo.ROSTERTYPE.MEMBER.ordinal();
			typemember = selectMember.getType();
			typesmember = showMember.getType();
			if (typemember == GroupInfo.ROSTERTYPE.OWNER.ordinal()) {
				return -1;
			} else if (typemember == GroupInfo.ROSTERTYPE.OWNER.ordinal()
					&& typesmember == GroupInfo.ROSTERTYPE.ADMIN.ordinal()) {
				return -1;
			} else if (typemember == GroupInfo.ROSTERTYPE.ADMIN.ordinal()
					&& typesmember == GroupInfo.ROSTERTYPE.MEMBER.ordinal()) {
				return -1;
			} else if (typemember == GroupInfo.ROSTERTYPE.OWNER.ordinal()
					&& typesmember == GroupInfo.ROSTERTYPE.MEMBER.ordinal()) {
				return -1;
			} else if (typesmember == GroupInfo.ROSTERTYPE.OWNER.ordinal()
					&& typemember == GroupInfo.ROSTERTYPE.ADMIN.ordinal()) {
				return 1;
			} else if (typesmember == GroupInfo.ROSTERTYPE.ADMIN.ordinal()
					&& typemember == GroupInfo.ROSTERTYPE.MEMBER.ordinal()) {
				return 1;
			} else if (typesmember == GroupInfo.ROSTERTYPE.OWNER.ordinal()
					&& typemember == GroupInfo.ROSTERTYPE.MEMBER.ordinal()) {
				return 1;
			}
			String oneSort = selectMember.getNamePinyin();
			String twoSort = showMember.getNamePinyin();
			// For example, "li" against "wang" gives a negative value, so "li" sorts first. A null
			// pinyin sorts before a non-null one, and two nulls compare equal.
			if (oneSort != null && twoSort != null) {
				return oneSort.compareTo(twoSort);
			} else if (oneSort != null && twoSort == null) {
				return 1;
			} else if (oneSort == null && twoSort != null) {
				return -1;
			} else {
				return 0;
			}
		}
	}
}
