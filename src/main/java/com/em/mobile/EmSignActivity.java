/*
 * Shows the shared edit layout as a signature editor capped at SIGN_LIMIT characters, with a live
 * "n/limit" counter. onCreate registers the activity as its own TextWatcher, so afterTextChanged
 * keeps the counter and the delete button in step with every change. onClick handles OK, cancel
 * and delete, and the back key counts as cancel. The OK path needs a connection; offline, it
 * prompts for a new login and sends nothing. onResume and onPause report each visible period to
 * MobclickAgent.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.interfaceimpl.modle.EmVCardManager;
import com.em.mobile.main.EmMineActivity;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatContent;
import com.umeng.analytics.MobclickAgent;

/**
 * Edits the user's own signature, on the shared editor layout. The current text comes as extra
 * "sign". OK sends the new signature to the server (EmVCardManager.setUserSign), keeps it locally
 * for offline display, shows it on the "Me" page and returns it as "sign" with RESULT_OK.
 */
public class EmSignActivity extends EmActivity implements View.OnClickListener, TextWatcher
{
	/** Longest signature, in characters. */
	private static final int SIGN_LIMIT = 50;

	EditText editor;
	TextView limitTextView;
	ImageButton del;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit);

		((TextView) findViewById(R.id.edittitle)).setText(R.string.sign_edit_title);
		limitTextView = (TextView) findViewById(R.id.showlimit);
		del = (ImageButton) findViewById(R.id.deletesign);
		del.setOnClickListener(this);

		editor = (EditText) findViewById(R.id.editsign);
		// The filter applies to setText as well as typing, so a "sign" extra longer than 50
		// characters is cut to its first 50.
		editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(SIGN_LIMIT) });
		// Added before the setText below, so afterTextChanged also runs for the initial text; a
		// 12-character signature starts as "12/50" with delete visible.
		editor.addTextChangedListener(this);
		String sign = getIntent().getStringExtra("sign");
		editor.setText(sign == null ? "" : sign);
		editor.setSelection(editor.getText().length());

		Button ok = (Button) findViewById(R.id.btnsignok);
		ok.setOnClickListener(this);
		Button cancel = (Button) findViewById(R.id.btnsigncanel);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnsignok:
			{
				// The signature goes out with the presence, so it needs a connection.
				if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal())
				{
					// Returns without a result, so the editor stays open with the text intact for
					// after the new login.
					EmMainActivity.PromptToReLogin(this);
					return;
				}
				String sign = editor.getText().toString();
				// The raw text goes to the server; only the local copy and the Mine page get the
				// escaped form.
				EmVCardManager.getInstance().setUserSign(sign);
				// Stored and passed on in the escaped form that EmMineActivity unescapes.
				String xmlSign = EmChatContent.convertStrXml(sign);
				IndividualSetting.getInstance(getApplicationContext()).setSign(xmlSign);
				// The Mine page is refreshed only while its instance exists.
				if (EmMineActivity.instance != null)
				{
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("sign", xmlSign);
					msg.setData(b);
					msg.what = EmMineActivity.REFRESHSIGN;
					EmMineActivity.instance.uiHandler.sendMessage(msg);
				}
				Intent data = new Intent();
				// The caller gets the unescaped text that was typed, not xmlSign.
				data.putExtra("sign", sign);
				setResult(RESULT_OK, data);
				goBack();
				break;
			}
			case R.id.btnsigncanel:
				setResult(RESULT_CANCELED);
				goBack();
				break;
			case R.id.deletesign:
				editor.setText("");
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// With the filter the first number never exceeds the second; 50 characters shows "50/50".
		limitTextView.setText(String.format("%d/%d", s.length(), SIGN_LIMIT));
		// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
		// the field empties.
		del.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(RESULT_CANCELED);
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack()
	{
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with onPause below, so MobclickAgent can time each visible period of this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
