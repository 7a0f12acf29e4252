/*
 * Walks from the Me tab into the feedback conversation screen, sends two texts through its edit
 * field and send button, closes it with the second button, then reopens it and checks that the
 * list holds both texts in the order sent. It then calls sendFeedBack directly and waits until the
 * server's store records the sender and the text. The private open helper handles both openings:
 * it clicks the Me page's feedback entry and returns the screen only once it is on top.
 */
package com.em.mobile.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.service.EmNetManager;
import com.umeng.fb.ui.FeedbackConversation;

import org.junit.Test;

/**
 * Me, "feedback" opens the feedback SDK's conversation screen (the SDK stand-in's), where
 * the texts sent are kept and listed; the text sent through the service's sendFeedBack
 * (net263:im:feedback) is stored by the stand-in.
 */
public class FeedbackTest extends JobTestBase {

	@Test
	public void feedbackOpensSdkScreenAndReachesServer() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		main.findViewById(R.id.main_tab_mine).performClick();
		// The Me tab's activity is created by the local activity manager some time after the
		// click, so it is polled under its "tab" + TAB_MINE id rather than read at once.
		host.runUntil(10000, () -> main.getLocalActivityManager().getActivity("tab" + EmMainActivity.TAB_MINE) != null);
		Activity mine = main.getLocalActivityManager().getActivity("tab" + EmMainActivity.TAB_MINE);
		FeedbackConversation screen = open(mine);
		for (String text : new String[] { "The call tab", "rings twice" }) {
			((EditText) screen.findViewById(android.R.id.edit)).setText(text);
			screen.findViewById(android.R.id.button1).performClick();
		}
		assertEquals(View.VISIBLE, screen.findViewById(android.R.id.button2).getVisibility());
		screen.findViewById(android.R.id.button2).performClick();
		host.runUntil(10000, () -> host.top(FeedbackConversation.class) == null);
		// The reopened screen is a new activity, so a two-item list in send order shows the texts
		// were kept and not just held in the closed screen's views.
		ListAdapter sent = ((ListView) open(mine).findViewById(android.R.id.list)).getAdapter();
		assertEquals(2, sent.getCount());
		assertEquals("The call tab", sent.getItem(0));
		assertEquals("rings twice", sent.getItem(1));

		// Markup and an ampersand are sent as they are; the stored sender and text pair must match
		// exactly, so any rewriting of the text on the way fails the array check.
		EmNetManager.getInstance().sendFeedBack("The <b>call</b> tab & more");
		host.runUntil(10000, () -> !server.store().feedback.isEmpty());
		assertArrayEquals(new String[] { "alice@corp.example", "The <b>call</b> tab & more" }, server.store().feedback.get(0));
	}

	private FeedbackConversation open(Activity mine) {
		mine.findViewById(R.id.ifeedback).performClick();
		// host.top gives null until the activity started by the click is on top, so the wait ends
		// as soon as the screen shows.
		host.runUntil(10000, () -> host.top(FeedbackConversation.class) != null);
		FeedbackConversation screen = host.top(FeedbackConversation.class);
		assertNotNull("the SDK's feedback screen is opened from the Me page", screen);
		return screen;
	}
}
