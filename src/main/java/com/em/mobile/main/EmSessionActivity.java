/*
 * Keeps EmMainActivity.itemssessionList in step with three sources: rows read from the local
 * "session" table on a worker thread, batches and deletions from EmSessionListManager through the
 * SessionListListener callbacks, and messages that other screens post to uiHandler. Every change
 * to the rows happens on the UI thread, and each pass over the list or structural change to it
 * takes the list's lock. After a change the code recounts unread sessions into
 * EmMainActivity.newsession and redraws the adapter. onCreate must run first, because the handlers
 * and callbacks all use the adapter it creates.
 */
package com.em.mobile.main;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMainActivity.RECORDTYPE;
import com.em.mobile.EmSmsChatActivity;
import com.em.mobile.R;
import com.em.mobile.aidl.EmSession;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.bean.AtMsgInfo;
import com.em.mobile.common.EmActivity;
import com.em.mobile.interfaceimpl.modle.EmSessionListManager;
import com.em.mobile.interfaceimpl.modle.EmSessionManager;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmVCardInterface;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmSessionAdapter;
import com.em.mobile.widget.CustomDialogFactory;

import org.jivesoftware.smack.packet.Message.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The session tab: one row per conversation from the local store (table "session") and from
 * the server's session list (net263:session:list), newest first, with unread counts, drafts and
 * pending @-mentions. The rows live in EmMainActivity.itemssessionList. A tap opens the chat.
 *
 * uiHandler codes: 256 reload all rows, 260 relogin prompt, 261 (= 0x105) a chat was closed or
 * cleared (jid, isMessageDel), 263 last message changed (jid, chatjid, content, calltype,
 * sessionTitle), 0x111 an avatar changed.
 */
public class EmSessionActivity extends EmActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, EmSessionListManager.SessionListListener {

	/**
	 * handleUiMessage treats this code as "reload every row from the store".
	 */
	public static final int REFRESH_LIST = 256;

	/**
	 * Other classes reach the live tab through this field. onDestroy clears it only while it still
	 * points at this instance, so a newer instance is not wiped.
	 */
	public static EmSessionActivity instance = null;
	public Handler uiHandler;
	/**
	 * Each vCard result delivered to this binder stub makes the adapter refresh.
	 */
	public EmVCardInterface VCardResultImpl = new VCardResultImpl();

	private ListView listView;
	private EmSessionAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.em_session_list);
		instance = this;
		// new Handler() binds to the looper of the thread that runs onCreate, which is the main
		// thread, so handleUiMessage always runs on the UI thread; uiHandler is null until this
		// line.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				handleUiMessage(msg);
			}
		};
		listView = (ListView) findViewById(R.id.session_list);
		listView.setEmptyView(findViewById(R.id.session_empty));
		adapter = new EmSessionAdapter(this, EmMainActivity.itemssessionList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The adapter is told the scroll state, and one redraw follows when the list comes
				// to rest.
				adapter.scrollState = scrollState;
				if (scrollState == SCROLL_STATE_IDLE) {
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				adapter.firstVisibleItem = firstVisibleItem;
				// Index of the last visible row: for example, first row 10 with 6 rows visible
				// gives 15.
				adapter.lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
			}
		});
		// The listener is registered before requestServerSessions starts, so the reply to that
		// request reaches onSessionListUpdated.
		EmSessionListManager.getInstance().registerSessionListListener(this);
		loadSessions();
		requestServerSessions();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Together with the call in onCreate, a first start reads the table twice.
		loadSessions();
	}

	@Override
	protected void onDestroy() {
		EmSessionListManager.getInstance().removeSessionListListener(this);
		if (adapter != null) {
			adapter.cancel();
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/** BACK leaves the app in the background so the main screen stays alive. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	void handleUiMessage(Message msg) {
		// Only codes 261 and 263 read this bundle.
		Bundle data = msg.getData();
		switch (msg.what) {
		case REFRESH_LIST:
			loadSessions();
			break;
		case 260:
			EmMainActivity.PromptToReLogin(this);
			break;
		case 261: {
			// A chat screen was closed (also sent as 0x105 by EmVCardActivity): its messages are
			// read; with isMessageDel the emptied conversation is dropped.
			String jid = data.getString("jid");
			// A message without a jid changes nothing, not even the unread badge.
			if (jid == null) {
				break;
			}
			// find matches ids exactly, so removeRow runs only when some row's id equals jid.
			EmSession s = find(jid);
			if (s != null) {
				if (data.getBoolean("isMessageDel", false)) {
					removeRow(jid);
				} else {
					s.setmUnreadMsgCount("0");
				}
			}
			// Any pending @-mention for the jid is dropped even when no row matched.
			EmMainActivity.atInfoList.remove(jid);
			countUnread();
			adapter.notifyDataSetChanged();
			break;
		}
		case 263: {
			// find gives null for a missing jid, so such a message only redraws.
			EmSession s = find(data.getString("jid"));
			if (s != null) {
				s.setmLastSessionContent(data.getString("content"));
				// content is always overwritten, even with null; the other three fields change
				// only when they are present.
				if (data.getString("chatjid") != null) {
					s.setChatJid(data.getString("chatjid"));
				}
				if (data.getString("calltype") != null) {
					s.setSessionCallType(data.getString("calltype"));
				}
				if (data.getString("sessionTitle") != null) {
					s.setSessionTitle(data.getString("sessionTitle"));
				}
			}
			adapter.notifyDataSetChanged();
			break;
		}
		case 0x111:
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/** Reads the rows of the local store off the UI thread, then shows them newest first. */
	private void loadSessions() {
		// Each call starts its own thread, and each finished load replaces the whole list, so when
		// loads overlap the last one to finish decides what is shown.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<EmSession> rows = readStoredSessions();
				// null means no signed-in owner id, and the shown list is left unchanged.
				if (rows == null) {
					return;
				}
				for (EmSession s : rows) {
					int t = s.getSessionType();
					int unread = parseInt(s.getmUnreadMsgCount());
					// Only group and discussion rows with unread messages look up @-mentions, and
					// for each room only the first entry the store returns is kept.
					if (unread > 0 && (t == Type.groupchat.ordinal() || t == Type.discussion.ordinal())) {
						List<AtMsgInfo> at = EmChatHistoryDbAdapter.getInstance().getAtInfoByRoomId(s.getmSessionId());
						if (at != null && at.size() > 0) {
							EmMainActivity.atInfoList.put(s.getmSessionId(), at.get(0));
						}
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The list is swapped in one step under its lock, so find and countUnread
						// never see it half filled. Rows added earlier from the server are
						// replaced by the stored rows.
						synchronized (EmMainActivity.itemssessionList) {
							EmMainActivity.itemssessionList.clear();
							EmMainActivity.itemssessionList.addAll(rows);
						}
						countUnread();
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	private static List<EmSession> readStoredSessions() {
		// Rows are filtered by this owner id, so sessions stored for another account are not read.
		String owner = EmApplication.getInstance().getUserId_2();
		if (TextUtils.isEmpty(owner)) {
			return null;
		}
		List<EmSession> list = new ArrayList<EmSession>();
		Cursor c = null;
		try {
			c = EmChatHistoryDbAdapter.getInstance().getDB().query("session", null, "ownerid=?",
					new String[] { owner }, null, null, null);
			while (c.moveToNext()) {
				EmSession s = new EmSession();
				s.setmSessionId(c.getString(c.getColumnIndex("jid")));
				String chattype = c.getString(c.getColumnIndex("chattype"));
				// Maps the stored chattype to a session kind: "GROUP" gives groupchat, "DISCUSS"
				// gives discussion, "SMS" gives sms, and anything else, null included, gives chat.
				s.setmSessionType("GROUP".equals(chattype) ? "groupchat" : "DISCUSS".equals(chattype) ? "discussion"
						: "SMS".equals(chattype) ? "sms" : "chat");
				s.setSessionType(c.getInt(c.getColumnIndex("type")));
				// The stored date text becomes a millisecond string, which sortByTime later
				// parses.
				s.setmLastMsgTime(EmChatHistoryDbAdapter.toMillis(null, c.getString(c.getColumnIndex("date"))));
				s.setmLastSessionContent(c.getString(c.getColumnIndex("sessioncontent")));
				s.setmSessionName(c.getString(c.getColumnIndex("sessionname")));
				s.setChatJid(c.getString(c.getColumnIndex("chatjid")));
				s.setmUnreadMsgCount(String.valueOf(c.getInt(c.getColumnIndex("unreadmsg"))));
				s.setSessionCallType(c.getString(c.getColumnIndex("calltype")));
				s.setSessionTitle(c.getString(c.getColumnIndex("sessiontitle")));
				list.add(s);
			}
		} catch (Exception e) {
			// After a failed query, the rows read before the failure are still sorted and
			// returned.
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		sortByTime(list);
		return list;
	}

	private static void sortByTime(List<EmSession> list) {
		java.util.Collections.sort(list, new java.util.Comparator<EmSession>() {
			@Override
			public int compare(EmSession a, EmSession b) {
				long ta = parseLong(a.getmLastMsgTime());
				long tb = parseLong(b.getmLastMsgTime());
				// Sorts newest first: with times 5 and 9, compare(5, 9) gives 1, so 9 comes first.
				// Unparsable times count as 0 and sink to the end.
				return ta < tb ? 1 : ta > tb ? -1 : 0;
			}
		});
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			// Any failure, null input included, gives 0.
			return 0;
		}
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/** newsession = sessions with unread messages; the main screen redraws its badge (273). */
	private void countUnread() {
		int n = 0;
		synchronized (EmMainActivity.itemssessionList) {
			for (EmSession s : EmMainActivity.itemssessionList) {
				// Counts sessions, not messages: two rows with 3 and 1 unread give 2.
				if (parseInt(s.getmUnreadMsgCount()) > 0) {
					n++;
				}
			}
		}
		EmMainActivity.newsession = n;
		EmMainActivity.uiHandler.sendEmptyMessage(273);
	}

	private static EmSession find(String jid) {
		if (jid == null) {
			return null;
		}
		synchronized (EmMainActivity.itemssessionList) {
			for (EmSession s : EmMainActivity.itemssessionList) {
				if (jid.equals(s.getmSessionId())) {
					return s;
				}
			}
		}
		return null;
	}

	private void removeRow(String jid) {
		synchronized (EmMainActivity.itemssessionList) {
			Iterator<EmSession> it = EmMainActivity.itemssessionList.iterator();
			while (it.hasNext()) {
				String id = it.next().getmSessionId();
				// A row matches either exactly or by the part of its id before '@', so jid "u1"
				// removes both "u1@a" and "u1@b".
				if (jid.equals(id) || (id != null && id.split("@")[0].equals(jid))) {
					it.remove();
				}
			}
		}
	}

	/** Asks the server for sessions changed since the last sync (net263:session:list). */
	private void requestServerSessions() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (EmNetManager.getInstance() != null) {
						// The time saved by the last onSessionListUpdated, or "0" when none has
						// been saved.
						String time = EmChatHistoryDbAdapter.getInstance().getUserSettings("SessionUpdateTime", "0");
						EmNetManager.getInstance().updateSessionList(time);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/** Removes a group or discussion session (the user left it). */
	public void delSession(RECORDTYPE type, final String id) {
		if (id == null) {
			return;
		}
		removeRow(id);
		EmMainActivity.atInfoList.remove(id);
		if (EmMainActivity.emDraftList != null) {
			EmMainActivity.emDraftList.remove(id);
		}
		// The stored row is deleted on a worker thread, after the row on screen is already gone.
		new Thread(new Runnable() {
			@Override
			public void run() {
				EmChatHistoryDbAdapter.getInstance().deleteSessionItem(id);
			}
		}).start();
		countUnread();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EmSession session = (EmSession) adapter.getItem(position);
		final String jid = session.getmSessionId();
		int unread = parseInt(session.getmUnreadMsgCount());
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if ("sms".equals(session.getmSessionType())) {
			// a phone contact's session is keyed by its id (EmMainActivity 324): its row gives the number
			String no = jid;
			synchronized (EmMainActivity.itemsunion) {
				for (HashMap<String, Object> row : EmMainActivity.itemsunion) {
					// When several rows match, the last one's phone is used; with no match, the
					// session id itself is sent as the number.
					if (jid.equals(row.get("id"))) {
						bundle.putString("id", jid);
						no = (String) row.get("phone");
					}
				}
			}
			bundle.putString("no", no);
			intent.setClass(this, EmSmsChatActivity.class);
		} else {
			int t = session.getSessionType();
			// a stored row keeps its kind in the chat type ("groupchat", "discussion"); its int type may be 0
			String kind = session.getmSessionType();
			// Either the int type or the kind string picks the chat type, group being tested
			// first: 1 for a group, 5 for a discussion, 0 otherwise.
			int chatType = t == Type.groupchat.ordinal() || "groupchat".equals(kind) ? 1
					: t == Type.discussion.ordinal() || "discussion".equals(kind) ? 5 : 0;
			bundle.putString("jid", jid);
			bundle.putInt("type", chatType);
			bundle.putString("name", session.getmSessionName());
			bundle.putString("who", "session");
			bundle.putString("callType", session.getSessionCallType());
			bundle.putBoolean("unRead", unread > 0);
			bundle.putInt("unread_count", unread);
			if (chatType == 5) {
				bundle.putString("guid", jid);
			}
			intent.setClass(this, EmContactChatActivity.class);
		}
		intent.putExtras(bundle);
		// The count is cleared in memory first so the badge drops at once; the store is updated
		// later on a worker thread.
		if (unread > 0) {
			session.setmUnreadMsgCount("0");
			new Thread(new Runnable() {
				@Override
				public void run() {
					EmChatHistoryDbAdapter.getInstance().clearSessionItemMsgNum(jid);
				}
			}).start();
			countUnread();
		}
		startActivity(intent);
		// The slide animation is applied through the main activity, and only when it exists.
		if (EmMainActivity.instance != null) {
			EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
		}
	}

	/** Long press: delete the conversation row after a confirmation. */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final EmSession session = (EmSession) adapter.getItem(position);
		CustomDialogFactory.showCommonDialog(this, getString(R.string.prompt),
				getString(R.string.main_delete_session), getString(R.string.confirm),
				getString(R.string.cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						delSession(EmMainActivity.RECORDTYPE.PERSON, session.getmSessionId());
						// the server's session list drops it too (net263:session:delete), keyed as in the chat settings
						String id = session.getmSessionId();
						int index = id == null ? -1 : id.indexOf("@chat.example");
						EmSessionManager.getInstance().deleteSessionFromServer(index != -1 ? id.substring(0, index) : id);
					}
				}, null);
		return true;
	}

	// ---------------------------------------------------------------- server session list
	@Override
	public void onSessionListUpdated(final List<EmSession> list, final String nextUpdateTime) {
		// The sync time is saved before the null check, so even an empty answer moves the starting
		// point of the next request forward.
		if (!TextUtils.isEmpty(nextUpdateTime)) {
			EmChatHistoryDbAdapter.getInstance().updateUserSettings("SessionUpdateTime", nextUpdateTime);
		}
		if (list == null) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (EmSession s : list) {
					if (s.getmSessionId() == null) {
						continue;
					}
					// A server row replaces the existing row with the same id and keeps the old
					// name when its own name is empty. removeRow also drops rows whose id before
					// '@' equals this id.
					EmSession old = find(s.getmSessionId());
					if (old != null) {
						removeRow(s.getmSessionId());
						if (TextUtils.isEmpty(s.getmSessionName())) {
							s.setmSessionName(old.getmSessionName());
						}
					}
					synchronized (EmMainActivity.itemssessionList) {
						EmMainActivity.itemssessionList.add(s);
					}
				}
				synchronized (EmMainActivity.itemssessionList) {
					// The list is sorted once, after all inserts, so the new rows take their place
					// by time.
					sortByTime(EmMainActivity.itemssessionList);
				}
				countUnread();
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** The session was read elsewhere: its unread count is cleared. */
	@Override
	public void handleSessionClean(final String cleanId, String cleanTime) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EmSession s = find(cleanId);
				// An unknown id changes nothing, the badge included.
				if (s != null) {
					s.setmUnreadMsgCount("0");
					EmMainActivity.atInfoList.remove(cleanId);
					countUnread();
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onSessionDeleted(final String sessionId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null id changes nothing; otherwise the row is removed as removeRow matches it,
				// by exact id or by the part before '@'.
				if (sessionId != null) {
					removeRow(sessionId);
					countUnread();
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/** vCards of session rows: the adapter redraws in batches. */
	class VCardResultImpl extends EmVCardInterface.Stub {
		@Override
		public void HandleVCardInfo(EmVCard vcard, String tag) throws RemoteException {
			// The adapter is still null when a result arrives before onCreate has set it, and such
			// a result is dropped.
			if (adapter != null) {
				adapter.refresh();
			}
		}
	}
}
