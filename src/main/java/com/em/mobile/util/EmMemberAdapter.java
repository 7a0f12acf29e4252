/*
 * Backs a list of group or conference members, where each row is a map keyed by "jid", "nick",
 * "signature", "attend", "number" and "getphoto". getView draws a row and, for a visible row whose
 * jid is missing from EmMainActivity.mapRoster while the list is idle, queues that jid. A daemon
 * thread started by every constructor takes jids off the queue and asks EmVCardManager for each
 * VCard asynchronously. refresh() only counts changes, and a timer started by the first queued jid
 * turns them into at most one redraw every three seconds. cancel() stops both the thread and the
 * timer. The owning list must keep scrollState, firstVisibleItem and lastVisibleItem current.
 */
package com.em.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.EmGroupMemberActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.ConferencePerson;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmVCardManager;
import com.em.mobile.service.aidl.EmVCardInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

public class EmMemberAdapter extends BaseAdapter {

	private List<HashMap<String, Object>> list;
	private LayoutInflater mInflater;
	private EmVCardInterface vcardInterface;
	private Thread vcardThread;
	// VCard请求队列
	private final BlockingQueue<String> queue;
	// 工作线程的控制标识符.
	private volatile boolean done = false;
	Activity activity;
	/**
	 * This counts the refresh() calls since the last timer tick; any non-zero value causes one
	 * redraw.
	 */
	volatile int completecount;
	/**
	 * Created lazily by the first addTask and stopped by cancel().
	 */
	Timer timer;
	/*
	 * 0为SCROLL_STATE_IDLE表明当前屏幕已停止滚动。 1 为SCROLL_STATE_TOUCH_SCROLL表明当前屏幕由于用户的手指操作，屏幕产生滚动
	 * 2 为SCROLL_STATE_FLING 表明当前用户手指离开了屏幕，但屏幕还在继续滚动
	 */
	public volatile int scrollState = 0;
	/**
	 * Together with lastVisibleItem, this gives the inclusive range of on-screen positions. VCard
	 * fetches are limited to that range.
	 */
	public volatile int firstVisibleItem = 0;
	public volatile int lastVisibleItem = 0;
	private Semaphore vcardSemaphore;
	/**
	 * When this is set, a conference row marked as not attending and having no "number" hides its
	 * attend icon.
	 */
	boolean isChecknumber;
	private boolean isConference;

	// 勾选成员时按电话号码加入或移出选中列表
	private View.OnClickListener mOnClicKListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button's tag must be a ConferencePerson. Selection is keyed by phone number, so
			// two people with the same number share one entry, and a checked person with no number
			// is never added.
			CompoundButton button = (CompoundButton) v;
			ConferencePerson person = (ConferencePerson) button.getTag();
			if (person == null)
				return;
			if (button.isChecked()) {
				if (person.getPhoneNumber() != null
						&& !person.getPhoneNumber().equals("")) {
					EmGroupMemberActivity.data.put(person.getPhoneNumber(),
							person);
				}
			} else {
				EmGroupMemberActivity.data.remove(person.getPhoneNumber());
			}
			EmGroupMemberActivity.loadSize();
		}
	};

	public void setChecknumber(boolean isChecknumber) {
		this.isChecknumber = isChecknumber;
	}

	/**
	 * The context is cast to Activity, so it must be one. The worker thread starts immediately and
	 * waits on an empty fair queue that holds up to 200 jids.
	 */
	public EmMemberAdapter(Context context, List<HashMap<String, Object>> list,
			EmVCardInterface vcardInterface) {
		super();
		this.activity = (Activity) context;
		this.vcardInterface = vcardInterface;
		this.list = list;
		mInflater = LayoutInflater.from(context.getApplicationContext());
		queue = new ArrayBlockingQueue<String>(200, true);
		vcardSemaphore = new Semaphore(1);
		// 启动vcard队列
		Runnable staggerr = new Runnable() {
			@Override
			public void run() {
				getVCard();
			}
		};
		vcardThread = new Thread(staggerr);
		vcardThread.setDaemon(true);
		vcardThread.start();
	}

	/**
	 * Same as the three-argument constructor, except that conference mode can show the attend
	 * icon.
	 */
	public EmMemberAdapter(Context context, List<HashMap<String, Object>> list,
			EmVCardInterface vcardInterface, boolean isConference) {
		super();
		this.activity = (Activity) context;
		this.vcardInterface = vcardInterface;
		this.list = list;
		this.isConference = isConference;
		mInflater = LayoutInflater.from(context.getApplicationContext());
		queue = new ArrayBlockingQueue<String>(200, true);
		vcardSemaphore = new Semaphore(1);
		// 启动vcard队列
		Runnable staggerr = new Runnable() {
			@Override
			public void run() {
				getVCard();
			}
		};
		vcardThread = new Thread(staggerr);
		vcardThread.setDaemon(true);
		vcardThread.start();
	}

	/**
	 * Same as the four-argument constructor; rxnode is not kept.
	 */
	public EmMemberAdapter(Context context, List<HashMap<String, Object>> list,
			EmVCardInterface vcardInterface, boolean isConference,
			String rxnode) {
		super();
		this.activity = (Activity) context;
		this.vcardInterface = vcardInterface;
		this.list = list;
		this.isConference = isConference;
		mInflater = LayoutInflater.from(context.getApplicationContext());
		queue = new ArrayBlockingQueue<String>(200, true);
		vcardSemaphore = new Semaphore(1);
		// 启动vcard队列
		Runnable staggerr = new Runnable() {
			@Override
			public void run() {
				getVCard();
			}
		};
		vcardThread = new Thread(staggerr);
		vcardThread.setDaemon(true);
		vcardThread.start();
	}

	/**
	 * This only marks that the data changed; the redraw happens on the timer's next tick.
	 */
	public void refresh() {
		completecount++;
	}

	/**
	 * Runs on the timer thread every 3000 ms. For example, five refresh() calls within one window
	 * reset the counter and post a single notifyDataSetChanged to the UI thread.
	 */
	TimerTask refreshtask = new TimerTask() {
		@Override
		public void run() {
			if (completecount > 0) {
				completecount = 0;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}

	};

	/**
	 * The notifyAll wakes a worker blocked in nextJid so that it sees done and exits instead of
	 * waiting forever.
	 */
	public void cancel() {
		done = true;
		synchronized (queue) {
			queue.notifyAll();
		}
		if (timer != null)
			timer.cancel();
	}

	static class ViewHolderMember {
		ImageView memberPhotoImage;// 会员头像
		ImageView memberStateImage;// 会员在线和哦忙碌状态
		TextView memberName;// 会员名称
		TextView memberSignature;// 会员签名
		ImageView memberAttend;// 会员参会状态
	}

	@Override
	public int getViewTypeCount() {
		return 1;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolderMember holder;

		if (null == convertView) {
			view = mInflater.inflate(R.layout.member_item, null);
			holder = new ViewHolderMember();
			holder.memberPhotoImage = (ImageView) view
					.findViewById(R.id.member_photo_Image);
			holder.memberStateImage = (ImageView) view
					.findViewById(R.id.member_state_Image);
			holder.memberName = (TextView) view
					.findViewById(R.id.member_name_text);
			holder.memberSignature = (TextView) view
					.findViewById(R.id.member_signature_text);
			holder.memberAttend = (ImageView) view.findViewById(R.id.attend);
			view.setTag(holder);
		} else if (ViewHolderMember.class.isInstance(view.getTag())) {
			holder = (ViewHolderMember) view.getTag();
		} else {
			view = mInflater.inflate(R.layout.member_item, null);
			holder = new ViewHolderMember();
			holder.memberPhotoImage = (ImageView) view
					.findViewById(R.id.member_photo_Image);
			holder.memberStateImage = (ImageView) view
					.findViewById(R.id.member_state_Image);
			holder.memberName = (TextView) view
					.findViewById(R.id.member_name_text);
			holder.memberSignature = (TextView) view
					.findViewById(R.id.member_signature_text);
			holder.memberAttend = (ImageView) view.findViewById(R.id.attend);
			view.setTag(holder);
		}
		// The attend icon appears only in conference mode. A null or true "attend" shows it
		// checked; false shows it unchecked, unless isChecknumber is set and the row has no
		// "number".
		if (!isConference) {
			holder.memberAttend.setVisibility(View.GONE);
		} else {
			holder.memberAttend.setVisibility(View.GONE);
			Boolean isOpenAttendFlag = (Boolean) list.get(position).get(
					"attend");
			holder.memberAttend.setVisibility(View.VISIBLE);
			if (isOpenAttendFlag == null || isOpenAttendFlag) {
				holder.memberAttend.setImageResource(R.drawable.conference_checked);
			} else {
				if (list.get(position).get("number") == null && isChecknumber) {
					holder.memberAttend.setVisibility(View.GONE);
				} else {
					holder.memberAttend
							.setImageResource(R.drawable.conference_checked_no);
				}
			}
		}
		String jid = (String) list.get(position).get("jid");
		if (jid != null && !"".equals(jid)) {
			ImageLoaderUtil.getInstance().displayAvatarImage(jid,
					holder.memberPhotoImage);
			PersonInfo pi = EmMainActivity.mapRoster.get(jid);
			// A fetch is queued only when the jid is not in the roster, was not queued before, the
			// list is idle and the row is on screen. Storing "getphoto" marks the row so that
			// later redraws do not queue it again.
			if (pi == null && list.get(position).get("getphoto") == null
					&& scrollState == OnScrollListener.SCROLL_STATE_IDLE
					&& position >= firstVisibleItem && position <= lastVisibleItem) {
				list.get(position).put("getphoto", false);
				addTask(jid, position);
			}
			if (holder.memberName != null)
				holder.memberName.setText((String) list.get(position).get(
						"nick"));
			// The row's own signature takes precedence, then the roster VCard's desc. If neither
			// exists, the line is hidden.
			String signature = (String) list.get(position).get("signature");
			if (holder.memberSignature != null) {
				if (signature != null) {
					holder.memberSignature.setText((String) list.get(position)
							.get("signature"));
					holder.memberSignature.setVisibility(View.VISIBLE);
				} else {
					if (pi != null && pi.getVCard() != null
							&& pi.getVCard().desc != null) {
						holder.memberSignature.setText(pi.getVCard().desc);
						holder.memberSignature.setVisibility(View.VISIBLE);
					} else
						holder.memberSignature.setVisibility(View.GONE);
				}
			}
		}
		return view;
	}

	/**
	 * Polls without blocking and waits on the queue's monitor only when nothing is there. The
	 * emptiness check is repeated under the lock, so a jid added between the poll and the wait is
	 * not missed. It returns null only after done is set; an interrupt just retries.
	 */
	private String nextJid() {
		String jid = null;
		while (!done) {
			jid = queue.poll();
			if (jid != null)
				break;
			try {
				// 队列为空时等待新的jid加入
				synchronized (queue) {
					if (queue.isEmpty() && !done)
						queue.wait();
				}
			} catch (InterruptedException e) {
				continue;
			}
		}
		return jid;
	}

	/*
	 * 通过VCard队列，获取对应的头像、昵称等资料
	 */
	private void getVCard() {
		// nextJid yields null only after cancel(), so the loop then ends.
		while (!done) {
			final String jid = nextJid();
			if (jid == null)
				continue;
			EmVCardManager.getInstance().AsyncgetVCard(jid, true);
		}
	}

	/**
	 * 加入到头像队列中
	 */
	private void addTask(String jid, int position) {
		// The visibility check repeats getView's conditions. put blocks while 200 jids are
		// pending, and the notifyAll afterwards wakes the worker if it is waiting.
		if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE)
				&& ((position >= firstVisibleItem) && (position <= lastVisibleItem))) {
			try {
				if (timer == null) {
					timer = new Timer(true);
					timer.schedule(refreshtask, 3000, 3000);
				}
				queue.put(jid);
				synchronized (queue) {
					queue.notifyAll();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
