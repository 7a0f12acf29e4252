/*
 * Builds a new chat group from a list of chosen contact ids, lets the user edit its name and
 * proclamation and add or remove members, then asks the server to create it. onCreate turns the
 * "jids" extra into EmGroupMember entries taken from EmMainActivity.mapRoster, sorts them and
 * shows them in a grid, and edits come back through onActivityResult. Creation is a chain of
 * callbacks: createGroup requests an id, handleGroupId stores it in gid and sets the name and
 * proclamation, and groupStateChangeGroupName for that gid invites every listed member, opens the
 * group chat and finishes. The activity registers with three listener managers in onCreate and
 * removes itself in onDestroy, and server errors are shown as toasts on the UI thread.
 */
package com.em.mobile;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.aidl.EmGroup;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.bean.EmGroupMember;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.GroupInfo.ROSTERTYPE;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmGroupResultImpInterface;
import com.em.mobile.interfaceimpl.modle.EmGroupResultManager;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmGroupStateManager;
import com.em.mobile.interfaceimpl.modle.EmVCardImpInterface;
import com.em.mobile.interfaceimpl.modle.EmVCardManager;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmGroupMember_new_Adapter;
import com.em.mobile.util.MyGridView;
import com.em.mobile.util.NetworkChecker;
import com.em.mobile.widget.CustomDialogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EmGroupCreatActivity extends EmActivity implements View.OnClickListener, EmVCardImpInterface,
		EmGroupStateImpInterface, EmGroupResultImpInterface, AdapterView.OnItemClickListener {
	private TextView			groupNameView;
	private TextView			grouppublicView;
	boolean						recv;
	RelativeLayout				groupPublicLayout;
	RelativeLayout				groupNameLayout;
	MyGridView					memberGrid;
	EmGroupMember_new_Adapter	memberAdapter;
	/**
	 * Handed to the vcard screen and reset to null and 0 after each use and in goBack.
	 */
	String						currentJid			= null;
	int							currentType			= 0;
	/**
	 * Members shown in the grid; the same list instance is given to the adapter, so every change
	 * must be followed by notifyDataSetChanged. List index i sits at grid position i + 2.
	 */
	List<EmGroupMember>			itemsgroup			= new ArrayList<EmGroupMember>();
	/**
	 * Group id from the server; null until handleGroupId succeeds, and group callbacks whose id
	 * differs from it are ignored.
	 */
	String						gid;
	private ROSTERTYPE			ownerRosterType		= ROSTERTYPE.OWNER;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the three returning screens
	 * apart by them.
	 */
	private final int			MODIFYGROUPPUBLIC	= 257;
	private final int			MODIFYGROUPNAME	= 258;
	private final int			ADDGROUPMEMBER		= 259;
	/**
	 * Kept equal to memberAdapter.delEnabled; every place that changes one sets the other the same
	 * way.
	 */
	private boolean				delEnabled			= false;
	/**
	 * groupName and groupPublic are captured in createGroup and sent in handleGroupId once the id
	 * arrives; operatorName is the local user's display name sent with each change.
	 */
	String						groupName			= "";
	String						groupPublic			= "";
	String						operatorName		= "";
	String						title;
	/**
	 * Snapshot of member jids taken just before the member chooser opens, reused to skip
	 * duplicates when it returns.
	 */
	ArrayList<String>			groupMemberJids		= new ArrayList<String>();
	Handler						uiHandler;

	public boolean isDelEnabled() {
		return delEnabled;
	}

	/**
	 * Registers the three listeners before anything else, then builds the member list and wires
	 * the views.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.creategroup);
		EmVCardManager.getInstance().registerInterface(this);
		EmGroupStateManager.getInstance().registerInterface(this);
		EmGroupResultManager.getInstance().registerInterface(this);
		Intent it = getIntent();
		Bundle bundle = it.getExtras();
		// The "jids" string list extra must be present.
		ArrayList<String> jids = bundle.getStringArrayList("jids");
		EmGroupMember cgroupMember = null;
		// The local user must be in mapRoster, since its name is read without a null check.
		PersonInfo localUserInfo = (PersonInfo) EmMainActivity.mapRoster.get(EmApplication.getInstance().getUserId_2());
		operatorName = localUserInfo.getName();
		// The creator is added as owner when not already among the chosen members
		if (!jids.contains(EmApplication.getInstance().getUserId_2())) {
			cgroupMember = new EmGroupMember();
			cgroupMember.setPersonjid(localUserInfo.getJid());
			cgroupMember.setState("ONLINE");
			cgroupMember.setDeparmentname(localUserInfo.getName());
			cgroupMember.setRosterType(ROSTERTYPE.OWNER);
			cgroupMember.setPinyin(localUserInfo.getPinYin());
			cgroupMember.setMemberName(localUserInfo.getName());
			itemsgroup.add(cgroupMember);
		}
		if (jids.size() > 0) {
			Iterator<String> it1 = jids.iterator();
			while (it1.hasNext()) {
				String jid = it1.next();
				cgroupMember = new EmGroupMember();
				PersonInfo person = (PersonInfo) EmMainActivity.mapRoster.get(jid);
				// Chosen ids that are not in the roster are skipped.
				if (person != null) {
					String uname = person.getName();
					ROSTERTYPE rosterType = ROSTERTYPE.MEMBER;
					// The entry is typed owner when the local user id contains this jid, otherwise
					// member.
					if (EmApplication.getInstance().getUserId_2().contains(jid)) {
						rosterType = ROSTERTYPE.OWNER;
					}

					cgroupMember.setRosterType(rosterType);
					if (uname == null || uname.length() == 0) {
						uname = person.getName();
					}
					person.getJid();
					cgroupMember.setPersonjid(jid);
					cgroupMember.setDeparmentname(uname);
					cgroupMember.setMemberName(uname);
					cgroupMember.setPinyin(person.getPinYin());
					cgroupMember.setState(person.getState().toString());
					itemsgroup.add(cgroupMember);
				}
			}
			EmMainActivity.GroupMemberCompare cmp = new EmMainActivity.GroupMemberCompare();
			// Sorting includes the creator entry added above, so the owner is not necessarily
			// first.
			Collections.sort(itemsgroup, cmp);
		}
		TextView btnback = (TextView) findViewById(R.id.btnback);
		btnback.setOnClickListener(this);
		btnback.setVisibility(View.VISIBLE);

		groupPublicLayout = (RelativeLayout) findViewById(R.id.idgroupproclamation);
		groupPublicLayout.setClickable(true);
		groupPublicLayout.setOnClickListener(this);

		groupNameLayout = (RelativeLayout) findViewById(R.id.idgroupname);
		groupNameLayout.setClickable(true);
		groupNameLayout.setOnClickListener(this);

		groupNameView = (TextView) findViewById(R.id.groupnamecontent);
		grouppublicView = (TextView) findViewById(R.id.proclamationcontent);

		RelativeLayout rl_publicManager = (RelativeLayout) findViewById(R.id.setgroupadmin);
		rl_publicManager.setClickable(true);
		rl_publicManager.setOnClickListener(this);

		ImageButton btnCreategroup = (ImageButton) findViewById(R.id.btncreategroup);
		btnCreategroup.setOnClickListener(this);

		memberGrid = (MyGridView) findViewById(R.id.showallphoto_myGrid);
		// Type 0 is set before the adapter is attached to the grid.
		memberAdapter = new EmGroupMember_new_Adapter(this, itemsgroup);
		memberAdapter.setType(0);
		memberGrid.setOnItemClickListener(this);
		memberGrid.setAdapter(memberAdapter);
		memberGrid.setFocusable(false);
		// A fully transparent selector, ARGB 0, hides the tap highlight on grid cells.
		memberGrid.setSelector(new ColorDrawable(0));

		// Any message refreshes the grid; handleVCardInfo posts what 1 here. The adapter check
		// makes refreshes after goBack or onDestroy do nothing.
		uiHandler = new Handler() {
			public synchronized void handleMessage(Message msg) {
				if (memberAdapter != null)
					memberAdapter.notifyDataSetChanged();
			};
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With the adapter null, pending handler refreshes and grid clicks become no-ops.
		memberAdapter = null;
		EmVCardManager.getInstance().removeInterface(this);
		EmGroupStateManager.getInstance().removeInterface(this);
		EmGroupResultManager.getInstance().removeInterface(this);
	}

	private void goBack() {
		currentJid = null;
		currentType = 0;
		memberAdapter = null;
		this.finish();
		// Plays the forward animations instead of the default finish transition.
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the two editor requests detached the group-state listener, so only they reattach
		// it, whether or not data came back.
		if (requestCode == MODIFYGROUPPUBLIC || requestCode == MODIFYGROUPNAME)
			EmGroupStateManager.getInstance().registerInterface(this);
		// A result with no data leaves the name, proclamation and members unchanged.
		if (intent != null) {
			switch (requestCode) {
			case MODIFYGROUPPUBLIC:
				// Both editors return the edited text under "newContent".
				String newPublic = intent.getExtras().getString("newContent");
				grouppublicView.setText(newPublic);
				break;
			case MODIFYGROUPNAME:
				newPublic = intent.getExtras().getString("newContent");
				groupNameView.setText(newPublic);
				break;
			case ADDGROUPMEMBER:
				Bundle bundle=intent.getExtras();
				ArrayList<String> newMember = bundle.getStringArrayList("jids");
				Iterator<String> itr=newMember.iterator();
				EmGroupMember cgroupMember = null;
				PersonInfo person = null;
				while (itr.hasNext()) {
					String newMemberJid=itr.next();
					// Ids that were already members when the chooser opened are skipped, so no
					// member is added twice.
					if(groupMemberJids.contains(newMemberJid))
						continue;
					cgroupMember = new EmGroupMember();
					person = (PersonInfo) EmMainActivity.mapRoster.get(newMemberJid);
					if (person != null) {
						String uname = person.getName();
						ROSTERTYPE rosterType = ROSTERTYPE.MEMBER;
						if (EmApplication.getInstance().getUserId_2().contains(newMemberJid)) {
							rosterType = ROSTERTYPE.OWNER;
						}
						cgroupMember.setRosterType(rosterType);
						if (uname == null || uname.length() == 0) {
							uname = person.getName();
						}
						cgroupMember.setPersonjid(person.getJid());
						cgroupMember.setDeparmentname(uname);
						cgroupMember.setMemberName(uname);
						cgroupMember.setPinyin(person.getPinYin());
						cgroupMember.setState(person.getState().toString());
						itemsgroup.add(cgroupMember);
					}
				}
				// New members are appended at the end and the list is not sorted again.
				memberAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnback:
			// The user must confirm before the screen is left; cancel does nothing.
			CustomDialogFactory.showCommonDialog(this, getString(R.string.prompt),
					getString(R.string.quit_create_group), getString(R.string.affirm),
					getString(R.string.cancel), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							goBack();
						}
					}, null);
			break;
		case R.id.btncreategroup:
			createGroup();
			break;
		case R.id.idgroupname:
			// Delete mode is switched off before the editor opens so the grid is in normal mode on
			// return.
			memberAdapter.delEnabled = false;
			delEnabled=false;
			memberAdapter.notifyDataSetChanged();
			Intent it = new Intent();
			it.setClass(this, EmEditorActivity.class);
			TextView tv = (TextView) findViewById(R.id.groupnamecontent);
			it.putExtra("content", tv.getText().toString());
			// Group names are limited to 30 characters; the proclamation below allows 150.
			it.putExtra("limit", 30);
			it.putExtra("jid", gid);
			it.putExtra("edittype", 3);
			it.putExtra("ownerRosterType", ownerRosterType);
			it.putExtra("title", getResources().getString(R.string.group_name));
			// The group-state listener is detached while the editor is open. It is reattached in
			// onActivityResult when the editor returns.
			EmGroupStateManager.getInstance().removeInterface(this);
			startActivityForResult(it, MODIFYGROUPNAME);
			overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
			break;
		case R.id.idgroupproclamation:
			memberAdapter.delEnabled = false;
			delEnabled=false;
			memberAdapter.notifyDataSetChanged();
			it = new Intent();
			it.setClass(this, EmEditorActivity.class);
			tv = (TextView) findViewById(R.id.proclamationcontent);
			it.putExtra("content", tv.getText().toString());
			it.putExtra("limit", 150);
			it.putExtra("jid", gid);
			it.putExtra("edittype", 3);
			it.putExtra("ownerRosterType", ownerRosterType);
			it.putExtra("title", getResources().getString(R.string.group_proclamation));
			EmGroupStateManager.getInstance().removeInterface(this);
			startActivityForResult(it, MODIFYGROUPPUBLIC);
			overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
			break;
		default:
			break;
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home opens the launcher and keeps this screen; Back calls goBack directly without the
		// confirm dialog that the back button shows.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Copies the received vcard fields into the roster's PersonInfo, creating its EMVCARD when
	 * missing; vcards for people not in the roster only trigger the refresh.
	 */
	public void handleVCardInfo(EmVCard vcard, String smallAvatar) {
		String personJid = vcard.userid;
		String realName = vcard.name;
		String emailString = vcard.email;
		String extNo = vcard.unit;
		String hireDate = vcard.desc;
		String officeString = vcard.voice;
		String mobileString = vcard.cell;
		String title = vcard.title;
		String picVersion = vcard.pic_ver;

		PersonInfo person = EmMainActivity.mapRoster.get(personJid);
		if (person != null) {
			PersonInfo.EMVCARD vCard = person.getVCard();
			if (vCard == null) {
				vCard = new PersonInfo.EMVCARD();
				person.setVCard(vCard);
			}
			vCard.desc = hireDate;
			vCard.name = realName;
			vCard.email = emailString;
			vCard.unit = extNo;
			vCard.voice = officeString;
			vCard.cell = mobileString;
			vCard.title = title;
			vCard.pic_ver = picVersion;
		}

		// Coalesce refreshes of the member grid
		uiHandler.removeMessages(1);
		// Example: three vcards arriving 100 ms apart cancel each other's message, so the grid
		// refreshes once, 500 ms after the last.
		uiHandler.sendEmptyMessageDelayed(1, 500);
	}

	public void groupStateDoTicked(String gid) {

	}

	public void groupStateDoEnd(String gid) {

	}

	/**
	 * Runs once the name set in handleGroupId is confirmed for this group: each listed member, the
	 * creator included, is invited by jid and name, the group config is requested, and the group
	 * chat opens with type 1 in place of this screen.
	 */
	public void groupStateChangeGroupName(String gid, String name) {
		if (this.gid == null || gid == null || !this.gid.equals(gid)) {
			return;
		}
		if (itemsgroup.size() > 0) {
			Iterator<EmGroupMember> itr = itemsgroup.iterator();
			while (itr.hasNext()) {
				EmGroupMember cgroupMember = itr.next();
				EmGroupStateManager.getInstance().addUserToGroup(gid, name, operatorName, cgroupMember.getPersonjid(),
						cgroupMember.getMemberName());
			}
			// With the list cleared, a repeated name callback for this gid sends no invitations.
			itemsgroup.clear();
		}
		EmGroupStateManager.getInstance().getGroupConfig(gid);
		Intent it = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("jid", gid);
		bundle.putInt("type", 1);
		it.putExtras(bundle);
		it.setClass(this, EmContactChatActivity.class);
		startActivity(it);
		overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
		finish();
	}

	public void groupStateChangeGroupPublic(String gid, final String msg) {
		// Proclamation changes for other groups are ignored; the text is set on the UI thread.
		if (this.gid == null || gid == null || !this.gid.equals(gid)) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				if (grouppublicView != null) {
					grouppublicView.setText(msg);
				}
			}
		});
	}

	public void groupStateChangeNickName(String gid, String jid, String nick) {

	}

	public void groupStateNewMemberJoinGroup(String gid, String jid, String nick, String affiliation) {

	}

	@Override
	public void groupStateMemberLeaveGroup(String gid, String jid) {

	}

	@Override
	public void getGroupListInfo(EmGroup group) {

	}

	@Override
	public void addGroupInfo(EmGroup group) {

	}

	@Override
	public void addGroupListOneByOne(String groupid, int allnum, String roomname, String member, String admin) {

	}

	@Override
	public void addGroupMemberOneByOne(String groupid, String personjid, String password, String displayName,
			String usermame, String password2) {

	}

	@Override
	public void doEnd(String gid) {

	}

	@Override
	public void doTicked(String gid) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 opens the member chooser, 1 toggles delete mode, the rest are members
		if (position == 0) {
			if (memberAdapter == null)
				return;
			if (memberAdapter.delEnabled) {
				memberAdapter.delEnabled = false;
				delEnabled=false;
				memberAdapter.notifyDataSetChanged();
			}
			Intent intent = new Intent(this, EmConferenceChooseUI.class);
			intent.putExtra("open_type", 6);
			intent.putExtra("fromType", "2");
			// The bundle already holds open_type and fromType; the current member ids are added
			// and the bundle is put back.
			Bundle bundle = intent.getExtras();
			groupMemberJids.clear();
			Iterator<EmGroupMember> itrGM=itemsgroup.iterator();
			while(itrGM.hasNext()){
				EmGroupMember cGroupMember=itrGM.next();
				String groupJid=cGroupMember.getPersonjid();
				groupMemberJids.add(groupJid);
			}
			bundle.putStringArrayList("jids", groupMemberJids);
			intent.putExtras(bundle);
			startActivityForResult(intent, ADDGROUPMEMBER);
			overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
		} else if (position == 1) {
			if (memberAdapter == null)
				return;
			memberAdapter.delEnabled = !memberAdapter.delEnabled;
			delEnabled=!delEnabled;
			memberAdapter.notifyDataSetChanged();
		} else {
			// Grid positions are shifted by the two fixed cells, e.g. position 2 is itemsgroup[0].
			String personjid = itemsgroup.get(position - 2).getPersonjid();
			String currentPersonJid = EmApplication.getInstance().getUserId_2();
			// In delete mode a tap removes the member from the local list only; the local user can
			// never be removed this way.
			if (delEnabled == true && personjid != null && !personjid.equals(currentPersonJid)) {
				PersonInfo localUserInfo = (PersonInfo) EmMainActivity.mapRoster.get(currentPersonJid);
				if (localUserInfo != null) {
					operatorName = localUserInfo.getName();
				}
				itemsgroup.remove(position - 2);
				memberAdapter.notifyDataSetChanged();
			} else {
				// Outside delete mode, or for the local user, the tap opens that person's vcard
				// screen.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("jid", personjid);
				bundle.putString("currentJid", currentJid);
				bundle.putInt("currentType", currentType);
				bundle.putInt("backtype", 0);
				// currentJid and currentType are handed over once and then cleared.
				currentJid = null;
				currentType = 0;
				intent.putExtras(bundle);
				intent.setClass(this, EmVCardActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
			}
		}
	}

	@Override
	public void showGroupInvitation(EmGroup group) {
		// Only invitation results for this group with a condition set are reported, naming the
		// invitee.
		if (group != null) {
			String group_id = group.groupid;
			if (group_id != null && group_id.equals(gid)) {
				String conditions = group.condition;
				String name = group.invitation.InviteeNick;
				if (conditions != null) {
					runOnUiThread(new ProcessCreateGroupErrorRunable(conditions, name));
				}
			}

		}
	}

	@Override
	public void handleGroupId(String groupId, String errorString) {
		// On success the id is kept and the name is set, which leads to groupStateChangeGroupName;
		// the proclamation is sent only when not empty. An empty id shows the error instead.
		if (!TextUtils.isEmpty(groupId)) {
			gid = groupId;
			EmGroupStateManager.getInstance().setGroupName(groupId, groupName, operatorName);
			if (!TextUtils.isEmpty(groupPublic))
				EmGroupStateManager.getInstance().setGroupPublicText(gid, groupPublic, operatorName);
		} else {
			runOnUiThread(new ProcessCreateGroupErrorRunable(errorString, null));
		}
	}

	/**
	 * Checks run in order: network, online state, then members and name. With a name but an empty
	 * member list nothing happens; only an empty name shows a toast.
	 */
	public void createGroup() {
		if (!NetworkChecker.isNetworkConnected(this)) {
			CustomDialogFactory.showCommonNoticeDialog(this,
					getString(R.string.prompt),
					getString(R.string.must_connection_wifi),
					getString(R.string.affirm), null);
		} else {
			if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
				EmMainActivity.PromptToReLogin(this);
			} else {
				if (itemsgroup.size() > 0 && !groupNameView.getText().toString().equals("")) {
					groupName = groupNameView.getText().toString();
					groupPublic = grouppublicView.getText().toString();
					// The id arrives later through handleGroupId.
					EmGroupResultManager.getInstance().getGroupId();
				} else if (groupNameView.getText().toString().equals("")) {

					Toast.makeText(getApplicationContext(), R.string.create_groupname_empty, Toast.LENGTH_SHORT).show();

				}
			}
		}

	}

	/**
	 * Turns a server condition string into a long toast; any other value, including
	 * group-admin-max, shows nothing.
	 */
	private class ProcessCreateGroupErrorRunable implements Runnable {
		private String	errorString;
		private String	nameString;

		public ProcessCreateGroupErrorRunable(String error, String nick) {
			errorString = error;
			nameString = nick;
		}

		@Override
		public void run() {
			if (errorString.equals("group-user-max")) {
				Toast.makeText(EmApplication.getInstance(), R.string.group_user_max, Toast.LENGTH_LONG).show();
			} else if (errorString.equals("create-group-max")) {
				Toast.makeText(EmApplication.getInstance(), R.string.create_group_max, Toast.LENGTH_LONG).show();
			} else if (errorString.equals("joined-group-max")) {
				// Prefixes the invitee's nick when one was given, e.g. a nick plus the
				// joined-group-max text.
				String s = (TextUtils.isEmpty(nameString) ? "" : nameString)
						+ EmApplication.getInstance().getResources().getString(R.string.joined_group_max);
				Toast.makeText(EmApplication.getInstance(), s, Toast.LENGTH_LONG).show();
			} else if (errorString.equals("group-admin-max")) {
			}
		}
	}

}
