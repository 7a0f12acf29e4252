package com.em.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The older chat list. Only its size callback and headContentHeight, the top offset the chat
 * screen uses when it restores the position after loading older messages, are still used.
 */
public class ChatListView extends ListView {

	public static int headContentHeight = 0;

	public interface ChatListViewinterface {
		public void ListViewOnSizeChanged(int w, int h, int oldw, int oldh);
	}

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
