/*
 * Drives TelNumberVerifyActivity through its error paths. Each case opens the screen with open(),
 * which passes a mobile number and two request URLs on the stub server's /verify/ path. A
 * five-digit number is checked only for which areas show. An eleven-digit number gets a masked
 * tip, and each button press after that is checked against the tip text; the server-backed presses
 * poll host.runUntil until the expected string resource appears. The network case clears the
 * active network info on the connectivity shadow and puts the saved value back afterwards.
 */
package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.TelNumberVerifyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The verification screen's rules: a number too short to mask hides the entry area; an empty
 * code, no network, a refused code request and a failed check each show their own message.
 */
public class VerifyRulesTest extends JobTestBase {

	@Test
	public void verifyScreenErrorPaths() {
		// Both URLs go to the stub server's HTTP port, so the refused answers come from it and not
		// from any real host.
		String base = "http://127.0.0.1:" + server.httpPort() + "/verify/";
		TelNumberVerifyActivity shortNo = open("12345", base);
		assertEquals(View.VISIBLE, shortNo.findViewById(R.id.img_tel_num).getVisibility());
		assertEquals(View.GONE, shortNo.findViewById(R.id.rl_content_child2).getVisibility());

		// An account the server does not know: both requests are refused.
		TelNumberVerifyActivity a = open("13900000000", base);
		TextView tips = (TextView) a.findViewById(R.id.txt_input_verify_num_tips);
		// Worked example: "13900000000" keeps its first three and last four digits and masks the
		// middle four, giving 139****0000 after the send_verify_to prefix.
		assertEquals(a.getString(R.string.send_verify_to) + "139****0000", tips.getText().toString());
		a.findViewById(R.id.btn_verify_num).performClick();
		// No code has been typed yet, so the check button sets the empty-code message at once,
		// with no waiting.
		assertEquals(a.getString(R.string.verify_num_none), tips.getText().toString());

		a.findViewById(R.id.btn_send_verify_num).performClick();
		// The code request finishes asynchronously, so the test polls up to 10 seconds for the
		// error text before asserting it.
		host.runUntil(10000, () -> a.getString(R.string.get_verify_num_error).equals(tips.getText().toString()));
		assertEquals(a.getString(R.string.get_verify_num_error), tips.getText().toString());

		((EditText) a.findViewById(R.id.edit_number)).setText("123456");
		a.findViewById(R.id.btn_verify_num).performClick();
		host.runUntil(10000, () -> a.getString(R.string.verify_error).equals(tips.getText().toString()));
		assertEquals(a.getString(R.string.verify_error), tips.getText().toString());

		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the send button shows the network message synchronously; the
		// saved NetworkInfo is restored after the assert.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.findViewById(R.id.btn_send_verify_num).performClick();
		assertEquals(a.getString(R.string.network_error), tips.getText().toString());
		shadowOf(cm).setActiveNetworkInfo(net);
	}

	/**
	 * Builds the screen's intent with the number, gurl for requesting a code and vurl ending in an
	 * empty code parameter; setup() takes the activity through create, start and resume.
	 */
	private TelNumberVerifyActivity open(String mobile, String base) {
		Intent i = new Intent(host.app, TelNumberVerifyActivity.class).putExtra("mobile", mobile)
				.putExtra("gurl", base + "get?user=nobody%40corp.example")
				.putExtra("vurl", base + "check?user=nobody%40corp.example&code=");
		return Robolectric.buildActivity(TelNumberVerifyActivity.class, i).setup().get();
	}
}
