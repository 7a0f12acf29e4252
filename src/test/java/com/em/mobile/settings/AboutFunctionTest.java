/*
 * Opens the Me tab inside the main activity's tabs, then visits the about and functions screens
 * from it and leaves each one with its own back button. The text expected on the about screen is
 * the about_version string formatted with the installed package's versionName. The functions
 * screen must hold exactly one view showing function_text. After each back, the main activity must
 * be on top again.
 */
package com.em.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import com.em.mobile.EmAboutActivity;
import com.em.mobile.EmFunctionActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;

import org.junit.Test;

/** Me, "about" shows the installed version; "functions" shows what the app offers; back returns to Me. */
public class AboutFunctionTest extends JobTestBase {

	@Test
	public void aboutShowsVersionAndFunctionsShowsText() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		main.findViewById(R.id.main_tab_mine).performClick();
		// The Me tab is an embedded activity that the local activity manager keeps under "tab"
		// plus the tab index, so its views are reached through that activity.
		host.runUntil(10000, () -> main.getLocalActivityManager().getActivity("tab" + EmMainActivity.TAB_MINE) != null);
		Activity mine = main.getLocalActivityManager().getActivity("tab" + EmMainActivity.TAB_MINE);
		String version = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName;

		mine.findViewById(R.id.iabout).performClick();
		host.runUntil(10000, () -> host.top(EmAboutActivity.class) != null);
		Activity about = host.top(EmAboutActivity.class);
		assertNotNull("about screen", about);
		assertEquals(about.getString(R.string.about_version, version), ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		about.findViewById(R.id.about_back).performClick();
		host.runUntil(10000, () -> host.top() == main);
		assertEquals(main, host.top());

		mine.findViewById(R.id.ifunction).performClick();
		host.runUntil(10000, () -> host.top(EmFunctionActivity.class) != null);
		Activity function = host.top(EmFunctionActivity.class);
		assertNotNull("functions screen", function);
		java.util.ArrayList<android.view.View> shown = new java.util.ArrayList<>();
		function.getWindow().getDecorView().findViewsWithText(shown, function.getString(R.string.function_text), android.view.View.FIND_VIEWS_WITH_TEXT);
		// Exactly one match means the function text is shown once on the screen.
		assertEquals(1, shown.size());
		function.findViewById(R.id.function_back).performClick();
		host.runUntil(10000, () -> host.top() == main);
		assertEquals(main, host.top());
	}
}
