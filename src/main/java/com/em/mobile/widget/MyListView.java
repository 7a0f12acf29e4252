/*
 * Adds a refresh header as the list's first, non-selectable header view, hidden by a negative top
 * padding equal to its own measured height. As touch events arrive, state moves between DONE,
 * PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING, and changeHeaderViewByState redraws the
 * header for each change. During a pull, the header's top padding follows the finger. The start of
 * a pull is recorded only while the first item is visible, so drags lower in the list scroll as
 * usual.
 */
package com.em.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.em.mobile.R;

/**
 * ListView with a pull-to-refresh header. Pulling the top of the list down past the header's height
 * and letting go calls OnRefreshListener.onRefresh(); the owner ends the refresh with
 * onRefreshComplete() or onRefreshFailed(). After a failure the header stays open and shows a tip
 * (@id/head_tips_refresh) whose clicks go to the listener given to setonClickListener.
 * Pulling works only once a refresh listener is set.
 */
public class MyListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/** Told of every size change, e.g. when the soft keyboard opens. */
	public interface ChatListViewinterface {
		public void ListViewOnSizeChanged(int w, int h, int oldw, int oldh);
	}

	/**
	 * The header's states; in DONE the header is hidden.
	 */
	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;

	/** The header moves by a third of the finger's way. */
	private static final int RATIO = 3;

	/**
	 * Set directly by the owner; while it is null, size changes are not reported.
	 */
	public ChatListViewinterface listviewinterface;

	private OnRefreshListener refreshListener;
	private LinearLayout headView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView tipsRefresh;
	private int headContentHeight;
	private int state = DONE;
	/**
	 * True once the current gesture's start point is recorded; cleared on up or cancel.
	 */
	private boolean isRecored = false;
	private int startY;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Inflated without a parent, so it has no layout params yet; measureView then assumes
		// match_parent by wrap_content.
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.list_refresh_head, null);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		tipsRefresh = (TextView) headView.findViewById(R.id.head_tips_refresh);

		measureView(headView);
		// The header is measured here, before any layout, to learn how far it must be hidden.
		headContentHeight = headView.getMeasuredHeight();
		// A top padding of minus its height pushes the content above the top, so the header takes
		// no visible room.
		headView.setPadding(0, -headContentHeight, 0, 0);
		headView.invalidate();
		// isSelectable false keeps the header from being clicked or selected as a list item.
		addHeaderView(headView, null, false);
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A parent spec of 0 is UNSPECIFIED, so a match_parent or wrap_content width stays
		// unbounded and only a fixed width is exact.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			// Without a fixed height, the header is measured at its natural height.
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** Click listener of the tip shown after a failed refresh. */
	public void setonClickListener(View.OnClickListener listener) {
		tipsRefresh.setOnClickListener(listener);
	}

	public int getHeaderHeight() {
		return headContentHeight;
	}

	/** Opens the header and starts a refresh, as if the list had been pulled. */
	public void refresh() {
		if (refreshListener == null || state == REFRESHING) {
			// A refresh that is already running is not started a second time.
			return;
		}
		state = REFRESHING;
		changeHeaderViewByState();
		// Scrolls to the top so the opened header can be seen.
		setSelection(0);
		refreshListener.onRefresh();
	}

	public void onRefreshComplete() {
		state = DONE;
		changeHeaderViewByState();
	}

	public void onRefreshFailed() {
		state = DONE;
		// Padding 0 keeps the header fully open to show the retry tip; state DONE lets a new pull
		// start over.
		headView.setPadding(0, 0, 0, 0);
		progressBar.setVisibility(View.GONE);
		tipsTextView.setVisibility(View.GONE);
		tipsRefresh.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listviewinterface != null) {
			listviewinterface.ListViewOnSizeChanged(w, h, oldw, oldh);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshListener != null) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The pull's start point is taken only when the list is already at its top.
					if (getFirstVisiblePosition() == 0 && !isRecored) {
						isRecored = true;
						startY = (int) event.getY();
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Released before reaching the header's height, the header closes without a
					// refresh.
					if (state == PULL_TO_REFRESH) {
						state = DONE;
						changeHeaderViewByState();
					} else if (state == RELEASE_TO_REFRESH) {
						state = REFRESHING;
						changeHeaderViewByState();
						refreshListener.onRefresh();
					}
					isRecored = false;
					break;
				case MotionEvent.ACTION_MOVE: {
					int tempY = (int) event.getY();
					// A gesture that began lower in the list starts counting once the first item
					// comes into view.
					if (!isRecored && getFirstVisiblePosition() == 0) {
						isRecored = true;
						startY = tempY;
					}
					if (state != REFRESHING && isRecored) {
						// Example: with headContentHeight 60, a 200 px pull gives offset 66, which
						// is over 60, so a release will refresh; the header's top padding becomes
						// 66-60 = 6.
						int offset = (tempY - startY) / RATIO;
						if (state == RELEASE_TO_REFRESH) {
							// Keeps the list pinned at the top while the header is dragged.
							setSelection(0);
							if (offset <= 0) {
								state = DONE;
								changeHeaderViewByState();
							} else if (offset < headContentHeight) {
								state = PULL_TO_REFRESH;
								changeHeaderViewByState();
							}
						} else if (state == PULL_TO_REFRESH) {
							setSelection(0);
							if (offset <= 0) {
								state = DONE;
								changeHeaderViewByState();
							} else if (offset >= headContentHeight) {
								state = RELEASE_TO_REFRESH;
								changeHeaderViewByState();
							}
						} else if (offset > 0) {
							state = PULL_TO_REFRESH;
							changeHeaderViewByState();
						}
						if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
							// The padding runs from -height (hidden) at offset 0 to 0 (fully
							// shown) when offset equals the height, and goes above 0 when pulled
							// further.
							headView.setPadding(0, offset - headContentHeight, 0, 0);
						}
					}
					break;
				}
			}
		}
		// The list still scrolls itself; the header moves only through its padding.
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		// Every state change hides the retry tip left by onRefreshFailed.
		tipsRefresh.setVisibility(View.GONE);
		tipsTextView.setVisibility(View.VISIBLE);
		switch (state) {
			case RELEASE_TO_REFRESH:
				progressBar.setVisibility(View.GONE);
				tipsTextView.setText(R.string.list_release_to_refresh);
				break;
			case PULL_TO_REFRESH:
				progressBar.setVisibility(View.GONE);
				tipsTextView.setText(R.string.list_pull_to_refresh);
				break;
			case REFRESHING:
				// The header stays fully open while the listener's refresh runs.
				headView.setPadding(0, 0, 0, 0);
				progressBar.setVisibility(View.VISIBLE);
				tipsTextView.setText(R.string.list_refreshing);
				break;
			case DONE:
				headView.setPadding(0, -headContentHeight, 0, 0);
				progressBar.setVisibility(View.GONE);
				tipsTextView.setText(R.string.list_pull_to_refresh);
				break;
		}
	}
}
