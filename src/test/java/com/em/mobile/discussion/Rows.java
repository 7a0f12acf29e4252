package com.em.mobile.discussion;

import android.view.View;
import android.widget.AbsListView;

import java.util.Map;

/** Taps on list rows as a finger would: the row's own view goes to the list's item click. */
final class Rows {

	private Rows() {
	}

	/** The position of the first row whose data holds the value (a name, a guid, ...). */
	static int find(AbsListView list, Object value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof Map && ((Map<?, ?>) row).containsValue(value)) {
				return i;
			}
		}
		return -1;
	}

	static View view(AbsListView list, int pos) {
		list.layout(0, 0, 480, 800);
		View v = list.getChildAt(pos - list.getFirstVisiblePosition());
		return v != null ? v : list.getAdapter().getView(pos, null, list);
	}

	static void tap(AbsListView list, int pos) {
		list.performItemClick(view(list, pos), pos, list.getAdapter().getItemId(pos));
	}
}
