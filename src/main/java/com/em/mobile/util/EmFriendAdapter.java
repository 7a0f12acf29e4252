/*
 * Binds a mixed list to a ListView, where each row is a map whose "type" Integer picks one of six
 * layouts and decides which other keys getView reads. A contact row whose person has no vCard yet
 * queues its jid, but only while the list is idle and the row lies in the visible range. A daemon
 * thread started by the constructor drains that queue and asks EmNetManager to fetch each vCard
 * asynchronously. Other code calls refresh to report changes, and a timer started with the first
 * queued jid checks every three seconds and redraws the list on the UI thread. cancel ends both
 * the worker loop and the timer.
 */
package com.em.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmVCardInterface;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class EmFriendAdapter extends BaseAdapter {
	private static final String TAG = EmFriendAdapter.class.getSimpleName();
	/**
	 * Rows backing the adapter; each map's "type" Integer chooses the layout in getView, and the
	 * other keys read depend on that type.
	 */
	private List<HashMap<String, Object>> list;
	private LayoutInflater mInflater;
	private Context mContext;
	private EmVCardInterface vcardInterface;

	/**
	 * Only stored and returned by the accessors; getView picks layouts from each row's own "type"
	 * instead.
	 */
	private int itemViewType;

	/**
	 * Pending jids for vCard lookup, filled by addTask on the UI thread and drained by
	 * vcardThread; its monitor also serves for wait/notify between the two.
	 */
	private final BlockingQueue<String> queue;
	private Thread vcardThread;

	/**
	 * Written from outside and read by addTask, which treats scrollState 0 as idle and only queues
	 * rows between firstVisibleItem and lastVisibleItem inclusive.
	 */
	public volatile int scrollState = 0;
	public volatile int firstVisibleItem = 0;
	public volatile int lastVisibleItem = 0;

	/**
	 * Created lazily by the first addTask that queues a jid, and cancelled by cancel.
	 */
	Timer timer;

	/**
	 * Count of refresh calls since the timer last looked; several calls within one three-second
	 * tick still cause a single notifyDataSetChanged.
	 */
	volatile int completecount;

	/**
	 * Starts the vCard worker at once, so it is already waiting on the queue before any row is
	 * drawn; being a daemon, the thread does not keep the process alive.
	 */
	public EmFriendAdapter(Context context, List<HashMap<String, Object>> list, EmVCardInterface evci) {
		this.vcardInterface = evci;
		this.mContext = context;
		this.list = list;
		mInflater = LayoutInflater.from(context.getApplicationContext());
		// Capacity 200 with fair ordering; once full, queue.put in addTask waits until the worker
		// takes a jid.
		queue = new ArrayBlockingQueue<String>(200, true);
		Runnable run = new Runnable() {
			public void run() {
				getVCard();
			}
		};
		vcardThread = new Thread(run);
		vcardThread.setDaemon(true);
		vcardThread.start();
	}

	/**
	 * Only marks that data changed; the redraw happens on the timer's next tick, up to three
	 * seconds later, and only once the timer has been started.
	 */
	public void refresh() {
		completecount++;
	}

	/**
	 * done is set before notifying, so a worker blocked in nextJid wakes, sees done, returns null
	 * and getVCard's loop ends.
	 */
	public void cancel() {
		done = true;
		synchronized (queue) {
			queue.notifyAll();
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Runs on the timer thread, so the redraw is posted to the UI thread; mContext must be an
	 * Activity for the cast to hold.
	 */
	TimerTask refreshtask = new TimerTask() {
		@Override
		public void run() {
			if (completecount > 0) {
				// Cleared before posting, so refresh calls made while the redraw is pending count
				// toward the next tick.
				completecount = 0;
				((Activity) mContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}
	};

	/**
	 * Set only by cancel and checked by both worker loops.
	 */
	private volatile boolean done = false;

	/**
	 * Returns the next queued jid, blocking while the queue is empty, or null once done is set.
	 * Rechecking emptiness under the lock means a jid put between the poll and the wait is not
	 * missed, since addTask notifies under the same lock after its put.
	 */
	private String nextJid() {
		String jid = null;
		while (!done) {
			jid = queue.poll();
			if (jid != null) {
				return jid;
			} else {
				// An InterruptedException is ignored and the loop polls again; only done lets it
				// return.
				try {
					synchronized (queue) {
						if (queue.isEmpty() && !done) {
							queue.wait();
						}
					}
				} catch (InterruptedException e) {
				}
			}
		}
		return jid;
	}

	/**
	 * Worker loop: each jid goes to EmNetManager's asynchronous vCard request with vcardInterface;
	 * a RemoteException drops that jid with no retry.
	 */
	private void getVCard() {
		while (!done) {
			String jid = nextJid();
			// nextJid yields null only once done is set, so the loop then exits.
			if (jid != null) {
				try {
					EmNetManager.getInstance().AsyncgetVCard(jid, vcardInterface, true);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * Queues a jid only for an on-screen row of an idle list; e.g. with firstVisibleItem 10 and
	 * lastVisibleItem 20, position 25 is skipped and queues itself when drawn again after
	 * scrolling into view. Nothing removes duplicates, so a row redrawn before its vCard arrives
	 * queues its jid again.
	 */
	private void addTask(String jid, int position) {
		if (scrollState == 0 && position >= firstVisibleItem && position <= lastVisibleItem) {
			try {
				if (timer == null) {
					// Daemon timer, first run after 3 s and then every 3 s.
					timer = new Timer(true);
					timer.schedule(refreshtask, 3000, 3000);
				}
				queue.put(jid);
				// Wakes the worker if it is waiting in nextJid.
				synchronized (queue) {
					queue.notifyAll();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public int getItemViewType() {
		return itemViewType;
	}

	public void setItemViewType(int itemViewType) {
		this.itemViewType = itemViewType;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * The row position serves as its id.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Chooses the layout from the row's "type" (0 list_search_item, 1 list_group_primary_item, 2
	 * list_sort_member_item, 3 list_discuss_primary_item, 4 list_group_item, 5 list_discuss_item)
	 * and fills it; any other type returns convertView as passed, possibly null.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder_Friend viewholder = null;
		ViewHolder_Group viewholder_group = null;
		ViewHolder_Discuss viewholder_discuss = null;
		ViewHolder_search viewholder_search = null;
		ViewHolder_grouplist viewholder_list = null;

		// A request one past the end gets an empty placeholder View plus a notifyDataSetChanged so
		// the list re-reads getCount.
		if (position == list.size()) {
			Log.e(TAG, "error ....refresh friend list");
			notifyDataSetChanged();
			return new View(mContext);
		}
		// Every row must carry an Integer under "type"; a missing one fails the unboxing.
		int iCandidate = (Integer) list.get(position).get("type");

		if (iCandidate == 0) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_search_item, null);
				viewholder_search = new ViewHolder_search();
				convertView.setTag(viewholder_search);
			} else {
				Object object = convertView.getTag();
				// A recycled view may come from another layout, so the holder class in its tag
				// decides whether it can be reused.
				if (ViewHolder_search.class.isInstance(object)) {
					viewholder_search = (ViewHolder_search) convertView.getTag();
				} else {
					convertView = mInflater.inflate(R.layout.list_search_item, null);
					viewholder_search = new ViewHolder_search();
					convertView.setTag(viewholder_search);
				}
			}
		} else if (iCandidate == 1) {
			// Header rows of types 1 and 3 are inflated anew on every call, ignoring convertView.
			convertView = mInflater.inflate(R.layout.list_group_primary_item, null);
			viewholder_group = new ViewHolder_Group();
			viewholder_group.tvalpha = (TextView) convertView.findViewById(R.id.alpha);
			viewholder_group.ivArrow = (ImageView) convertView.findViewById(R.id.iv_arrow);
			viewholder_group.ivCall = (ImageView) convertView.findViewById(R.id.iv_mobile_call);
			viewholder_group.size = (TextView) convertView.findViewById(R.id.groupsize);
			convertView.setTag(viewholder_group);

			// For example 4 entries in EmMainActivity.mapGroup show "(4)", while an empty or null
			// map leaves the label blank.
			int size = EmMainActivity.mapGroup != null ? EmMainActivity.mapGroup.size() : 0;
			if (size > 0) {
				viewholder_group.size.setText("(" + size + ")");
			} else {
				viewholder_group.size.setText("");
			}
			viewholder_group.tvalpha.setVisibility(View.VISIBLE);
			viewholder_group.ivArrow.setVisibility(View.VISIBLE);
			viewholder_group.ivCall.setVisibility(View.GONE);
		} else if (iCandidate == 2) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_sort_member_item, null);

				viewholder = new ViewHolder_Friend();
				viewholder.tvalpha = (TextView) convertView.findViewById(R.id.alpha);
				viewholder.imphoto = (ImageView) convertView.findViewById(R.id.departmentphotoImage);
				viewholder.imstate = (ImageView) convertView.findViewById(R.id.stateImage);
				viewholder.ivCloudCall = (ImageView) convertView.findViewById(R.id.iv_cloud_call);
				viewholder.tvname = (TextView) convertView.findViewById(R.id.departmentmemberNameText);
				viewholder.tvsign = (TextView) convertView.findViewById(R.id.departmentmembertagText);

				convertView.setTag(viewholder);
			} else {
				Object object = convertView.getTag();
				if (ViewHolder_Friend.class.isInstance(object)) {
					viewholder = (ViewHolder_Friend) convertView.getTag();
				} else {
					convertView = mInflater.inflate(R.layout.list_sort_member_item, null);
					viewholder = new ViewHolder_Friend();
					viewholder.tvalpha = (TextView) convertView.findViewById(R.id.alpha);
					viewholder.imphoto = (ImageView) convertView.findViewById(R.id.departmentphotoImage);
					viewholder.imstate = (ImageView) convertView.findViewById(R.id.stateImage);
					viewholder.ivCloudCall = (ImageView) convertView.findViewById(R.id.iv_cloud_call);
					viewholder.tvname = (TextView) convertView.findViewById(R.id.departmentmemberNameText);
					viewholder.tvsign = (TextView) convertView.findViewById(R.id.departmentmembertagText);

					convertView.setTag(viewholder);
				}
			}
			String title = (String) list.get(position).get("title");
			Boolean isparent = false;
			// Positions 1 and 3 always show the letter header and 0 and 2 never do; from position
			// 4 on, it shows only when both titles are non-empty and differ from the previous
			// row's, e.g. titles "B","B","C" at 4, 5, 6 hide it at 5 and show it at 6.
			if (position == 0 || position == 2) {
				isparent = false;
			} else if (position == 1 || position == 3) {
				isparent = true;
			} else {
				String upTitle = (String) list.get(position - 1).get("title");
				String currentTitle = (String) list.get(position).get("title");
				if (!TextUtils.isEmpty(upTitle) && !TextUtils.isEmpty(currentTitle)) {
					if (upTitle.equals(currentTitle)) {
						isparent = false;
					} else {
						isparent = true;
					}
				} else {
					isparent = false;
				}
			}

			if (isparent) {
				viewholder.tvalpha.setVisibility(View.VISIBLE);
				viewholder.tvalpha.setText(title);
			} else {
				viewholder.tvalpha.setVisibility(View.GONE);
			}

			String jid = (String) list.get(position).get("jid");
			// The jid must be present in mapRoster, since person is dereferenced below.
			PersonInfo person = EmMainActivity.mapRoster.get(jid);

			// The jid rides on the call button's tag so the shared EmMainActivity listener can
			// tell which contact's button fired.
			viewholder.ivCloudCall.setTag(jid);
			viewholder.ivCloudCall.setOnClickListener(EmMainActivity.instance);
			viewholder.ivCloudCall.setOnTouchListener(EmMainActivity.instance);

			// state must be non-null; ONLINE and OFFLINE hide the icon, the four other known
			// states show their own drawable, and any other value leaves the icon as the recycled
			// view had it.
			String state = (String) list.get(position).get("state");
			if (state.equals("ONLINE")) {
				viewholder.imstate.setVisibility(View.INVISIBLE);
			} else if (state.equals("OFFLINE")) {
				viewholder.imstate.setVisibility(View.INVISIBLE);
			} else if (state.equals("BUSY")) {
				viewholder.imstate.setVisibility(View.VISIBLE);
				viewholder.imstate.setImageResource(R.drawable.img_state_busy);
			} else if (state.equals("AWAY")) {
				viewholder.imstate.setVisibility(View.VISIBLE);
				viewholder.imstate.setImageResource(R.drawable.img_state_away);
			} else if (state.equals("MOBILE")) {
				viewholder.imstate.setVisibility(View.VISIBLE);
				viewholder.imstate.setImageResource(R.drawable.img_state_mobile);
			} else if (state.equals("SMSONLINE")) {
				viewholder.imstate.setVisibility(View.VISIBLE);
				viewholder.imstate.setImageResource(R.drawable.img_state_smsonline);
			}

			// Non-offline contacts show the avatar unchanged; in both branches a person with no
			// vCard yet is passed to addTask.
			if (!state.equals("OFFLINE")) {
				ImageLoaderUtil.getInstance().displayAvatarImage(jid, viewholder.imphoto);
				if (person.getVCard() == null) {
					addTask(person.getJid(), position);
				}
			} else {
				final ViewHolder_Friend holder = viewholder;
				// Offline contacts get a greyscale avatar
				ImageLoaderUtil.getInstance().displayAvatarImage(jid, viewholder.imphoto, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Mutating before setting the filter keeps the saturation-0 matrix on this
						// drawable alone rather than on others sharing its state.
						BitmapDrawable bd = new BitmapDrawable(loadedImage);
						bd.mutate();
						ColorMatrix cm = new ColorMatrix();
						cm.setSaturation(0);
						ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
						bd.setColorFilter(cf);
						holder.imphoto.setImageDrawable(bd);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
				if (person.getVCard() == null) {
					addTask(person.getJid(), position);
				}
			}

			viewholder.tvname.setText(person.getName());
			// The sign line prefers the person's sign, then the vCard's desc, and is hidden when
			// both are empty.
			String sign = person.getSign();
			if (!TextUtils.isEmpty(sign)) {
				viewholder.tvsign.setVisibility(View.VISIBLE);
				viewholder.tvsign.setText(sign);
			} else {
				if (person.getVCard() != null && !TextUtils.isEmpty(person.getVCard().desc)) {
					viewholder.tvsign.setVisibility(View.VISIBLE);
					viewholder.tvsign.setText(person.getVCard().desc);
				} else {
					viewholder.tvsign.setVisibility(View.GONE);
				}
			}
		} else if (iCandidate == 3) {
			convertView = mInflater.inflate(R.layout.list_discuss_primary_item, null);
			viewholder_discuss = new ViewHolder_Discuss();
			viewholder_discuss.ivArrow = (ImageView) convertView.findViewById(R.id.iv_arrow);
			viewholder_discuss.ivCall = (ImageView) convertView.findViewById(R.id.iv_mobile_call);
			viewholder_discuss.size = (TextView) convertView.findViewById(R.id.groupsize);
			convertView.setTag(viewholder_discuss);

			// When mapDiscuss is empty the count falls back to the locally stored discussion list;
			// a null mapDiscuss leaves 0 and a blank label.
			int size = 0;
			if (EmMainActivity.mapDiscuss != null) {
				size = EmMainActivity.mapDiscuss.size();
				if (size == 0) {
					size = EmChatHistoryDbAdapter.getInstance().getDiscussLoacalInfo().getItemList().size();
				}
			}
			if (size > 0) {
				viewholder_discuss.size.setText("(" + size + ")");
			} else {
				viewholder_discuss.size.setText("");
			}
			viewholder_discuss.ivArrow.setVisibility(View.VISIBLE);
			viewholder_discuss.ivCall.setVisibility(View.GONE);
		} else if (iCandidate == 4) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_group_item, null);

				viewholder_list = new ViewHolder_grouplist();
				viewholder_list.name = (TextView) convertView.findViewById(R.id.groupname);
				viewholder_list.size = (TextView) convertView.findViewById(R.id.groupnumber);
				viewholder_list.block = (ImageView) convertView.findViewById(R.id.block);

				convertView.setTag(viewholder_list);
			} else {
				Object object = convertView.getTag();
				// Types 4 and 5 share ViewHolder_grouplist over different layouts, so the id of
				// the holder's name view tells them apart before reuse.
				if (ViewHolder_grouplist.class.isInstance(object)
						&& ((ViewHolder_grouplist) object).name.getId() == R.id.groupname) {
					viewholder_list = (ViewHolder_grouplist) convertView.getTag();
				} else {
					convertView = mInflater.inflate(R.layout.list_group_item, null);
					viewholder_list = new ViewHolder_grouplist();
					viewholder_list.name = (TextView) convertView.findViewById(R.id.groupname);
					viewholder_list.size = (TextView) convertView.findViewById(R.id.groupnumber);
					viewholder_list.block = (ImageView) convertView.findViewById(R.id.block);

					convertView.setTag(viewholder_list);
				}
			}

			// number is shown as given, without brackets; a null name or number keeps the recycled
			// view's old text.
			String name = (String) list.get(position).get("name");
			String size = (String) list.get(position).get("number");

			Boolean isBlock = (Boolean) list.get(position).get("isblock");
			if (isBlock != null && isBlock) {
				viewholder_list.block.setVisibility(View.VISIBLE);
			} else {
				viewholder_list.block.setVisibility(View.INVISIBLE);
			}

			if (size != null) {
				viewholder_list.size.setText(size);
			}
			if (name != null) {
				viewholder_list.name.setText(name);
			}
		} else if (iCandidate == 5) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_discuss_item, null);

				viewholder_list = new ViewHolder_grouplist();
				viewholder_list.name = (TextView) convertView.findViewById(R.id.text_discuss_item_name);
				viewholder_list.size = (TextView) convertView.findViewById(R.id.text_discuss_number);
				viewholder_list.block = (ImageView) convertView.findViewById(R.id.image_discuss_block);

				convertView.setTag(viewholder_list);
			} else {
				Object object = convertView.getTag();
				if (ViewHolder_grouplist.class.isInstance(object)
						&& ((ViewHolder_grouplist) object).name.getId() == R.id.text_discuss_item_name) {
					viewholder_list = (ViewHolder_grouplist) convertView.getTag();
				} else {
					convertView = mInflater.inflate(R.layout.list_discuss_item, null);
					viewholder_list = new ViewHolder_grouplist();
					viewholder_list.name = (TextView) convertView.findViewById(R.id.text_discuss_item_name);
					viewholder_list.size = (TextView) convertView.findViewById(R.id.text_discuss_number);
					viewholder_list.block = (ImageView) convertView.findViewById(R.id.image_discuss_block);

					convertView.setTag(viewholder_list);
				}
			}

			String name = (String) list.get(position).get("topic");
			// usernum must be an Integer; e.g. 7 becomes "(7)" on the size label.
			String size = ((Integer) list.get(position).get("usernum")).intValue() + "";

			Integer flag = (Integer) list.get(position).get("recvflag");
			// Any nonzero recvflag shows the block icon; null or 0 hides it.
			if (flag != null && flag != 0) {
				viewholder_list.block.setVisibility(View.VISIBLE);
			} else {
				viewholder_list.block.setVisibility(View.INVISIBLE);
			}

			viewholder_list.size.setText("(" + size + ")");
			if (name != null) {
				viewholder_list.name.setText(name);
			}
		}

		return convertView;
	}

	/**
	 * Caches the child views of a contact row so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder_Friend {
		public TextView tvalpha;
		public ImageView imphoto;
		public ImageView imstate;
		public TextView tvname;
		public TextView tvsign;
		public ImageView ivCloudCall;
	}

	static class ViewHolder_Group {
		public TextView tvalpha;
		public ImageView ivArrow;
		public ImageView ivCall;
		public TextView size;
	}

	static class ViewHolder_Discuss {
		public ImageView ivArrow;
		public ImageView ivCall;
		public TextView size;
	}

	/**
	 * Has no fields; its class only marks a convertView as holding the search layout.
	 */
	static class ViewHolder_search {

	}

	/**
	 * Shared by group rows and discussion rows, which differ only by layout and are told apart by
	 * the name view's id.
	 */
	static class ViewHolder_grouplist {
		public TextView name;
		public TextView size;
		public ImageView block;
	}
}
