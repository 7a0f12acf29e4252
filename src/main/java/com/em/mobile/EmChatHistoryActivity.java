/*
 * Shows the stored chat history of one conversation in pages of ten messages, opening on the
 * newest page. The conversation is a person, a group or a discussion, chosen by the int type in
 * the launching intent's extras. initData loads the whole history from the database adapter, works
 * out the page count and the time-separator map, then posts NOTIFYFORUI. uiHandler then slices the
 * page, rebinds the list, and sets each paging button's alpha and its enablebtns flag, which
 * onClick and onTouch check first. The sync button requests a week of roaming messages on a pool
 * thread; binder callbacks and download threads only post what codes back to uiHandler, which
 * reloads the list, refreshes rows or hides the sync banner.
 */
package com.em.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.aidl.EmCompanyAppButton;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.common.DiscussItem;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.file.FileUpload;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmRoamingMsgsInterface;
import com.em.mobile.service.aidl.EmVCardInterface;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatAdapter;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.ThreadPoolManager;
import com.em.mobile.widget.CustomDialogFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class EmChatHistoryActivity extends EmActivity implements AdapterView.OnItemLongClickListener, View.OnClickListener, View.OnTouchListener
{


	/**
	 * What code for a picture download: the message bundle carries "sqid" and "url", and the
	 * handler starts a YunapppicDownLoadThread with them.
	 */
	public static final int DOWNLOADFORYUNAPPPIC = 10003;
	/**
	 * What code posted by YunapppicDownLoadThread after it stores a picture; the handler only
	 * calls notifyDataSetChanged on the adapter.
	 */
	public static final int UPDATETOYUNAPPPIC = 10002;
	/**
	 * What code that rebuilds the shown page from currentpage and count; initData and each paging
	 * button post it instead of touching the list directly.
	 */
	public static final int NOTIFYFORUI = 10004;

	/**
	 * Binder callback for card replies; HandleVCardInfo fills roster cards or, for a userid not in
	 * the roster, mapTempVcard.
	 */
	public EmVCardResultImpl impl = new EmVCardResultImpl();
	/**
	 * Cards for users missing from the roster, keyed by userid; cleared in clean().
	 */
	public HashMap<String, EmVCard> mapTempVcard = new HashMap<String, EmVCard>();

	public String callType = null;
	/**
	 * Number of pages, rounded up: 23 messages give 3 pages. It is 0 when the history is empty or
	 * has just been deleted.
	 */
	int count = 0;
	/**
	 * Zero-based index of the shown page; initData leaves it at count - 1, so the newest messages
	 * are shown first.
	 */
	int currentpage = 0;
	Bitmap photo = null;
	/**
	 * Messages per page, used for every subList bound and for the page count.
	 */
	final int pagesize = 10;
	public String jid;
	/**
	 * The whole conversation in ascending time order as read from the database; each page is a
	 * subList view of it.
	 */
	List<EmMessage> listChatItems;
	EmChatAdapter listItemchatAdapter;
	/**
	 * 0 loads history by jid and adds app buttons, 5 loads by guid as a discussion, any other
	 * value loads by gid; for sync, 1 maps to "group", 5 to "discussion" and the rest to "chat".
	 */
	public int type;
	/**
	 * Static handle set in onCreate and set back to null in clean() and in the 1000 branch of
	 * uiHandler.
	 */
	public static EmChatHistoryActivity instance;
	/**
	 * Main-thread handler; the binder stubs and the download threads post what codes to it and
	 * never touch views themselves.
	 */
	public Handler uiHandler;
	/**
	 * Window of the roaming request: endTime is taken on the click, and startTime is derived from
	 * it on the pool thread.
	 */
	long startTime;
	long endTime;
	RelativeLayout rlTitle = null;
	/**
	 * Sync banner whose visibility also serves as the in-progress flag: a second sync tap is
	 * ignored and clean() refuses to leave while it is VISIBLE.
	 */
	RelativeLayout rlSynchTip = null;
	ImageButton ibSynchCloud = null;
	ProgressBar pbSynchTip = null;
	TextView tvSynchTip = null;
	/**
	 * The shown page, a subList of listChatItems once NOTIFYFORUI has run; onItemLongClick and
	 * DownloadThread read it.
	 */
	List<EmMessage> listCurrentChatItems = new ArrayList<EmMessage>();

	/**
	 * Enabled flags by index: 0 first, 1 previous, 2 next, 3 last, 4 delete. Alpha 100 is paired
	 * with false and 255 with true, and onClick and onTouch return early on false.
	 */
	boolean[] enablebtns = new boolean[5];
	boolean isMessageDel = false;
	/**
	 * Last time given a separator by addShowTime; paging and sync reset it to null so the next
	 * page starts afresh.
	 */
	Calendar lasttime = null;
	/**
	 * Passed to EmChatContent.getCurrentChatShowTime; set true on each page rebuild and false once
	 * addShowTime adds a separator.
	 */
	boolean first = true;
	ListView lvchat = null;
	/**
	 * Row maps with keys such as "type", "content" and "chatjid"; cleared on every rebuild,
	 * appended by addShowTime with type 0, and scanned for type 7 by the card callback under its
	 * own monitor.
	 */
	List<HashMap<String, Object>> contactchatitems = new ArrayList<HashMap<String, Object>>();

	/**
	 * Messages that start a new time group, keyed by their millisecond string; filled by
	 * showTimeList and HandleChatMessage and cleared in clean().
	 */
	public HashMap<String, Object> showTime = new HashMap<String, Object>();
	/**
	 * Millisecond time of the last message that was given a separator; the gap test compares each
	 * next message against it.
	 */
	private long currentShowTime = 0;
	private long nextShowTime = 0;

	/**
	 * Receives the results of the roaming request started by the sync button; it runs on a binder
	 * thread, so it only posts to uiHandler.
	 */
	class EmRoamingMsgsResultImpl extends EmRoamingMsgsInterface.Stub
	{
		@Override
		public void HandleRoamingMsgsResult(EmMessage em) throws RemoteException
		{

			Message message;
			// A non-null message posts 3, which reloads the history; null posts 4, which only
			// changes the banner text. Both paths then hide the banner after a second.
			if (em != null)
			{
				message = new Message();
				message.what = 3;

				if (uiHandler != null)
				{
					uiHandler.sendMessage(message);
				}
			}
			else
			{
				message = new Message();
				message.what = 4;
				if (uiHandler != null)
				{
					uiHandler.sendMessage(message);
				}
			}

		}

		/**
		 * 返回单条漫游信息
		 * @param em 漫游信息
		 */
		@Override
		public void HandleOneRoamingMsgsResult(EmMessage em) throws RemoteException
		{
			// Skips a message whose seqid is already stored for this jid and type, so repeated
			// syncs do not add it twice; new ones go to the database adapter's impl.
			boolean isExist = EmChatHistoryDbAdapter.getInstance().isSameMsgByType(jid, em.seqid, type);
			if (!isExist)
			{
				EmChatHistoryDbAdapter.getInstance().impl.HandleChatMessage(em);
			}

		}
	}

	/**
	 * Chat callback handed to sendYunAppMessage; only HandleChatMessage does anything.
	 */
	class EmChatResultImpl extends EmChatInterface.Stub
	{
		@Override
		public void HandleChatMessage(EmMessage em) throws RemoteException
		{

			// Decides whether the new message starts a time group, measured from the last message
			// of the shown page, or from "0" when the page is empty. Example: last 1,000,000 and
			// new 1,300,000 gives 1,000,000 + 300,000 <= 1,300,000, so the new message is put in
			// showTime. A time string that is not a number makes Long.parseLong throw.
			String timeMillisecond = em.getTimeMillisecond();

			String lastTime = "0";

			if (listCurrentChatItems.size() > 0)
			{
				lastTime = listCurrentChatItems.get(listCurrentChatItems.size() - 1).getTimeMillisecond();
			}
			currentShowTime = Long.parseLong(lastTime);
			nextShowTime = Long.parseLong(timeMillisecond);
			// 间隔五分钟以上才显示时间
			if ((currentShowTime + 300000L) <= nextShowTime)
			{
				currentShowTime = nextShowTime;
				showTime.put(timeMillisecond, em);
			}

			// What 3 reloads the whole history through initData, not only the new message.
			Message message = new Message();
			message.what = 3;

			if (uiHandler != null)
			{
				uiHandler.sendMessage(message);
			}
		}

		/**
		 * 接收消息标记回调
		 */
		@Override
		public void HandleChatConfirm(String jid, int status, String seqid, String resultcode) throws RemoteException
		{
		}

		@Override
		public void HandleMessageWithdraw(int result, String seqid, String user, String content) throws RemoteException
		{
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before setContentView: Android rejects window features requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chathistory);

		instance = this;

		TextView tvchathistorynum = (TextView) findViewById(R.id.chathistorynum);
		rlTitle = (RelativeLayout) findViewById(R.id.titlelayout);
		// The title takes touches so that onTouch can scroll the list back to its first row.
		rlTitle.setOnTouchListener(this);
		rlTitle.setOnClickListener(this);

		ImageButton ibfirstpage = (ImageButton) findViewById(R.id.firstpagebtn);
		ibfirstpage.setOnClickListener(this);
		ibfirstpage.setOnTouchListener(this);

		ImageButton ibprepage = (ImageButton) findViewById(R.id.prepagebtn);
		ibprepage.setOnClickListener(this);
		ibprepage.setOnTouchListener(this);

		ImageButton ibnextpage = (ImageButton) findViewById(R.id.nextpagebtn);
		ibnextpage.setOnClickListener(this);
		ibnextpage.setOnTouchListener(this);

		ImageButton iblastpage = (ImageButton) findViewById(R.id.lastpagebtn);
		iblastpage.setOnClickListener(this);
		iblastpage.setOnTouchListener(this);

		ImageButton ibdeletepage = (ImageButton) findViewById(R.id.deletepagebtn);
		ibdeletepage.setOnClickListener(this);
		ibdeletepage.setOnTouchListener(this);

		TextView btnBack = (TextView) findViewById(R.id.btnback);
		btnBack.setOnTouchListener(this);
		btnBack.setOnClickListener(this);

		ImageButton ibSynchAllSessions = (ImageButton) findViewById(R.id.ib_synch_all_sessions);
		ibSynchAllSessions.setOnClickListener(this);
		rlSynchTip = (RelativeLayout) findViewById(R.id.rl_session_tip);
		// Hidden until a sync starts; its visibility is checked in onClick, clean() and handler
		// codes 3, 4, 5 and 8.
		rlSynchTip.setVisibility(View.GONE);
		pbSynchTip = (ProgressBar) findViewById(R.id.pb_synch_tip);
		tvSynchTip = (TextView) findViewById(R.id.tv_synch_tip);

		// Dispatches on what: NOTIFYFORUI rebuilds the page with a new adapter; UPDATETOYUNAPPPIC,
		// 7 and 2 refresh rows; DOWNLOADFORYUNAPPPIC and 6 start download threads; 1000 tears the
		// screen down; 3, 4 and 5 end a sync and schedule 8, which hides the banner. Any other
		// code reaches the tail, which refreshes the page in place.
		uiHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				if (msg.what == NOTIFYFORUI)
				{
					// 清空
					contactchatitems.clear();

					TextView tvchathistorynum = (TextView) findViewById(R.id.chathistorynum);
					// Shows the page as one-based over the total, e.g. currentpage 2 and count 3
					// give "(3/3)".
					tvchathistorynum.setText(String.format("(%d/%d)", currentpage + 1, count));

					// Four cases: only page, first page, last page and middle page. Each sets
					// alpha, the up or down image, and the flag for first, previous, next and last
					// together, so they never disagree.
					if ((currentpage == 0) && (currentpage == count - 1))
					{
						ImageButton ibfirstpage = (ImageButton) findViewById(R.id.firstpagebtn);
						ibfirstpage.getBackground().setAlpha(100);
						ibfirstpage.setImageResource(R.drawable.btn_firstpage_up);
						enablebtns[0] = false;
						ImageButton ibprepage = (ImageButton) findViewById(R.id.prepagebtn);
						ibprepage.getBackground().setAlpha(100);
						ibprepage.setImageResource(R.drawable.btn_prepage_up);
						enablebtns[1] = false;
						ImageButton ibnextpage = (ImageButton) findViewById(R.id.nextpagebtn);
						ibnextpage.getBackground().setAlpha(100);
						ibnextpage.setImageResource(R.drawable.btn_nextpage_up);
						enablebtns[2] = false;
						ImageButton iblastpage = (ImageButton) findViewById(R.id.lastpagebtn);
						iblastpage.getBackground().setAlpha(100);
						iblastpage.setImageResource(R.drawable.btn_lastpage_up);
						enablebtns[3] = false;
					}
					else if (currentpage == 0)
					{
						ImageButton ibfirstpage = (ImageButton) findViewById(R.id.firstpagebtn);
						ibfirstpage.getBackground().setAlpha(100);
						ibfirstpage.setImageResource(R.drawable.btn_firstpage_up);
						enablebtns[0] = false;
						ImageButton ibprepage = (ImageButton) findViewById(R.id.prepagebtn);
						ibprepage.getBackground().setAlpha(100);
						ibprepage.setImageResource(R.drawable.btn_prepage_up);
						enablebtns[1] = false;

						ImageButton ibnextpage = (ImageButton) findViewById(R.id.nextpagebtn);
						ibnextpage.getBackground().setAlpha(255);
						ibnextpage.setImageResource(R.drawable.btn_nextpage_down);
						enablebtns[2] = true;
						ImageButton iblastpage = (ImageButton) findViewById(R.id.lastpagebtn);
						iblastpage.getBackground().setAlpha(255);
						iblastpage.setImageResource(R.drawable.btn_lastpage_down);
						enablebtns[3] = true;
					}
					else if (currentpage == (count - 1))
					{
						ImageButton ibfirstpage = (ImageButton) findViewById(R.id.firstpagebtn);
						ibfirstpage.getBackground().setAlpha(255);
						ibfirstpage.setImageResource(R.drawable.btn_firstpage_down);
						enablebtns[0] = true;
						ImageButton ibprepage = (ImageButton) findViewById(R.id.prepagebtn);
						ibprepage.getBackground().setAlpha(255);
						ibprepage.setImageResource(R.drawable.btn_prepage_down);
						enablebtns[1] = true;

						ImageButton ibnextpage = (ImageButton) findViewById(R.id.nextpagebtn);
						ibnextpage.getBackground().setAlpha(100);
						ibnextpage.setImageResource(R.drawable.btn_nextpage_up);
						enablebtns[2] = false;
						ImageButton iblastpage = (ImageButton) findViewById(R.id.lastpagebtn);
						iblastpage.getBackground().setAlpha(100);
						iblastpage.setImageResource(R.drawable.btn_lastpage_up);
						enablebtns[3] = false;
					}
					else
					{
						ImageButton ibfirstpage = (ImageButton) findViewById(R.id.firstpagebtn);
						ibfirstpage.getBackground().setAlpha(255);
						ibfirstpage.setImageResource(R.drawable.btn_firstpage_down);
						enablebtns[0] = true;
						ImageButton ibprepage = (ImageButton) findViewById(R.id.prepagebtn);
						ibprepage.getBackground().setAlpha(255);
						ibprepage.setImageResource(R.drawable.btn_prepage_down);
						enablebtns[1] = true;

						ImageButton ibnextpage = (ImageButton) findViewById(R.id.nextpagebtn);
						ibnextpage.getBackground().setAlpha(255);
						ibnextpage.setImageResource(R.drawable.btn_nextpage_down);
						enablebtns[2] = true;
						ImageButton iblastpage = (ImageButton) findViewById(R.id.lastpagebtn);
						iblastpage.getBackground().setAlpha(255);
						iblastpage.setImageResource(R.drawable.btn_lastpage_down);
						enablebtns[3] = true;
					}
					// Page bounds with 23 messages: page 0 gives 23 > 10, so subList(0,10); page 2
					// gives 23 > 30 false and 20 <= 23, so subList(20,23) with three rows. If the
					// start lies past the end, neither branch runs and the previous page stays.
					if (listChatItems.size() > ((currentpage + 1) * pagesize))
					{

						listCurrentChatItems = listChatItems.subList(currentpage * pagesize, (currentpage + 1) * pagesize);
					}
					else if (currentpage * pagesize <= listChatItems.size())
					{

						listCurrentChatItems = listChatItems.subList(currentpage * pagesize, listChatItems.size());
					}

					first = true;

					// A fresh adapter is bound to the new subList, and first is reset just before
					// so its time labels start over.
					listItemchatAdapter = new EmChatAdapter(listCurrentChatItems, EmChatHistoryActivity.this, callType, type);
					lvchat.setAdapter(listItemchatAdapter);

					ListView lv = (ListView) findViewById(R.id.chatlist);

					// Scrolls to the last row so the newest message of the page is in view.
					lv.setSelection(listCurrentChatItems.size() - 1);

					return;
				}

				if (msg.what == UPDATETOYUNAPPPIC)
				{
					listItemchatAdapter.notifyDataSetChanged();
					return;
				}
				else if (msg.what == DOWNLOADFORYUNAPPPIC)
				{
					Bundle bundle = msg.getData();

					String sqid = bundle.getString("sqid");
					String url = bundle.getString("url");

					// The network fetch runs on its own thread, since this handler runs on the
					// main thread.
					new Thread(new YunapppicDownLoadThread(url, sqid)).start();
					return;
				}
				else if (msg.what == 1000)
				{
					// Code 1000 passes 1000 on to the chat screen when one exists, cancels the
					// adapter, nulls the lists and instance, then finishes; unlike clean(), it
					// does not check the sync banner.
					if (EmContactChatActivity.getInstance() != null)
					{
						Message message = new Message();
						message.what = 1000;
						EmContactChatActivity.getInstance().uiHandler.sendMessage(message);
					}
					listItemchatAdapter.cancel();
					lvchat.setAdapter(null);
					contactchatitems.clear();
					contactchatitems = null;
					listChatItems.clear();
					listChatItems = null;
					listCurrentChatItems.clear();
					listCurrentChatItems = null;
					System.gc();

					instance = null;
					finish();

					overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
					return;
				}
				else
				{
					// Slides the banner up by its own height over 200 ms and holds the end state;
					// it is built for every remaining code but started only by 8.
					TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
					mHiddenAction.setDuration(200);
					mHiddenAction.setFillAfter(true);
					mHiddenAction.setFillBefore(false);

					if (msg.what == 3)
					{
						// Code 3: the sync returned messages, so the banner text changes and
						// initData reloads everything with the original intent extras, landing on
						// the last page again.
						if (rlSynchTip.getVisibility() == View.VISIBLE)
						{
							pbSynchTip.setVisibility(View.GONE);
							tvSynchTip.setText(R.string.synch_sessions_had);
						}
						TextView tvChatHistoryNum = (TextView) findViewById(R.id.chathistorynum);
						initData(tvChatHistoryNum, EmChatHistoryActivity.this.getIntent().getExtras());
						isMessageDel = false;
						if (uiHandler != null)
						{
							// The banner stays for one second before code 8 hides it.
							uiHandler.sendEmptyMessageDelayed(8, 1 * 1000);
						}
						return;
					}
					else if (msg.what == 4)
					{
						if (rlSynchTip.getVisibility() == View.VISIBLE)
						{
							pbSynchTip.setVisibility(View.GONE);
							tvSynchTip.setText(R.string.synch_sessions_ed);
						}
						if (uiHandler != null)
						{
							uiHandler.sendEmptyMessageDelayed(8, 1 * 1000);
						}
						return;
					}
					else if (msg.what == 5)
					{
						// 超过30秒没有回来并返回信息，那就取消
						if (rlSynchTip.getVisibility() == View.VISIBLE)
						{
							pbSynchTip.setVisibility(View.GONE);
							tvSynchTip.setText(R.string.synch_sessions_error);
						}
						// Code 5 is the 30-second watchdog from the sync click. When the banner is
						// already hidden, this only schedules another 8, which then does nothing.
						if (uiHandler != null)
						{
							uiHandler.sendEmptyMessageDelayed(8, 1 * 1000);
						}
						return;
					}
					// 隐藏
					else if (msg.what == 8)
					{
						if (rlSynchTip.getVisibility() == View.VISIBLE)
						{
							rlSynchTip.startAnimation(mHiddenAction);
							rlSynchTip.setVisibility(View.GONE);
						}
						return;
					}
					else if (msg.what == 7)
					{
						listItemchatAdapter.notifyDataSetChanged();
						return;

					}
					else if (msg.what == 6)
					{
						// Code 6 carries peerjid, guid and picserver for a DownloadThread.
						Bundle bundle = msg.getData();

						String peerjid = bundle.getString("peerjid");
						String guid = bundle.getString("guid");
						String picserver = bundle.getString("picserver");
						(new Thread(new DownloadThread(guid, peerjid, picserver))).start();
						return;
					}
					else if (msg.what == 2)
					{
						listItemchatAdapter.notifyDataSetChanged();
						return;
					}

				}
				// 清空
				contactchatitems.clear();

				// Tail path for unmatched codes: with pages it resets button alpha and flags
				// without changing images, reslices and refreshes the current adapter; with none
				// it clears the counter and disables delete.
				if (count > 0)
				{
					TextView tvchathistorynum = (TextView) findViewById(R.id.chathistorynum);
					tvchathistorynum.setText(String.format("(%d/%d)", currentpage + 1, count));

					if (currentpage == 0)
					{
						ImageButton ibfirstpage = (ImageButton) findViewById(R.id.firstpagebtn);
						ibfirstpage.getBackground().setAlpha(100);
						enablebtns[0] = false;
						ImageButton ibprepage = (ImageButton) findViewById(R.id.prepagebtn);
						ibprepage.getBackground().setAlpha(100);
						enablebtns[1] = false;

						ImageButton ibnextpage = (ImageButton) findViewById(R.id.nextpagebtn);
						ibnextpage.getBackground().setAlpha(255);
						enablebtns[2] = true;
						ImageButton iblastpage = (ImageButton) findViewById(R.id.lastpagebtn);
						iblastpage.getBackground().setAlpha(255);
						enablebtns[3] = true;
					}
					else if (currentpage == (count - 1))
					{
						ImageButton ibfirstpage = (ImageButton) findViewById(R.id.firstpagebtn);
						ibfirstpage.getBackground().setAlpha(255);
						enablebtns[0] = true;
						ImageButton ibprepage = (ImageButton) findViewById(R.id.prepagebtn);
						ibprepage.getBackground().setAlpha(255);
						enablebtns[1] = true;

						ImageButton ibnextpage = (ImageButton) findViewById(R.id.nextpagebtn);
						ibnextpage.getBackground().setAlpha(100);
						enablebtns[2] = false;
						ImageButton iblastpage = (ImageButton) findViewById(R.id.lastpagebtn);
						iblastpage.getBackground().setAlpha(100);
						enablebtns[3] = false;
					}
					else
					{
						ImageButton ibfirstpage = (ImageButton) findViewById(R.id.firstpagebtn);
						ibfirstpage.getBackground().setAlpha(255);
						enablebtns[0] = true;
						ImageButton ibprepage = (ImageButton) findViewById(R.id.prepagebtn);
						ibprepage.getBackground().setAlpha(255);
						enablebtns[1] = true;

						ImageButton ibnextpage = (ImageButton) findViewById(R.id.nextpagebtn);
						ibnextpage.getBackground().setAlpha(255);
						enablebtns[2] = true;
						ImageButton iblastpage = (ImageButton) findViewById(R.id.lastpagebtn);
						iblastpage.getBackground().setAlpha(255);
						enablebtns[3] = true;
					}

					listCurrentChatItems.clear();
					if (listChatItems.size() > ((currentpage + 1) * pagesize))
					{
						listCurrentChatItems = listChatItems.subList(currentpage * pagesize, (currentpage + 1) * pagesize);
					}
					else
					{
						listCurrentChatItems = listChatItems.subList(currentpage * pagesize, listChatItems.size());
					}

					first = true;
					listItemchatAdapter.notifyDataSetChanged();

					ListView lv = (ListView) findViewById(R.id.chatlist);

					lv.setSelection(listCurrentChatItems.size() - 1);
				}
				else
				{

					TextView tvchathistorynum = (TextView) findViewById(R.id.chathistorynum);
					tvchathistorynum.setText("");
					ImageButton ibdeletepage = (ImageButton) findViewById(R.id.deletepagebtn);
					ibdeletepage.getBackground().setAlpha(100);
					enablebtns[4] = false;
				}
			}
		};
		// First load; initData finishes by posting NOTIFYFORUI, so the page appears only when the
		// handler runs after onCreate returns.
		initData(tvchathistorynum, EmChatHistoryActivity.this.getIntent().getExtras());
	}

	/**
	 * Loads the whole conversation named by the extras, computes the page count and the separator
	 * map, and posts NOTIFYFORUI to show the last page. Also called from code 3 after a sync,
	 * reusing the intent extras.
	 */
	private void initData(TextView tvchathistorynum, Bundle extra)
	{

		// 清空
		if (contactchatitems != null)
			contactchatitems.clear();

		// All flags start true; first and previous are then disabled because loading always lands
		// on the last page, and next and last only when there is at most one page.
		for (int i = 0; i <= 4; i++)
		{
			enablebtns[i] = true;
		}

		ImageButton ibfirstpage = (ImageButton) findViewById(R.id.firstpagebtn);
		ibfirstpage.getBackground().setAlpha(100);
		enablebtns[0] = false;
		ImageButton ibprepage = (ImageButton) findViewById(R.id.prepagebtn);
		ibprepage.getBackground().setAlpha(100);
		enablebtns[1] = false;

		Boolean showsync = true;
		Bundle rb = extra;
		// With null extras, jid, callType, type and photo keep their previous values.
		if (rb != null)
		{
			jid = rb.getString("jid");
			callType = rb.getString("callType");
			type = rb.getInt("type");
			photo = rb.getParcelable("photo");
			showsync = rb.getBoolean("showsync");
		}

		if (showsync == null)
		{
			showsync = true;
		}

		// Only one-to-one chats load the app button list from its own table, and only for messages
		// with hasButton > 0.
		if (type == 0)
		{
			listChatItems = EmChatHistoryDbAdapter.getInstance().getChatHistoryByJid(jid, "asc");
			for (EmMessage msg : listChatItems)
			{
				if (msg.hasButton > 0)
				{
					msg.emButtonList = (EmChatHistoryDbAdapter.getInstance().selectSaasAppButtonList(msg.seqid));
				}
			}
		}
		else if (type == 5)
		{
			listChatItems = EmChatHistoryDbAdapter.getInstance().getChatHistoryByGuid(jid, "asc");
		}
		else
		{
			listChatItems = EmChatHistoryDbAdapter.getInstance().getChatHistoryByGid(jid, "asc");
		}
		lvchat = (ListView) findViewById(R.id.chatlist);
		lvchat.setOnItemLongClickListener(this);
		if (listChatItems.size() > 0)
		{
			ImageButton ibdeletepage = (ImageButton) findViewById(R.id.deletepagebtn);
			ibdeletepage.getBackground().setAlpha(255);

			// Rounds up: 20 messages give 2 pages and 21 give 3.
			if ((listChatItems.size() % pagesize) == 0)
			{
				count = listChatItems.size() / pagesize;
			}
			else
			{
				count = listChatItems.size() / pagesize + 1;
			}

			if (count > 1)
				currentpage = count - 1;

			// This adapter is bound to whatever the page list holds now; the NOTIFYFORUI posted
			// below replaces it with the sliced page.
			listItemchatAdapter = new EmChatAdapter(listCurrentChatItems, EmChatHistoryActivity.this, callType, type);
			lvchat.setAdapter(listItemchatAdapter);
			//只有一页
			if (count == 1)
			{
				ImageButton ibnextpage = (ImageButton) findViewById(R.id.nextpagebtn);
				ibnextpage.getBackground().setAlpha(100);
				enablebtns[2] = false;
				ImageButton iblastpage = (ImageButton) findViewById(R.id.lastpagebtn);
				iblastpage.getBackground().setAlpha(100);
				enablebtns[3] = false;
				tvchathistorynum.setText(String.format("(%d/%d)", currentpage + 1, count));

				listItemchatAdapter.notifyDataSetChanged();
				lvchat.setSelection(listCurrentChatItems.size() - 1);


			}

			tvchathistorynum.setText(String.format("(%d/%d)", currentpage + 1, count));

			// Builds separators over the whole history, not just the shown page.
			showTimeList(listChatItems);
			// Set again so a single page also ends at 0, since the earlier assignment runs only
			// when count > 1.
			currentpage = count - 1;
			Message message = new Message();
			message.what = NOTIFYFORUI;
			uiHandler.sendMessage(message);
		}
		else
		{
			ImageButton ibnextpage = (ImageButton) findViewById(R.id.nextpagebtn);
			ibnextpage.getBackground().setAlpha(100);
			enablebtns[2] = false;
			ImageButton iblastpage = (ImageButton) findViewById(R.id.lastpagebtn);
			iblastpage.getBackground().setAlpha(100);
			enablebtns[3] = false;

			ImageButton ibdeletepage = (ImageButton) findViewById(R.id.deletepagebtn);
			ibdeletepage.getBackground().setAlpha(100);
			enablebtns[4] = false;

			tvchathistorynum.setText("");
		}
	}

	/**
	 * Handles the title, paging, delete and sync buttons, as well as the ids of row views:
	 * chatpic, sessionImage and yunappbtn1 to yunappbtn6.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnback:
				clean();

				return;
			case R.id.ib_synch_all_sessions:
				// Taken on the main thread before the pool task derives startTime from it.
				endTime = System.currentTimeMillis();

				if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal())
				{
					EmMainActivity.PromptToReLogin(this);
					return;
				}
				if (EmContactChatActivity.getInstance() != null)
				{
					EmContactChatActivity.getInstance().isMessageDel = false;
				}

				// A visible banner means a sync is already running, so the tap is ignored.
				if (rlSynchTip.getVisibility() == View.VISIBLE)
				{
					return;
				}

				if (EmNetManager.getInstance() == null)
				{
					return;
				}

				pbSynchTip.setVisibility(View.VISIBLE);
				tvSynchTip.setText(R.string.synch_sessions_ing3);
				rlSynchTip.setVisibility(View.VISIBLE);

				TranslateAnimation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f);
				mShowAction.setDuration(250);
				mShowAction.setFillAfter(true);
				mShowAction.setFillBefore(false);
				rlSynchTip.startAnimation(mShowAction);
				lasttime = null;

				// Pool task: uses the jid up to its first '@', picks the chat type, and sets
				// startTime to endTime minus 7*24*60*60*1000 = 604,800,000 ms. It then reads the
				// seqids already stored, registers the roaming callback and sends the request. The
				// product fits in an int, so it does not overflow before the long subtraction.
				ThreadPoolManager.getInstance().addTask(new Runnable()
				{
					@Override
					public void run()
					{
						String from = "";

						from = jid;
						// "a@b" gives "a"; a jid without '@' is used whole.
						if (jid.contains("@"))
						{
							String[] temps = jid.split("@");
							from = temps[0];
						}
						// 开始时间为一周前
						startTime = endTime - 7 * 24 * 60 * 60 * 1000;

						String chattype = "chat";
						if (type == 1)
						{
							chattype = "group";
						}
						else if (type == 5)
						{
							chattype = "discussion";
							DiscussItem discussItem = EmMainActivity.mapDiscuss.get(jid);

							// 起始时间不早于加入讨论组的时间
							if (discussItem != null && discussItem.getJointime() != null)
							{
								// For a discussion the window starts no earlier than the join
								// time; a join time of 0 is ignored, and a time that is not a
								// number makes parseLong throw inside the task.
								long checkJoinTime = Long.parseLong(discussItem.getJointime());
								if (checkJoinTime != 0 && startTime < checkJoinTime)
								{
									startTime = checkJoinTime;
								}
							}
						}
						String seqid = EmChatHistoryDbAdapter.getInstance().getSeqIdsByJid(jid, type);
						try
						{
							// The callback is registered before the request, so the results have
							// somewhere to go.
							EmNetManager.getInstance().setEmRoamingMsgsInterface(new EmRoamingMsgsResultImpl());
							EmNetManager.getInstance().getRoamingMsgsAsyn(from, chattype, "", "", seqid, String.valueOf(startTime), String.valueOf(endTime));
						}
						catch (RemoteException e)
						{

						}
					}
				});

				if (uiHandler != null)
				{
					// Watchdog: code 5 fires after 30 s whether or not results came back.
					uiHandler.sendEmptyMessageDelayed(5, 30 * 1000);
				}
				return;
			case R.id.deletepagebtn:
				// Delete does nothing while flag 4 is off, i.e. when the history is empty or was
				// just deleted.
				if (!enablebtns[4])
				{
					return;
				}
				// Display name: the roster card name, else the "name" of the matching itemsunion
				// entry, else the jid; groups use mapGroup, and discussions leave it null.
				String nameDisplay = null;

				if (type == 0)
				{
					PersonInfo ri = EmMainActivity.mapRoster.get(jid);
					if (ri == null) {
						// itemsunion is scanned while holding its own monitor.
						synchronized (EmMainActivity.itemsunion)
						{
							for (HashMap<String, Object> item : EmMainActivity.itemsunion)
							{
								String id=(String) item.get("id");
								if (id != null && jid.equals(item.get("id")))
								{
									nameDisplay = (String) item.get("name");
									break;
								}
							}
						}
					} else
						nameDisplay = ri.getName();

					if (nameDisplay == null)
					{
						nameDisplay = jid;
					}
				}
				else if (type == 5)
				{
				}
				else
				{
					nameDisplay = EmMainActivity.mapGroup.get(jid).getName();
				}

				// Confirmation dialog; only the affirm button has a listener, and cancel passes
				// null.
				CustomDialogFactory.showCommonDialog(EmChatHistoryActivity.this,
						getString(R.string.deleteprompt),
						getString(R.string.delete_history_confirm),
						getString(R.string.affirm),
						getString(R.string.cancel),
						new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								// 删除数据库的内容
								EmChatHistoryDbAdapter.getInstance().delDatabaseItemByJid(jid, type);
								// After deleting the rows, paging is reset, the page is emptied
								// and all five buttons are disabled; open chat and SMS screens are
								// then sent what 100.
								count = 0;
								currentpage = 0;
								contactchatitems.clear();
								listCurrentChatItems.clear();
								listItemchatAdapter.notifyDataSetChanged();

								ImageButton ibfirstpage = (ImageButton) findViewById(R.id.firstpagebtn);
								ibfirstpage.getBackground().setAlpha(100);
								enablebtns[0] = false;
								ImageButton ibprepage = (ImageButton) findViewById(R.id.prepagebtn);
								ibprepage.getBackground().setAlpha(100);
								enablebtns[1] = false;
								ImageButton ibnextpage = (ImageButton) findViewById(R.id.nextpagebtn);
								ibnextpage.getBackground().setAlpha(100);
								enablebtns[2] = false;
								ImageButton iblastpage = (ImageButton) findViewById(R.id.lastpagebtn);
								iblastpage.getBackground().setAlpha(100);
								enablebtns[3] = false;
								ImageButton ibdeletepage = (ImageButton) findViewById(R.id.deletepagebtn);
								ibdeletepage.getBackground().setAlpha(100);
								enablebtns[4] = false;

								TextView tvchathistorynum = (TextView) findViewById(R.id.chathistorynum);
								tvchathistorynum.setText("");

								isMessageDel = true;

								if (EmContactChatActivity.getInstance() != null)
								{
									Message message = new Message();
									message.what = 100;
									EmContactChatActivity.getInstance().uiHandler.sendMessage(message);
								}

								if (EmSmsChatActivity.instance != null)
								{
									Message message = new Message();
									message.what = 100;
									EmSmsChatActivity.uiHandler.sendMessage(message);
								}

							}
						}, null);

				return;
			case R.id.firstpagebtn:
				lasttime = null;
				if (!enablebtns[0])
				{
					return;
				}

				currentpage = 0;
				Message msg = new Message();
				msg.what = NOTIFYFORUI;
				uiHandler.sendMessage(msg);
				return;
			case R.id.prepagebtn:
				lasttime = null;
				if (!enablebtns[1])
				{
					return;
				}
				currentpage--;

				if (currentpage < 0)
					currentpage = 0;
				msg = new Message();
				msg.what = NOTIFYFORUI;
				uiHandler.sendMessage(msg);
				return;
			case R.id.nextpagebtn:
				lasttime = null;
				if (!enablebtns[2])
				{
					return;
				}

				currentpage++;

				if (currentpage >= (count - 1))
					currentpage = count - 1;

				msg = new Message();
				msg.what = NOTIFYFORUI;
				uiHandler.sendMessage(msg);
				return;
			case R.id.lastpagebtn:
				if (!enablebtns[3])
				{
					return;
				}
				currentpage = count - 1;
				msg = new Message();
				msg.what = NOTIFYFORUI;
				uiHandler.sendMessage(msg);
				return;
			case R.id.chatpic:
				String focusedJid = jid;

				// A fixed jid opens no pictures.
				if(!TextUtils.isEmpty(focusedJid) && focusedJid.equals("erliusanem#net263.com@263em.com"))
				{
					return;
				}

				// The tag is either a ready URL or a "::"-joined picture reference that is turned
				// into a download URL below.
				String url = (String) v.getTag();

				if (TextUtils.isEmpty(url))
				{
					return;
				}

				if (url.indexOf("::") != -1)
				{
					String[] strings = url.split("::");
					String picName = "";
					String uploader = "";
					String offlineServer = "";

					// Three parts mean name, uploader, server; two mean name and server, with the
					// current user as uploader, e.g. "p1::srv" gives picName p1 and server srv.
					if (strings.length > 2)
					{
						picName = strings[0];
						uploader = strings[1];
						offlineServer = strings[2];
					}
					else
					{
						picName = strings[0];
						offlineServer = strings[1];
						uploader = EmApplication.getInstance().getUserId_2();
					}

					// Cuts the uploader at the fixed domain suffix and keeps the part before it.
					if (uploader.contains("@263em.com"))
					{
						uploader = uploader.substring(0, uploader.indexOf("@263em.com"));
					}

					// A server without a port gets the configured offline port, e.g. "srv" becomes
					// "srv:" plus that port.
					if (offlineServer.contains(":"))
					{

					}
					else
					{
						offlineServer = offlineServer + ":" + IndividualSetting.getOfflineServerPort();
					}

					url = FileUpload.getDownloadServerUrl(picName, offlineServer);
					url = new StringBuffer(url).append("&uploader=").append(uploader).append("&suffix=").append("jpeg").toString();

					url = url + "&small=false";

					// '#' is sent as %23 so the server reads it as part of a query value and not
					// as the start of a URL fragment.
					url = url.replaceAll("#", "%23");
				}

				Intent downloadintent = new Intent();
				Bundle bu2 = new Bundle();
				bu2.putString("urls", url);

				downloadintent.putExtras(bu2);
				downloadintent.setClass(EmChatHistoryActivity.this, EmDownLoadPicActivity.class);
				startActivity(downloadintent);

				overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
				break;
			case R.id.sessionImage:

				// The tag holds the user id; it is passed as both jid and chatjid to the card
				// screen with backtype 0.
				String useridfromChat = (String) v.getTag();

				Intent intentVCard = new Intent();
				Bundle extra = new Bundle();
				extra.putString("jid", useridfromChat);
				extra.putString("chatjid", useridfromChat);
				extra.putInt("backtype", 0);
				intentVCard.putExtras(extra);

				intentVCard.setClass(EmChatHistoryActivity.this, EmVCardActivity.class);

				startActivity(intentVCard);

				overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
				return;

			case R.id.yunappbtn1:
				yunAppButtonClick(v);
				break;

			case R.id.yunappbtn2:
				yunAppButtonClick(v);
				break;

			case R.id.yunappbtn3:
				yunAppButtonClick(v);
				break;

			case R.id.yunappbtn4:
				yunAppButtonClick(v);
				break;

			case R.id.yunappbtn5:
				yunAppButtonClick(v);
				break;

			case R.id.yunappbtn6:
				yunAppButtonClick(v);
				break;

			default:
		}
	}

	/**
	 * The tag must be a HashMap holding "echodataBody", "jid" and an EmCompanyAppButton under
	 * "button".
	 */
	private void yunAppButtonClick(View v)
	{
		HashMap<String, Object> taginfo = (HashMap<String, Object>) v.getTag();

		String body = (String) taginfo.get("echodataBody");
		String curjid = (String) taginfo.get("jid");

		String srcjid = null;
		// The part before the fixed suffix, with '#' turned back into '@': a local part "u#d"
		// gives "u@d". Without the suffix, srcjid stays null and is sent as null.
		if ((curjid != null) && !curjid.equals(""))
		{
			int b = curjid.indexOf("@263em.com");
			if (b != -1)
			{
				srcjid = curjid.substring(0, b).replace("#", "@");
			}
		}

		EmCompanyAppButton button = (EmCompanyAppButton) taginfo.get("button");

		sendYunAppMessage(srcjid, body, button.buttonId, button.opdata);
	}

	private void sendYunAppMessage(String jid, String body, String buttonid, String opdataStr)
	{
		// Each send gets a new lower-case UUID as its message id; a RemoteException is dropped
		// silently.
		String uuid = UUID.randomUUID().toString().toLowerCase();
		try
		{
			EmNetManager.getInstance().sendYunAppMessageToPeer(jid, null, uuid, buttonid, body, opdataStr, new EmChatResultImpl());
		}
		catch (RemoteException e)
		{
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 0 with result 1 deletes the rows and disables all buttons, much as the delete
		// dialog does.
		if (requestCode == 0)
		{
			if (resultCode == 1)
			{
				// 删除数据库的内容
				EmChatHistoryDbAdapter.getInstance().delDatabaseItemByJid(jid, type);
				count = 0;
				currentpage = 0;
				contactchatitems.clear();
				listItemchatAdapter.notifyDataSetChanged();

				ImageButton ibfirstpage = (ImageButton) findViewById(R.id.firstpagebtn);
				ibfirstpage.getBackground().setAlpha(100);
				enablebtns[0] = false;
				ImageButton ibprepage = (ImageButton) findViewById(R.id.prepagebtn);
				ibprepage.getBackground().setAlpha(100);
				enablebtns[1] = false;
				ImageButton ibnextpage = (ImageButton) findViewById(R.id.nextpagebtn);
				ibnextpage.getBackground().setAlpha(100);
				enablebtns[2] = false;
				ImageButton iblastpage = (ImageButton) findViewById(R.id.lastpagebtn);
				iblastpage.getBackground().setAlpha(100);
				enablebtns[3] = false;
				ImageButton ibdeletepage = (ImageButton) findViewById(R.id.deletepagebtn);
				ibdeletepage.getBackground().setAlpha(100);
				enablebtns[4] = false;

				TextView tvchathistorynum = (TextView) findViewById(R.id.chathistorynum);
				tvchathistorynum.setText("");

			}
		}
	}

	/**
	 * Only enabled buttons swap images on down and up; disabled ones return at once and keep the
	 * image set by the handler. It always returns false, so the click still reaches onClick.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (v.getId())
		{
			case R.id.firstpagebtn:
				if (!enablebtns[0])
				{
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					((ImageButton) v).setImageResource(R.drawable.btn_firstpage_down);
				}
				else if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((ImageButton) v).setImageResource(R.drawable.btn_firstpage_up);
				}
				break;
			case R.id.prepagebtn:
				if (!enablebtns[1])
				{
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					((ImageButton) v).setImageResource(R.drawable.btn_prepage_down);
				}
				else if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((ImageButton) v).setImageResource(R.drawable.btn_prepage_up);
				}
				break;
			case R.id.nextpagebtn:
				if (!enablebtns[2])
				{
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					((ImageButton) v).setImageResource(R.drawable.btn_nextpage_down);
				}
				else if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((ImageButton) v).setImageResource(R.drawable.btn_nextpage_down);
				}
				break;
			case R.id.lastpagebtn:
				if (!enablebtns[3])
				{
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					((ImageButton) v).setImageResource(R.drawable.btn_lastpage_up);
				}
				else if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((ImageButton) v).setImageResource(R.drawable.btn_lastpage_down);
				}
				break;
			case R.id.deletepagebtn:
				if (!enablebtns[4])
				{
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					((ImageButton) v).setImageResource(R.drawable.btn_delete_up);
				}
				else if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((ImageButton) v).setImageResource(R.drawable.btn_delete_down);
				}
				break;
			// Touching the title jumps the list to its first row, then falls through to default.
			case R.id.titlelayout:
				if (lvchat != null)
				{
					lvchat.setSelection(0);
				}
			default:
				break;
		}
		return false;
	}

	/**
	 * Home opens the launcher home screen instead of finishing; Back goes through clean() and is
	 * consumed even when clean() refuses to leave.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{

		if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startActivity(startMain);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			clean();
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The analytics agent's resume and pause are paired in onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 返回清空对象
	 */
	void clean()
	{
		// Leaving is refused with a toast while a sync is running; otherwise caches are cleared,
		// the adapter is cancelled, the roaming callback is removed and the activity finishes with
		// an animation.
		if (rlSynchTip.getVisibility() == View.VISIBLE)
		{
			Toast.makeText(this, R.string.synch_sessions_ing, Toast.LENGTH_LONG).show();
			return;
		}
		mapTempVcard.clear();
		instance = null;
		if (listItemchatAdapter != null)
			listItemchatAdapter.cancel();
		contactchatitems.clear();
		contactchatitems = null;
		showTime.clear();

		currentShowTime = 0;
		nextShowTime = 0;

		try
		{
			// Removing the roaming callback stops late sync results from posting to a finished
			// screen.
			EmNetManager.getInstance().setEmRoamingMsgsInterface(null);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		System.gc();
		finish();

		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	/**
	 * Body of the long-pressed message, kept here for the copy dialog's listener to read.
	 */
	static protected String copycontent;

	public boolean onItemLongClick(AdapterView parent, View v, int position, long id)
	{

		// The row position indexes the shown page directly; a null body is copied as null.
		copycontent = listCurrentChatItems.get(position).body;
		final String items[] = {getResources().getString(R.string.copy)};
		AlertDialog.Builder ab = new AlertDialog.Builder(EmChatHistoryActivity.this);
		ab.setTitle(R.string.msg_select);
		ab.setCancelable(true);

		ab.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String item = items[which];
				if (item.equals(getResources().getString(R.string.copy)))
				{
					// 得到剪贴板管理器
					ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(EmChatHistoryActivity.copycontent);
				}
			}
		});

		Dialog contextMenuDialog = ab.create();
		contextMenuDialog.setCanceledOnTouchOutside(true);
		contextMenuDialog.show();
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	/**
	 * Roster users get the reply copied into their card, created if missing; a stranger's card is
	 * kept in mapTempVcard only when a type 7 row for that user exists. Either way the adapter
	 * refreshes and this callback is unregistered for that user.
	 */
	class EmVCardResultImpl extends EmVCardInterface.Stub
	{
		@Override
		public void HandleVCardInfo(EmVCard emvcard, String uid) throws RemoteException
		{

			// 返回用户的名片信息
			String userid = emvcard.userid;
			String username = emvcard.name;
			String email = emvcard.email;
			String unit = emvcard.unit;

			String desc = emvcard.desc;

			String voice = emvcard.voice;

			String cell = emvcard.cell;

			String title = emvcard.title;

			String bver = emvcard.pic_ver;

			PersonInfo ri = EmMainActivity.mapRoster.get(userid);

			// A null roster entry means a stranger, matched against the "chatjid" of type 7 rows.
			if (ri == null)
			{
				// 是陌生人的回执，有可能会话中两个人不是好友，需要先存储起来
				synchronized (contactchatitems)
				{
					for (HashMap<String, Object> item : contactchatitems)
					{
						Integer itype = (Integer) item.get("type");
						String chatjid = (String) item.get("chatjid");
						if (itype == 7)
							if (chatjid.equals(userid))
							{
								mapTempVcard.put(userid, emvcard);
								break;
							}
					}
				}
			}
			else
			{
				PersonInfo.EMVCARD vc = ri.getVCard();
				if (vc == null)
				{
					vc = new PersonInfo.EMVCARD();
					ri.setVCard(vc);
				}

				//判断是否需要更新本地名片信息
				if (uid != null)
				{

					// The roster card is overwritten only when uid is non-null.
					vc.name = username;
					vc.email = email;
					vc.unit = unit;
					vc.desc = desc;
					vc.voice = voice;
					vc.cell = cell;
					vc.title = title;
					vc.pic_ver = bver;
				}
			}
			// Refreshes the rows and unregisters this callback for the user.
			listItemchatAdapter.refresh();
			EmNetManager.getInstance().removeVCardInterface(this, userid);
		}
	}

	/**
	 * Asks EmChatContent for separator text; when it returns some, a type 0 row is added and
	 * lasttime moves to now, so the next call measures from here.
	 */
	void addShowTime(Calendar now)
	{
		String ct = EmChatContent.getCurrentChatShowTime(lasttime, now, first, callType);
		if (ct != null)
		{
			first = false;
			lasttime = now;
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("type", 0);
			item.put("content", ct);

			synchronized (contactchatitems)
			{
				contactchatitems.add(item);
			}
		}
	}

	/**
	 * Fetches a peer's picture by guid, scales it to at most 130 px wide, stores it as PNG in the
	 * first picture column, then posts 7.
	 */
	class DownloadThread implements Runnable
	{
		String guid;
		String peerjid;
		String picserver;

		public DownloadThread(String guid, String peerjid, String picserver)
		{
			this.guid = guid;
			this.peerjid = peerjid;
			this.picserver = picserver;
		}

		public void run()
		{
			// Both peer and current user are reduced to the part before '@' for the query.
			String peerName = peerjid;
			String peerNames[] = peerName.split("@");
			peerName = peerNames[0];
			String jid = EmApplication.getInstance().getUserId_2();
			String names[] = jid.split("@");
			jid = names[0];
			String urlstr = String.format("http://%s/fileupload/uploadpic.do?picname=%s&uploader=%s&downloader=%s&type=1", picserver, guid, peerName, jid);

			// '#' is encoded as %23 for the same reason as in the chatpic URL.
			urlstr = urlstr.replaceAll("#", "%23");

			HttpGet get;
			try
			{
				get = new HttpGet(urlstr);
			}
			catch (Exception e1)
			{
				Log.d("DOWNLOAD", e1.getMessage());
				return;
			}
			Log.d("DOWNLOAD", urlstr);

			try
			{
				DefaultHttpClient httpclient = new DefaultHttpClient();

				HttpResponse response = httpclient.execute(get);

				if (response.getStatusLine().getStatusCode() == 200)
				{
					InputStream is = response.getEntity().getContent();
					response.getEntity().getContentLength();

					Bitmap bm_org = null;
					Bitmap bm = null;
					bm_org = BitmapFactory.decodeStream(is);

					// 目标高宽，可调
					int W = 130;
					// Width is capped at 130 with the aspect ratio kept: 520x400 gives H = 400 *
					// 130 / 520 = 100, so 130x100; 80x60 keeps its size.
					int H = 0;
					int w = bm_org.getWidth();
					int h = bm_org.getHeight();
					if (w > W)
					{
						H = (int) ((double) h * ((double) W / w));
					}
					else
					{
						H = h;
						W = w;
					}

					bm = Bitmap.createScaledBitmap(bm_org, W, H, false);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// PNG is lossless, so Android ignores the quality value 100.
					bm.compress(Bitmap.CompressFormat.PNG, 100, baos);// (0 ~ 100压缩文件)
					EmChatHistoryDbAdapter.getInstance().updatePicTable(guid, baos.toByteArray(), null);
					try
					{
						baos.close();
					}
					catch (Exception e)
					{
					}
					bm_org.recycle();
					bm.recycle();
					Log.d("DOWNLOAD", "SUCCESS");

					// On success, posts 7 only when the guid is a message on the shown page, then
					// returns.
					for (EmMessage item : listCurrentChatItems)
					{
						String content = item.body;
						if (content != null && content.equals(guid))
						{
							Message msgUI = new Message();
							msgUI.what = 7;
							if (uiHandler != null)
							{
								uiHandler.sendMessage(msgUI);
							}
							break;
						}
					}

					return;
				}
				else
				{
					// 下载失败
					Log.d("DOWNLOAD", String.format("%d", response.getStatusLine().getStatusCode()));
				}

			}
			catch (Exception e)
			{
			}
			// After a failed status or any exception, 7 is posted anyway so the rows refresh.
			Message msg = new Message();
			msg.what = 7;
			if (uiHandler != null)
			{
				uiHandler.sendMessage(msg);
			}
			return;
		}
	}

	/**
	 * Downloads a picture from a full URL, re-encodes it as PNG and stores it in the second
	 * picture column under the seqid, then posts UPDATETOYUNAPPPIC.
	 */
	class YunapppicDownLoadThread implements Runnable
	{
		String url = null;
		String sqid = null;

		public YunapppicDownLoadThread(String surl, String seqid)
		{
			url = surl;
			sqid = seqid;
		}

		public void run()
		{
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			try
			{
				HttpResponse response = client.execute(get);

				if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
				{
					response.getHeaders("Content-Disposition");
				}

				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();

				// Any exception from here on, such as decodeStream returning null, is swallowed
				// and nothing is posted.
				Bitmap bitmap = BitmapFactory.decodeStream(is);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				EmChatHistoryDbAdapter.getInstance().updatePicTable(sqid, null, baos.toByteArray());
				try
				{
					baos.close();
				}
				catch (Exception e)
				{
				}
				bitmap.recycle();
				is.close();

				Message msgUI = new Message();
				msgUI.what = UPDATETOYUNAPPPIC;
				if (uiHandler != null)
				{
					uiHandler.sendMessage(msgUI);
				}
			}
			catch (Exception e)
			{
			}

		}
	}

	/**
	 * The first message always gets a separator; each later one gets one when it is at least
	 * 300,000 ms (five minutes) after the last message that got one.
	 */
	private void showTimeList(List<EmMessage> list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			EmMessage em = list.get(i);
			String timeMiilSecond = em.getTimeMillisecond();
			// Example: times 0, 120,000 and 310,000 ms mark 0 and 310,000; 120,000 is skipped
			// because 0 + 300,000 > 120,000.
			if (i == 0)
			{

				currentShowTime = Long.parseLong(timeMiilSecond);

				showTime.put(timeMiilSecond, em);

			}
			else
			{
				em = list.get(i);
				timeMiilSecond = em.getTimeMillisecond();

				// The gap is measured from the last marked message, not the one just before, so a
				// steady stream of messages one minute apart is marked every five minutes.
				nextShowTime = Long.parseLong(timeMiilSecond);

				// 间隔五分钟以上才显示时间
				if ((currentShowTime + 300000L) <= nextShowTime)
				{
					currentShowTime = nextShowTime;
					showTime.put(timeMiilSecond, em);
				}
			}
		}
	}
}
