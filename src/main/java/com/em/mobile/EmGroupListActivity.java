/*
 * Lists every group in EmMainActivity.mapGroup and opens a group's card or settings screen from a
 * row. Each row is a HashMap built from a GroupInfo with the keys type, number, name, groupinfo,
 * gid and isblock, and EmGroupAdapter renders the shared itemsgroup list. Other screens reach the
 * open activity through the static instance and call reset or delGroup to update rows in place. A
 * UPDATEGROUPLIST message to uiHandler rebuilds the whole list from mapGroup. The instance is set
 * in onCreate and cleared in goBack.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.aidl.EmSession;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmGroupAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EmGroupListActivity extends EmActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
    View.OnTouchListener {
  ListView lvGroup = null;
  RelativeLayout rlGroupTitle = null;
  /**
   * Backing list of the adapter; it is changed in place, so the adapter sees edits only after
   * notifyDataSetChanged.
   */
  List<HashMap<String, Object>> itemsgroup = new ArrayList<HashMap<String, Object>>();
  String gid;
  EmGroupAdapter listItemchatAdapter;
  /**
   * getInstance returns null before onCreate runs and after goBack has cleared it, so callers must
   * check for null.
   */
  private static EmGroupListActivity instance;

  public static EmGroupListActivity getInstance() {
    return instance;
  }

  /**
   * The only message code uiHandler acts on; any other code is ignored.
   */
  protected static final int UPDATEGROUPLIST = 0x100;

  /**
   * 用来刷新当前界面的handler
   */
  Handler uiHandler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Android requires window features to be requested before setContentView, so this order must
    // stay.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.grouplist);

    // 屏蔽底下提示
    findViewById(R.id.all_checked).setVisibility(View.GONE);
    rlGroupTitle = (RelativeLayout) findViewById(R.id.rl_group_title);
    rlGroupTitle.setOnTouchListener(this);
    rlGroupTitle.setOnClickListener(this);

    instance = this;
    lvGroup = (ListView) findViewById(R.id.grouplist);
    lvGroup.setOnItemClickListener(this);
    // The activity is also passed as the third argument; onClick expects views with id
    // departmentphotoImage to carry the group's gid as their tag.
    listItemchatAdapter = new EmGroupAdapter(this, itemsgroup, this);
    lvGroup.setAdapter(listItemchatAdapter);
    // 遍历所有群组
    for (Iterator it = EmMainActivity.mapGroup.keySet().iterator(); it.hasNext(); ) {
      HashMap<String, Object> map = new HashMap<String, Object>();
      String key = (String) it.next();
      GroupInfo value = EmMainActivity.mapGroup.get(key);
      String rcvmsgset = value.getRcvMsgSet();
      map.put("type", EmMainActivity.ITEMTYPE.GROUP.ordinal());
      // The member count is shown in brackets, e.g. sum 12 gives "(12)".
      map.put("number", String.format("(%d)", value.sum));
      map.put("name", value.getName());
      map.put("groupinfo", value);
      map.put("gid", value.getGroupId());
      // A row is blocked when the group's setting is one of the two no-show values, or when group
      // messages are switched off globally. Example: null setting with the global switch on gives
      // false; "OPT_RECV_AND_SHOW" with the global switch off gives true.
      if ((rcvmsgset != null && (rcvmsgset
          .equals("OPT_NO_RECV_NO_SHOW") || rcvmsgset
          .equals("OPT_RECV_NO_SHOW"))) || !IndividualSetting.getInstance()
          .getGroupMsg()) {
        map.put("isblock", true);
      } else {
        map.put("isblock", false);
      }
      itemsgroup.add(map);
    }
    listItemchatAdapter.notifyDataSetChanged();
    // back
    TextView btnback = (TextView) findViewById(R.id.btnback);
    btnback.setOnClickListener(this);

    // Built with no Looper argument, so it binds to the thread running onCreate, the UI thread. It
    // stays null until the end of onCreate.
    uiHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case UPDATEGROUPLIST:
            // Clearing before the rebuild drops rows for groups that are gone and adds rows for
            // new ones.
            itemsgroup.clear();
            // 遍历所有群组
            for (Iterator it = EmMainActivity.mapGroup.keySet().iterator();
                it.hasNext(); ) {
              HashMap<String, Object> map = new HashMap<String, Object>();
              String key = (String) it.next();
              GroupInfo value = EmMainActivity.mapGroup.get(key);
              String rcvmsgset = value.getRcvMsgSet();
              map.put("type", EmMainActivity.ITEMTYPE.GROUP.ordinal());
              map.put("number", String.format("(%d)", value.sum));
              map.put("name", value.getName());
              map.put("groupinfo", value);
              map.put("gid", value.getGroupId());
              if ((rcvmsgset != null && (rcvmsgset
                  .equals("OPT_NO_RECV_NO_SHOW") || rcvmsgset
                  .equals("OPT_RECV_NO_SHOW"))) || !IndividualSetting
                  .getInstance().getGroupMsg()) {
                map.put("isblock", true);
              } else {
                map.put("isblock", false);
              }
              itemsgroup.add(map);
            }
            listItemchatAdapter.notifyDataSetChanged();
            break;

          default:
            break;
        }
        super.handleMessage(msg);
      }
    };

  }
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
  }

  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  /**
   * Recomputes only isblock for the rows already present, using the same rule as onCreate; it
   * neither adds nor removes rows. The gid of each row must still be in mapGroup. The redraw is
   * posted to the UI thread so callers on other threads can use it.
   */
  public void reset() {
    for (HashMap<String, Object> hashMap : itemsgroup) {
      String gid = (String) hashMap.get("gid");
      GroupInfo groupInfo = (GroupInfo) EmMainActivity.mapGroup.get(gid);
      String recvmsgstate = groupInfo.getRcvMsgSet();
      // 消息已经屏蔽
      if ((recvmsgstate != null && (recvmsgstate
          .equals("OPT_NO_RECV_NO_SHOW") || recvmsgstate
          .equals("OPT_RECV_NO_SHOW"))) || !IndividualSetting.getInstance()
          .getGroupMsg()) {
        hashMap.put("isblock", true);
      } else {
        hashMap.put("isblock", false);
      }
    }
    runOnUiThread(new Runnable() {
      public void run() {
        listItemchatAdapter.notifyDataSetChanged();
      }
    });
  }

  /**
   * Removes the first row whose gid matches. The break right after remove stops the for-each
   * before its iterator moves on over the changed list. If nothing matches, the list is unchanged
   * but still redrawn.
   */
  public void delGroup(String gid) {
    for (HashMap<String, Object> hashMap : itemsgroup) {
      String hashMapgid = (String) hashMap.get("gid");
      if (hashMapgid.equals(gid)) {
        itemsgroup.remove(hashMap);
        break;
      }
    }
    runOnUiThread(new Runnable() {
      public void run() {
        listItemchatAdapter.notifyDataSetChanged();
      }
    });
  }

  /**
   * Opens EmGroupVCardActivity with jid set to the gid, who set to "grouplist" and type 1. If a
   * groupchat session whose id before "@" equals the gid already exists, e.g. "123@x" for gid
   * "123", it uses a plain startActivity. Otherwise it uses startActivityForResult with request
   * code 4.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

    String gid = (String) itemsgroup.get(position).get("gid");
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putString("jid", gid);
    bundle.putString("who", "grouplist");
    bundle.putInt("type", 1);

    // The session list is a shared static list, so it is locked while being walked.
    synchronized (EmMainActivity.itemssessionList) {
      for (EmSession cs : EmMainActivity.itemssessionList) {
        if (cs.getSessionType() == org.jivesoftware.smack.packet.Message.Type.groupchat.ordinal()) {
          String id = cs.getmSessionId().split("@")[0];
          if (gid.equals(id)) {
            intent.putExtras(bundle);
            intent.setClass(EmGroupListActivity.this, EmGroupVCardActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
            return;
          }
        }
      }
    }

    intent.putExtras(bundle);
    intent.setClass(EmGroupListActivity.this, EmGroupVCardActivity.class);
    startActivityForResult(intent, 4);
    overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
  }


  /**
   * Touching the title bar scrolls the list back to the first row. Returning false lets the click
   * still be delivered.
   */
  public boolean onTouch(View view, MotionEvent event) {
    switch (view.getId()) {
      case R.id.rl_group_title:
        if (lvGroup != null) {
          lvGroup.setSelection(0);
        }

        break;

      default:
        break;
    }
    return false;
  }

  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.btnback:
      goBack();
      break;
    case R.id.departmentphotoImage:
    	// Opening group settings needs a connection; when offline the user is prompted to log in
    	// again instead.
    	if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
                .ordinal()) {
            String gid = (String) v.getTag();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("gid", gid);
            intent.putExtras(bundle);
            intent.setClass(EmGroupListActivity.this, EmGroupSetActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.more_enter_right,R.anim.more_exit_left);
          } else {
            EmMainActivity.PromptToReLogin(this);
          }
    	 break;

    default:
      break;
  }
  }

  /**
   * 返回上个页面
   */
  private void goBack(){
    // Clearing the static reference stops other screens from updating rows of a finished activity.
    instance = null;
    finish();
    overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
  }

  /**
   * HOME is turned into a launcher intent. BACK goes through goBack so the instance is cleared and
   * the same exit animation plays.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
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


}
