/*
 * Binds a list of HashMap rows to five row layouts chosen by each row's "type" value: a bread row,
 * a department row, department and group member rows, and a search row. Member rows show a
 * presence badge and an avatar that is greyed for OFFLINE people. When the person found in
 * EmMainActivity.mapRoster has no vCard yet, the jid is queued for a background daemon thread that
 * asks EmNetManager to fetch it asynchronously through the given EmVCardInterface. Each refresh()
 * call bumps a counter, and a one-second timer, started by the first queued fetch, redraws the
 * list on the UI thread whenever that counter is nonzero. The scroll fields must be kept current
 * from outside so that only visible rows queue fetches, and cancel() stops the thread and the
 * timer.
 */
package com.em.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmVCardInterface;
import com.em.mobile.widget.EmBreadView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * 联系人列表 适配器
 */
public class EmDepartmentAdapter extends BaseAdapter {

    private static final String TAG = "EmDepartmentAdapter";
    /**
     * Backing rows; each map carries a "type" Integer and, depending on type, keys such as
     * "personjid", "state", "deparmentname" and "deparmentnum". The list is held by reference, so
     * changes made to it by the caller show after notifyDataSetChanged().
     */
    private List<HashMap<String, Object>> list;
    /**
     * These three fields are only read here, in addTask; nothing in this class writes them, so
     * code outside must keep them current. With the initial values (idle, range 0 to 0), only a
     * row at position 0 can queue a fetch.
     */
    public volatile int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    public volatile int firstVisibleItem = 0;
    public volatile int lastVisibleItem = 0;
    /**
     * Number of refresh() calls since the last redraw; the timer task resets it to 0 and redraws
     * only when it was above 0, so five calls within one second cause a single
     * notifyDataSetChanged().
     */
    volatile int completecount;
    /**
     * Jids waiting for a vCard fetch, capacity 200, fair FIFO order; the queue object is also the
     * monitor for the wait/notify handshake between addTask, cancel and the fetch thread.
     */
    private final BlockingQueue<String> queue;// 阻塞队列
    private Thread vcardThread;// 加载vcard线程
    /**
     * Set by cancel() and never cleared; it ends both loops in the fetch thread, and volatile lets
     * that thread see it outside the lock.
     */
    private volatile boolean done = false;
    Activity activity;
    private LayoutInflater mInflater;
    private Semaphore vcardSemaphore;
    private EmVCardInterface vcardInterface;
    /**
     * Created by the first addTask call that passes the visibility check; it stays null if no
     * fetch is ever queued, which cancel() allows for.
     */
    Timer timer;


    /**
     * Runs on the timer thread every second; notifyDataSetChanged() has to run on the UI thread,
     * hence the hop through runOnUiThread.
     */
    TimerTask refreshtask = new TimerTask() {
        public void run() {
            if (completecount > 0) {
                completecount = 0;
                activity.runOnUiThread(new Runnable() {// UI thread
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * context must be an Activity because it is cast for runOnUiThread. The fetch thread starts
     * here and idles in nextJid until a jid is queued; as a daemon it does not keep the process
     * alive, but it keeps looping until cancel().
     */
    public EmDepartmentAdapter(Context context, List<HashMap<String, Object>> list, EmVCardInterface vcardInterface) {
        // initialize the local datas
        this.vcardInterface = vcardInterface;
        activity = (Activity) context;
        this.list = list;
        this.mInflater = LayoutInflater.from(context.getApplicationContext());

        queue = new ArrayBlockingQueue<String>(200, true);// FIFO
        vcardSemaphore = new Semaphore(1);
        Runnable task = new Runnable() {
            public void run() {
                getVCard();
            }
        };
        vcardThread = new Thread(task);
        vcardThread.setDaemon(true);// 守护线程
        vcardThread.start();
    }

    /**
     * 刷新列表，类中自带定时器对象timer，无需外部再取
     */
    public void refresh() {
        // Does not redraw directly; the timer task picks the count up within about a second, and
        // only once the timer exists, which needs at least one queued fetch.
        completecount++;
    }

    public void cancel() { // 需在activity onDestroy()中使用，否则会出现线程不释放，资源泄露问题
        // done is set before notifyAll so that a thread woken in nextJid sees it, returns null,
        // and getVCard leaves its loop.
        done = true;
        synchronized (queue) {
            queue.notifyAll();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Returns the next queued jid, or null once done is set. It polls first; on an empty queue it
     * waits on the queue monitor until addTask or cancel calls notifyAll, then loops back to poll.
     */
    private String nextJid() {
        String jid = null;
        while (!done) {
            jid = queue.poll();
            if (jid != null) {
                return jid;
            }
            // An interrupt is swallowed here; the loop rechecks done and either polls again or
            // returns null.
            try {
                synchronized (queue) {
                    // Rechecking under the lock closes the gap between the failed poll and the
                    // wait: addTask and cancel notify while holding this same monitor, so a put or
                    // cancel in that gap is seen here rather than slept through.
                    if (!done && queue.isEmpty()) {
                        queue.wait();
                    }
                }
            } catch (InterruptedException ie) {
            }
        }
        return null;
    }

    /**
     * Body of the fetch thread: takes jids one at a time and hands each to EmNetManager, whose
     * result is delivered to vcardInterface; the loop does not wait for the vCard to arrive.
     */
    private void getVCard() {
        while (!done) {
            String str = nextJid();
            // A jid is dropped, not requeued, when EmNetManager has no instance or the call throws
            // RemoteException.
            if (str != null&&EmNetManager.getInstance()!=null) {
                try {
                    EmNetManager.getInstance().AsyncgetVCard(str, this.vcardInterface, true);
                } catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * Queues str only while the list is idle and position lies in the visible range; with
     * firstVisibleItem 10 and lastVisibleItem 20, position 15 is queued, while position 25, or any
     * row bound during a scroll, is skipped. A jid can be queued again each time its row is
     * rebound before its vCard arrives.
     */
    private void addTask(String str, int position) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && position >= firstVisibleItem && position <= lastVisibleItem) {// idle
            try {
                // Starts the daemon timer once, first run after 1000 ms and then every 1000 ms; a
                // TimerTask can be scheduled only once, so this guard also keeps refreshtask from
                // being scheduled twice.
                if (timer == null) {
                    timer = new Timer(true);
                    timer.schedule(refreshtask, 1000, 1000);
                }
                // put blocks the calling thread, here the one binding rows, while 200 jids are
                // pending; notifyAll then wakes the fetch thread if it is waiting in nextJid.
                queue.put(str);
                synchronized (queue) {
                    queue.notifyAll();
                }
            } catch (InterruptedException e) {
                // An interrupted put leaves str out of the queue.
                e.printStackTrace();
            }
        }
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
    public int getViewTypeCount() {
        // One per row layout, matching the type values 0 to 4 that getView handles.
        return 5;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        View view = null;
        // The row map must hold "type" as an Integer or the unboxing throws. Each branch reuses
        // converView only when its tag is that branch's holder class and otherwise inflates a
        // fresh layout, so a view recycled from another row type is never bound as the wrong
        // layout; a type outside 0 to 4 returns null.
        int nType = ((Integer) list.get(position).get("type")).intValue();
        if (nType == 0) {// bread
            if (converView == null) {
                converView = mInflater.inflate(R.layout.list_bread_item, null);
                converView.setTag(new ViewHolder_bread());
            } else {
                if (!ViewHolder_bread.class.isInstance(converView.getTag())) {
                    converView = mInflater.inflate(R.layout.list_bread_item, null);
                    converView.setTag(new ViewHolder_bread());
                }
            }

            // Both branches below set bRefresh to true; the flag only selects clearclickitems,
            // true when the flag is true or missing and false when it is false.
            Boolean bRefresh = (Boolean) list.get(position).get("refresh");

            EmBreadView breadview = (EmBreadView) converView.findViewById(R.id.memberbgImage);
            // a missing flag counts as a refresh
            if (bRefresh == null || bRefresh) {
                breadview.bRefresh = true;
                breadview.clearclickitems = true;
            } else {
                breadview.bRefresh = true;
                breadview.clearclickitems = false;
            }

            // invalidate() makes the bread view redraw with the new flags even when a recycled
            // view is handed back unchanged.
            breadview.invalidate();

            view = converView;
        } else if (nType == 1) {// department
            // Child views are looked up once per inflation and then reached through the tag on
            // later binds.
            ViewHolder_Department holder_Department;
            if (converView == null) {
                converView = mInflater.inflate(R.layout.list_node_item, null);
                holder_Department = new ViewHolder_Department();
                holder_Department.deparmentname = (TextView) converView.findViewById(R.id.departmentNameText);
                holder_Department.deparmentnum = (TextView) converView.findViewById(R.id.departmentNumText);
                holder_Department.departmentphotoImage = (ImageView) converView.findViewById(R.id.departmentArrowImage);
                converView.setTag(holder_Department);
            } else {
                if (!ViewHolder_Department.class.isInstance(converView.getTag())) {
                    converView = mInflater.inflate(R.layout.list_node_item, null);
                    holder_Department = new ViewHolder_Department();
                    holder_Department.deparmentname = (TextView) converView.findViewById(R.id.departmentNameText);
                    holder_Department.deparmentnum = (TextView) converView.findViewById(R.id.departmentNumText);
                    holder_Department.departmentphotoImage = (ImageView) converView.findViewById(R.id.departmentArrowImage);
                    converView.setTag(holder_Department);
                } else {
                    holder_Department = (ViewHolder_Department) converView.getTag();
                }
            }

            String str = (String) list.get(position).get("deparmentname");
            holder_Department.deparmentname.setText(str);
            str = (String) list.get(position).get("deparmentnum");
            holder_Department.deparmentnum.setText(str);
            Boolean bcollapsed = (Boolean) list.get(position).get("expand");
            if (bcollapsed != null) {
                if (bcollapsed) {
                    holder_Department.departmentphotoImage.setImageResource(R.drawable.arrow_close);
                } else {
                    holder_Department.departmentphotoImage.setImageResource(R.drawable.arrow_close);
                }
            }
            view = converView;
        } else if (nType == 2) {// department member
            ViewHolder_Department_Person holder;
            if (converView == null) {
                converView = mInflater.inflate(R.layout.list_department_member_item, null);
                holder = new ViewHolder_Department_Person();
                holder.departmentphotoImage = (ImageView) converView.findViewById(R.id.departmentphotoImage);
                holder.stateImage = (ImageView) converView.findViewById(R.id.stateImage);
                holder.ivCloudCall = (ImageView) converView.findViewById(R.id.iv_cloud_call);
                holder.deparmentname = (TextView) converView.findViewById(R.id.departmentmemberNameText);
                holder.deparmentnum = (TextView) converView.findViewById(R.id.departmentmembertagText);
                converView.setTag(holder);
            } else {
                if (!ViewHolder_Department_Person.class.isInstance(converView.getTag())) {
                    converView = mInflater.inflate(R.layout.list_department_member_item, null);
                    holder = new ViewHolder_Department_Person();
                    holder.departmentphotoImage = (ImageView) converView.findViewById(R.id.departmentphotoImage);
                    holder.stateImage = (ImageView) converView.findViewById(R.id.stateImage);
                    holder.ivCloudCall = (ImageView) converView.findViewById(R.id.iv_cloud_call);
                    holder.deparmentname = (TextView) converView.findViewById(R.id.departmentmemberNameText);
                    holder.deparmentnum = (TextView) converView.findViewById(R.id.departmentmembertagText);
                    converView.setTag(holder);
                } else {
                    holder = (ViewHolder_Department_Person) converView.getTag();
                }
            }
            // person is null when the jid is missing from the shared mapRoster; then no vCard
            // fetch is queued and the subtitle falls back to an empty string when "deparmentnum"
            // is absent.
            String jid = (String) list.get(position).get("personjid");
            PersonInfo person = EmMainActivity.mapRoster.get(jid);
            // Resetting to the default avatar first stops a recycled row from showing the previous
            // person's picture until the loader fills in this one.
            holder.departmentphotoImage.setImageResource(R.drawable.icon_default_avatar_offline);

            String state = (String) list.get(position).get("state");
            // One listener object serves the call buttons of all rows, so the row's jid travels on
            // the button's tag.
            holder.ivCloudCall.setTag(jid);
            holder.ivCloudCall.setOnClickListener(EmMainActivity.instance);
            holder.ivCloudCall.setOnTouchListener(EmMainActivity.instance);
            // state must be non-null here. ONLINE and OFFLINE hide the badge and four other values
            // show their own badge; any other string leaves the badge as the recycled view had it.
            if (state.equals("ONLINE")) {
                holder.stateImage.setVisibility(View.INVISIBLE);
            } else if (state.equals("OFFLINE")) {
                holder.stateImage.setVisibility(View.INVISIBLE);
            } else if (state.equals("BUSY")) {
                holder.stateImage.setVisibility(View.VISIBLE);
                holder.stateImage.setImageResource(R.drawable.img_state_busy);
            } else if (state.equals("AWAY")) {
                holder.stateImage.setVisibility(View.VISIBLE);
                holder.stateImage.setImageResource(R.drawable.img_state_away);
            } else if (state.equals("MOBILE")) {
                holder.stateImage.setVisibility(View.VISIBLE);
                holder.stateImage.setImageResource(R.drawable.img_state_mobile);
            } else if (state.equals("SMSONLINE")) {
                holder.stateImage.setVisibility(View.VISIBLE);
                holder.stateImage.setImageResource(R.drawable.img_state_smsonline);
            }

            // Non-OFFLINE states show the avatar as loaded, while OFFLINE adds a listener that
            // greys it; both paths queue a vCard fetch when the roster entry lacks one, still
            // subject to addTask's idle and visibility check.
            if (!state.equals("OFFLINE")) {
                ImageLoaderUtil.getInstance().displayAvatarImage(jid, holder.departmentphotoImage);
                // get vcard from jid
                if (person != null && person.getVCard() == null) {
                    addTask(person.getJid(), position);
                }
            } else {
                ImageLoaderUtil.getInstance().displayAvatarImage(jid, holder.departmentphotoImage, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap arg2) {
                        Bitmap bmp = arg2;
                        BitmapDrawable drawable = new BitmapDrawable(bmp);
                        // mutate() gives this drawable its own state so the colour filter stays on
                        // it; saturation 0 then maps every pixel to grey.
                        drawable.mutate();
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);
                        ColorFilter filter = new ColorMatrixColorFilter(matrix);
                        drawable.setColorFilter(filter);
                        holder.departmentphotoImage.setImageDrawable(drawable);
                    }

                });
                // get vcard from jid
                if (person != null && person.getVCard() == null) {
                    addTask(person.getJid(), position);
                }
            }
            if (holder.deparmentname != null) {
                String str = (String) list.get(position).get("deparmentname");
                holder.deparmentname.setText(str);
            }
            // Subtitle order: the row's "deparmentnum" if present, else the vCard desc, else an
            // empty string, which also clears text left by a recycled view.
            String deparmentnumstr = (String) list.get(position).get("deparmentnum");
            if (holder.deparmentnum != null) {
                if (deparmentnumstr != null) {
                    holder.deparmentnum.setText((String) list.get(position).get("deparmentnum"));
                } else {
                    if (person != null && person.getVCard() != null && person.getVCard().desc != null) {
                        holder.deparmentnum.setText(person.getVCard().desc);
                    } else {
                        holder.deparmentnum.setText("");                     
                    }
                }
            }
            view = converView;
        } else if (nType == 3) {// group member
            // Same binding as the department member branch, with its own layout and holder.
            ViewHolder_Group_Person holder;
            if (converView == null) {
                converView = mInflater.inflate(R.layout.list_group_member_item, null);
                holder = new ViewHolder_Group_Person();
                holder.departmentphotoImage = (ImageView) converView.findViewById(R.id.departmentphotoImage);
                holder.stateImage = (ImageView) converView.findViewById(R.id.stateImage);
                holder.ivCloudCall = (ImageView) converView.findViewById(R.id.iv_cloud_call);
                holder.deparmentname = (TextView) converView.findViewById(R.id.departmentmemberNameText);
                holder.deparmentnum = (TextView) converView.findViewById(R.id.departmentmembertagText);
                converView.setTag(holder);
            } else {
                if (!ViewHolder_Group_Person.class.isInstance(converView.getTag())) {
                    converView = mInflater.inflate(R.layout.list_group_member_item, null);
                    holder = new ViewHolder_Group_Person();
                    holder.departmentphotoImage = (ImageView) converView.findViewById(R.id.departmentphotoImage);
                    holder.stateImage = (ImageView) converView.findViewById(R.id.stateImage);
                    holder.ivCloudCall = (ImageView) converView.findViewById(R.id.iv_cloud_call);
                    holder.deparmentname = (TextView) converView.findViewById(R.id.departmentmemberNameText);
                    holder.deparmentnum = (TextView) converView.findViewById(R.id.departmentmembertagText);
                    converView.setTag(holder);
                } else {
                    holder = (ViewHolder_Group_Person) converView.getTag();
                }
            }
            String jid = (String) list.get(position).get("personjid");
            PersonInfo person = EmMainActivity.mapRoster.get(jid);
            holder.departmentphotoImage.setImageResource(R.drawable.icon_default_avatar_offline);

            holder.ivCloudCall.setTag(jid);
            holder.ivCloudCall.setOnClickListener(EmMainActivity.instance);
            holder.ivCloudCall.setOnTouchListener(EmMainActivity.instance);
            String state = (String) list.get(position).get("state");
            if (state.equals("ONLINE")) {
                holder.stateImage.setVisibility(View.INVISIBLE);
            } else if (state.equals("OFFLINE")) {
                holder.stateImage.setVisibility(View.INVISIBLE);
            } else if (state.equals("BUSY")) {
                holder.stateImage.setVisibility(View.VISIBLE);
                holder.stateImage.setImageResource(R.drawable.img_state_busy);
            } else if (state.equals("AWAY")) {
                holder.stateImage.setVisibility(View.VISIBLE);
                holder.stateImage.setImageResource(R.drawable.img_state_away);
            } else if (state.equals("MOBILE")) {
                holder.stateImage.setVisibility(View.VISIBLE);
                holder.stateImage.setImageResource(R.drawable.img_state_mobile);
            } else if (state.equals("SMSONLINE")) {
                holder.stateImage.setVisibility(View.VISIBLE);
                holder.stateImage.setImageResource(R.drawable.img_state_smsonline);
            }
            // Unlike member rows, the greying and the vCard fetch happen only for jids found in
            // mapRoster; an unknown jid gets a plain avatar load whatever its state.
            if (person != null) {
                if (!state.equals("OFFLINE")) {
                    ImageLoaderUtil.getInstance().displayAvatarImage(jid, holder.departmentphotoImage);
                    // get vcard from jid
                    if (person.getVCard() == null) {
                        addTask(person.getJid(), position);
                    }
                } else {
                    ImageLoaderUtil.getInstance().displayAvatarImage(jid, holder.departmentphotoImage, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }
                        public void onLoadingCancelled(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap arg2) {
                            Bitmap bmp = arg2;
                            //avoid the bitmap multi-use
                            BitmapDrawable drawable = new BitmapDrawable(bmp);
                            drawable.mutate();
                            ColorMatrix matrix = new ColorMatrix();
                            // Saturation 0 turns the avatar grey for the OFFLINE state.
                            matrix.setSaturation(0);
                            ColorFilter filter = new ColorMatrixColorFilter(matrix);
                            drawable.setColorFilter(filter);
                            holder.departmentphotoImage.setImageDrawable(drawable);
                        }
                    });
                    // get vcard from jid
                    if (person.getVCard() == null) {
                        addTask(person.getJid(), position);
                    }
                }
            } else {
                ImageLoaderUtil.getInstance().displayAvatarImage(jid, holder.departmentphotoImage);
            }

            if (holder.deparmentname != null) {
                String str = (String) list.get(position).get("deparmentname");
                holder.deparmentname.setText(str);
            }

            // Same subtitle fallback as the department member rows.
            String deparmentnumstr = (String) list.get(position).get("deparmentnum");
            if (holder.deparmentnum != null) {
                if (deparmentnumstr != null) {
                    holder.deparmentnum.setText((String) list.get(position).get("deparmentnum"));
                } else {
                    if (person != null && person.getVCard() != null && person.getVCard().desc != null) {
                        holder.deparmentnum.setText(person.getVCard().desc);
                    } else {
                        holder.deparmentnum.setText("");
                    }
                }
            }
            view = converView;
        } else if (nType == 4) {// 搜索
            if (converView == null) {
                // Search rows bind no data; the holder only marks the view's type for reuse
                // checks, and this log line fires only when a search view is inflated.
                Log.d("newcreatenewcreatenewcreatenewcreate", String.format("%d", nType));
                converView = mInflater.inflate(R.layout.list_search_item, null);
                ViewHolder_search holder = new ViewHolder_search();
                converView.setTag(holder);
            } else {
                if (!ViewHolder_search.class.isInstance(converView.getTag())) {
                    Log.d("newcreatenewcreatenewcreatenewcreate", String.format("%d", nType));
                    converView = mInflater.inflate(R.layout.list_search_item, null);
                    ViewHolder_search holder = new ViewHolder_search();
                    converView.setTag(holder);
                }
            }
            view = converView;
        } else {
            view = null;
        }
        return view;
    }

    /**
     * Empty holders: only their class matters, as the tag that getView's isInstance checks accept.
     */
    static class ViewHolder_bread {

    }

    static class ViewHolder_search {

    }

    /**
     * Caches the department row's child views so rebinding skips findViewById.
     */
    static class ViewHolder_Department {
        TextView deparmentname;
        TextView deparmentnum;
        ImageView departmentphotoImage;
    }

    /**
     * Member and group holders have the same fields but are distinct classes, so the two row types
     * never take over each other's views.
     */
    static class ViewHolder_Department_Person {
        TextView deparmentname;
        TextView deparmentnum;
        ImageView departmentphotoImage;
        ImageView stateImage;
        ImageView ivCloudCall;
    }

    static class ViewHolder_Group_Person {
        TextView deparmentname;
        TextView deparmentnum;
        ImageView departmentphotoImage;
        ImageView stateImage;
        ImageView ivCloudCall;
    }
}
