package com.em.mobile.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.em.mobile.EmVCardActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmPlatFormFunction;
import com.em.mobile.widget.EmSortListView;
import com.em.stub.server.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Browse friends (frequent contacts) in pinyin order, jump with the side index, open a
 * card, delete a friend.
 */
public class FriendsTest extends ContactJobBase {

	@Test
	public void friendsInOrderJumpByLetterAndOpenACard() {
		// besides Dave (an outside friend from users.txt), Alice keeps Carol and Bob as frequent contacts
		for (String f : new String[] { "carol", "bob" }) {
			server.store().friendsOf("alice#corp.example").put(f + "#corp.example",
					new ArrayList<String>(Arrays.asList(Store.FRIEND_GROUP)));
		}
		EmContactActivity c = contactsAs("alice@corp.example", "alice123");
		c.findViewById(R.id.radio_friends).performClick();
		ListView friends = (ListView) c.findViewById(R.id.listgroup);
		host.runUntil(10000, () -> rowWith(rows(friends), "Dave Chen") >= 0);
		List<String> r = rows(friends);
		assertEquals(View.VISIBLE, c.findViewById(R.id.listgroupLayout).getVisibility());
		int bob = rowWith(r, "Bob Wang"), carol = rowWith(r, "Carol Zhang"), dave = rowWith(r, "Dave Chen");
		assertTrue(r.toString(), bob == 3 && carol == 4 && dave == 5 && rowWith(r, "Erin Zhao") < 0);

		// the side index: 'D' (search, groups, then A..Z: row 5 of the bar) brings Dave to the top
		EmSortListView bar = (EmSortListView) c.findViewById(R.id.friendsortlist);
		layout(friends);
		float fh = EmPlatFormFunction.getHeightPixs() / 1280f;
		int y = (int) (36 * fh + 30 * fh * 4 + 15 * fh);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, y, 0));
		layout(friends);
		assertEquals(dave, friends.getFirstVisiblePosition());

		friends.performItemClick(null, carol, carol);
		host.runUntil(10000, () -> host.top(EmVCardActivity.class) != null);
		EmVCardActivity card = host.top(EmVCardActivity.class);
		assertNotNull("card", card);
		assertTrue(card.getIntent().getStringExtra("jid").startsWith("carol#corp.example@"));

		// a long press on a friend offers to delete him: gone from the server's and the app's list
		card.findViewById(R.id.btnback).performClick();
		host.runUntil(10000, () -> host.top(EmVCardActivity.class) == null);
		friends.getOnItemLongClickListener().onItemLongClick(friends, null, dave, dave);
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), c.getString(R.string.delete_friend)));
		// the server's push takes him out of the stored roster too, so a rebuilt list keeps him out
		host.runUntil(10000, () -> EmChatHistoryDbAdapter.getInstance().getRosterItems().stream()
				.noneMatch(i -> i.getUser().startsWith("dave#partner.example@")));
		assertTrue(EmChatHistoryDbAdapter.getInstance().getRosterItems().stream().noneMatch(i -> i.getUser().startsWith("dave#partner.example@")));
		host.runUntil(10000, () -> rowWith(rows(friends), "Dave Chen") < 0);
		assertTrue(rows(friends).toString(), rowWith(rows(friends), "Dave Chen") < 0 && rowWith(rows(friends), "Carol Zhang") > 0);
		assertTrue(!server.store().friendsOf("alice#corp.example").containsKey("dave#partner.example"));
	}

	static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 40);
	}
}
