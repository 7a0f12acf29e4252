/*
 * Settings screen for one group, chosen by the gid extra. It shows the group name and member count
 * and switches whether the group's messages are received and shown. It also opens the member list
 * and history, clears the group's local chat history, and leaves the group. State is shared with
 * other screens through the static EmMainActivity.mapGroup and mapRoster and through the instances
 * of EmContactActivity, EmSessionActivity and the chat activities. Server changes go through
 * EmNetManager, and a RemoteException ends the step before local state is changed. The recv field
 * mirrors the on/off switch image, and uiHandler closes the loading popup used while history is
 * cleared.
 */
package com.em.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.common.EmActivity;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.CommonDialog;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;

public class EmGroupSetActivity extends EmActivity implements View.OnTouchListener, View.OnClickListener {
  String title;
  String gid;
  /**
   * True when the switch shows on. It is set in onCreate and flipped only after a successful
   * server call in the recvgroup branch.
   */
  boolean recv;
  Handler uiHandler;
  /**
   * Taken from the intent, passed on to EmGroupMemberActivity, then reset to null and 0.
   */
  String currentJid = null;
  int currentType = 0;
  /**
   * Loading popup shown while history is deleted; uiHandler dismisses it.
   */
  private PopupWindow commonPopup = null;
  private boolean couldBack = true;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.newgroupset);
    // The intent must carry extras; Bundle.getInt gives 0 when currentType is absent.
    final Bundle bundle = this.getIntent().getExtras();
    gid = bundle.getString("gid");
    currentJid = bundle.getString("currentJid");
    currentType = bundle.getInt("currentType");

    // If the group is no longer cached, e.g. after leaving it, the screen closes before any view
    // is set up.
    GroupInfo gi = EmMainActivity.mapGroup.get(gid);
    if (gi == null) {
      finish();
      return;
    }
    title = gi.getName();
    TextView btnback = (TextView) findViewById(R.id.btnback);

    btnback.setOnClickListener(this);
    btnback.setOnTouchListener(this);

    btnback.setVisibility(View.VISIBLE);

    TextView titleView = (TextView) findViewById(R.id.groupname);
    titleView.setText(title);

    // The R.string.members format receives the member count gi.sum.
    String string = String.format(getResources()
            .getString(R.string.members), gi.sum);
    ((TextView) findViewById(R.id.groupmember)).setText(string);

    // 消息设置
    RelativeLayout reloadButtonOne = (RelativeLayout) findViewById(R.id.recvgroup);
    reloadButtonOne.setClickable(true);
    reloadButtonOne.setOnClickListener(this);

    // 成员
    RelativeLayout reloadButtonFour = (RelativeLayout) findViewById(R.id.idgroupmember);
    reloadButtonFour.setClickable(true);
    reloadButtonFour.setOnClickListener(this);
    // 记录消息
    RelativeLayout reloadButtonFive = (RelativeLayout) findViewById(R.id.idhistory);
    reloadButtonFive.setClickable(true);
    reloadButtonFive.setOnClickListener(this);
    // 清除消息
    RelativeLayout reloadButtonSix = (RelativeLayout) findViewById(R.id.idclearhistory);
    reloadButtonSix.setClickable(true);
    reloadButtonSix.setOnClickListener(this);
    //退出群
    findViewById(R.id.ll_quit_group).setOnClickListener(this);
    btnback.setOnClickListener(this);

    String rcvmsgstate = gi.getRcvMsgSet();
    ImageView imgrecvgroupmsg = (ImageView) findViewById(R.id.imgrecvgroupmsg);
    // Unlike the list screen, any non-null setting other than "OPT_RECV_AND_SHOW" counts as off
    // here. A null setting is on unless group messages are off globally.
    if ((rcvmsgstate != null && !rcvmsgstate.equals("OPT_RECV_AND_SHOW")) || !IndividualSetting
            .getInstance().getGroupMsg()) {
      recv = false;
      imgrecvgroupmsg.setImageResource(R.drawable.keyboard_switch_off);
    } else {
      recv = true;
      imgrecvgroupmsg.setImageResource(R.drawable.keyboard_switch_on);
    }


    uiHandler = new Handler() {
      public void handleMessage(Message msg) {
        // 921 is the only code handled; any other message does nothing.
        if (msg.what == 921) {
          if (commonPopup != null) {
            commonPopup.dismiss();
          }
        }
      }
    };

  }

  /**
   * 返回上个页面
   */
  private void goBack(){
    // Resetting these means nothing stale is kept if the activity object is reused.
    currentJid = null;
    currentType = 0;
    finish();
    overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
  }

  public void onClick(View v) {
    Intent intent = new Intent();
    Bundle bundle;
    switch (v.getId()) {
      case R.id.btnback:
        goBack();
        break;

      // 成员
      case R.id.idgroupmember:
    	  // The fields are copied into the bundle and then reset, so a later tap passes null and 0
    	  // to the member screen.
    	  bundle = new Bundle();
           
           bundle.putString("gid", gid);
           bundle.putString("currentJid", currentJid);
           bundle.putInt("currentType", currentType);
           bundle.putString("gid", gid);
           intent.putExtras(bundle);
           currentJid = null;
           currentType = 0;
           intent.setClass(EmGroupSetActivity.this, EmGroupMemberActivity.class);
           startActivity(intent);
           
           overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
           break;
      // 记录消息
      case R.id.idhistory:
        // Type 1 marks a group chat, the same type used when deleting this group's history rows.
        // The result comes back under request code 1.
        bundle = new Bundle();
        bundle.putString("jid", gid);
        bundle.putInt("type", 1);
        bundle.putBoolean("showsync", true);
        intent.putExtras(bundle);
        intent.setClass(EmGroupSetActivity.this, EmChatHistoryActivity.class);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
        break;
      // 清除消息
      case R.id.idclearhistory:

        String gDelhistoryTxt = getString(R.string.makesuredeletehistorybegin).toString() + title + getString(R.string.makesuredeletehistoryend).toString();
        AlertDialog dialogClearHistory = new AlertDialog.Builder(this).setTitle(R.string.deleteprompt)
                .setMessage(R.string.delete_history_confirm)
                .setCancelable(true)
                .setPositiveButton(R.string.delete_history_yes,
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                            // The loading popup is anchored to the clear-history row. The deletion
                            // runs in the AsyncTask off the UI thread, and the confirm dialog is
                            // dismissed as soon as the task starts.
                            final CommonDialog common = new CommonDialog(EmGroupSetActivity.this);
                            commonPopup = common.createPopupWindow(findViewById(R.id.idclearhistory), R.layout.popup_loading, true);
                            View view = commonPopup.getContentView();
                            final ImageView imageChatHistory = (ImageView) view.findViewById(R.id.image_delete_chat_history);
                            final ProgressBar progerssChatHistory = (ProgressBar) view.findViewById(R.id.progerss_delete_chat_history);
                            final TextView deleteTitle = (TextView) view.findViewById(R.id.title_delete_chat_history);
                            new AsyncTask<String, Integer, Boolean>() {
                              @Override
                              protected Boolean doInBackground(String... params) {
                                try {
                                  // Any exception from the deletion is reported as false instead
                                  // of being thrown.
                                  EmChatHistoryDbAdapter.getInstance().delDatabaseItemByJid(gid, 1);
                                  couldBack = false;
                                  return true;
                                } catch (Exception e) {
                                  return false;
                                }

                              }

                              // Runs on the UI thread. Open chat screens get message 100 whether
                              // or not the deletion worked. The progress bar is then swapped for a
                              // success or failure icon, and the popup is handed to
                              // timerContorlPopupWindow with this activity's handler and 1000.
                              protected void onPostExecute(Boolean result) {
                                if (EmContactChatActivity.getInstance() != null) {
                                  Message message = new Message();
                                  message.what = 100;
                                  EmContactChatActivity.getInstance().uiHandler.sendMessage(message);
                                }
                                if (EmSmsChatActivity.instance != null) {
                                  Message message = new Message();
                                  message.what = 100;
                                  EmSmsChatActivity.uiHandler.sendMessage(message);
                                }
                                couldBack = true;
                                if (result) {
                                  imageChatHistory
                                          .setImageDrawable(getResources().getDrawable(R.drawable.popup_clear_success));
                                  deleteTitle.setText(R.string.deleted_success);
                                } else {
                                  imageChatHistory
                                          .setImageDrawable(getResources().getDrawable(R.drawable.popup_clear_fail));
                                  deleteTitle.setText(R.string.deleted_fail);
                                }
                                imageChatHistory.setVisibility(View.VISIBLE);
                                progerssChatHistory.setVisibility(View.GONE);
                                common.timerContorlPopupWindow(uiHandler, 1000);
                              }
                            }.execute();
                            dialog.dismiss();

                          }

                        })
                .setNegativeButton(R.string.delete_history_no,
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {

                          }
                        }).create();
        dialogClearHistory.setCanceledOnTouchOutside(true);
        dialogClearHistory.show();
        break;
      case R.id.ll_quit_group:
        AlertDialog dialog = new AlertDialog.Builder(EmGroupSetActivity.this)
                .setTitle(R.string.prompt)
                .setMessage(R.string.is_quit_group)
                .setCancelable(true)
                .setPositiveButton(R.string.affirm,
                        new DialogInterface.OnClickListener() {
                          // Leaving the group happens in this order: the server is told, then the
                          // local database rows, the mapGroup entry and the session list entry are
                          // removed, and the contact screen is updated if it is open. A
                          // RemoteException from the server call ends the leave, so nothing is
                          // removed locally. The nickname sent comes from the group's mapNickname,
                          // looked up by the user's id.
                          public void onClick(DialogInterface dialog, int whichButton) {
                            // 退群
                            // 发送消息到服务器
                            GroupInfo gi = (GroupInfo) EmMainActivity.mapGroup.get(gid);
                            try {
                              EmNetManager.getInstance().exitGroup(gid, gi.mapNickname
                                      .get(EmApplication.getInstance().getUserId_2()), gi.getName());
                            } catch (RemoteException e) {
                              // The leave stops here, so the group stays in mapGroup, the database
                              // and the session list.
                              return;
                            }
                            // 删除群组数据库
                            EmChatHistoryDbAdapter.getInstance(EmGroupSetActivity.this).delGroupInfoByGid(gid);
                            // 删除群组缓存
                            EmMainActivity.mapGroup.remove(gid);
                            // 删除列表缓存
                            EmSessionActivity.instance.delSession(EmMainActivity.RECORDTYPE.GROUP, gid);
                            if (EmContactActivity.getInstance() != null) {
                              EmContactActivity.getInstance().delGroup(gid);
                            }
                            goBack();
                          }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                          }
                        })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        break;
      // 消息设置
      case R.id.recvgroup:
        // Changing the setting needs a connection; when offline the user is prompted to log in
        // again.
        if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
                .ordinal()) {

          // When group messages are off globally and this group is off, the user must first
          // confirm turning group messages on for all groups. The change is made both on the
          // server and in IndividualSetting before this group's own setting is sent.
          if (!IndividualSetting.getInstance().getGroupMsg() && !recv) {
            AlertDialog dialogRecv = new AlertDialog.Builder(EmGroupSetActivity.this).setTitle(getString(R.string.openrecvallgroupmsg).toString())
                    .setCancelable(true)
                    .setMessage(getString(R.string.openrecvallgroupmsgthen).toString())
                    .setPositiveButton(R.string.affirm,
                            new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                  // 设置所有群组的新消息提醒
                                  EmNetManager.getInstance().setAllGroupMsgRecv(true);
                                  IndividualSetting.getInstance().setGroupMsg(true);

                                  // The name sent is the user's display name from mapRoster, or
                                  // the user id when the roster has no entry.
                                  String userID = EmApplication.getInstance().getUserId_2();
                                  String roster = userID;

                                  if (EmMainActivity.mapRoster.get(userID) != null) {
                                    roster = EmMainActivity.mapRoster.get(userID).getName();
                                  }
                                  // The request asks for the opposite of the current state: recv
                                  // false sends "OPT_RECV_AND_SHOW", recv true sends
                                  // "OPT_RECV_NO_SHOW".
                                  if (!recv) {
                                    EmNetManager.getInstance().setMsgRecvSet(
                                            userID, roster, gid, "OPT_RECV_AND_SHOW");
                                  } else {
                                    EmNetManager.getInstance().setMsgRecvSet(userID, roster, gid,
                                            "OPT_RECV_NO_SHOW");
                                  }

                                  EmMainActivity.mapGroup.get(gid)
                                          .setRcvMsgSet("OPT_RECV_AND_SHOW");
                                  // recv flips only when every call above returned. A
                                  // RemoteException returns with recv, the cache and the switch
                                  // image unchanged.
                                  recv = !recv;
                                } catch (RemoteException e) {
                                  return;
                                }
                                // The cached GroupInfo and the switch image follow recv.
                                GroupInfo gi = EmMainActivity.mapGroup.get(gid);
                                if (recv) {
                                  gi.setRcvMsgSet("OPT_RECV_AND_SHOW");

                                } else {
                                  gi.setRcvMsgSet("OPT_RECV_NO_SHOW");
                                }
                                EmMainActivity.mapGroup.put(gid, gi);
                                ImageView imgrecv = (ImageView) findViewById(R.id.imgrecvgroupmsg);
                                if (recv) {
                                  imgrecv.setImageResource(R.drawable.keyboard_switch_on);
                                } else {
                                  imgrecv.setImageResource(R.drawable.keyboard_switch_off);
                                }
                                // Lets an open contact screen redraw its group list with the new
                                // blocked state.
                                if (EmContactActivity.getInstance() != null) {
                                  EmContactActivity.getInstance().resetGroupList();
                                }
                              }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int whichButton) {

                              }
                            }).create();
            dialogRecv.setCanceledOnTouchOutside(true);
            dialogRecv.show();
          } else {
            // Toggles the setting directly, without confirmation. Example: recv true sends
            // "OPT_RECV_NO_SHOW", then recv becomes false, the cache holds "OPT_RECV_NO_SHOW" and
            // the switch shows off.
            String userID = EmApplication.getInstance().getUserId_2();
            String roster = userID;
            if (EmMainActivity.mapRoster.get(userID) != null) {
              roster = EmMainActivity.mapRoster.get(userID).getName();
            }

            try {
              if (!recv) {
                EmNetManager.getInstance().setMsgRecvSet(userID, roster, gid, "OPT_RECV_AND_SHOW");
              } else {
                EmNetManager.getInstance().setMsgRecvSet(userID, roster, gid, "OPT_RECV_NO_SHOW");
              }
              // This value is replaced below once recv has flipped, so the cache ends up matching
              // the new state.
              EmMainActivity.mapGroup.get(gid).setRcvMsgSet("OPT_RECV_AND_SHOW");

              recv = !recv;
            } catch (RemoteException grouperror) {
              return;
            }
            GroupInfo gi = EmMainActivity.mapGroup.get(gid);
            if (recv) {
              gi.setRcvMsgSet("OPT_RECV_AND_SHOW");
            } else {
              gi.setRcvMsgSet("OPT_RECV_NO_SHOW");
            }

            EmMainActivity.mapGroup.put(gid, gi);
            ImageView imgrecv = (ImageView) findViewById(R.id.imgrecvgroupmsg);
            if (recv) {
              imgrecv.setImageResource(R.drawable.keyboard_switch_on);
            } else {
              imgrecv.setImageResource(R.drawable.keyboard_switch_off);
            }
            if (EmContactActivity.getInstance() != null) {
              EmContactActivity.getInstance().resetGroupList();
            }
          }
        } else {
          EmMainActivity.PromptToReLogin(EmGroupSetActivity.this);
        }

        break;
      default:
        break;
    }
  }

  /**
   * HOME is turned into a launcher intent. BACK goes through goBack so the stored jid and type are
   * cleared.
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

  /**
   * Returning false lets the back button's click still fire.
   */
  public boolean onTouch(View v, MotionEvent event) {
    return false;
  }
}
