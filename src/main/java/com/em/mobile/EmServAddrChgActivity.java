/*
 * Shows the shared edit layout as a plain text editor with no length counter, prefilled from the
 * caller. onCreate fills the field and wires three buttons to onClick. OK, cancel and the back key
 * each set a result and then close through goBack. The delete button only empties the field and
 * leaves the activity open.
 */
package com.em.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Edits the server address for EmLoginSettingActivity, on the shared editor layout. It gets the
 * current address as extra "addr" and returns the new one as "addr" with RESULT_FIRST_USER (the
 * caller takes only result codes above 0).
 */
public class EmServAddrChgActivity extends Activity implements View.OnClickListener {

	EditText editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit);

		((TextView) findViewById(R.id.edittitle)).setText(R.string.serv_addr_title);
		// The counter is hidden because this editor sets no length filter, so there is no limit to
		// show.
		findViewById(R.id.showlimit).setVisibility(View.GONE);

		editor = (EditText) findViewById(R.id.editsign);
		String addr = getIntent().getStringExtra("addr");
		if (addr != null) {
			editor.setText(addr);
			// Puts the cursor after the last character, so typing appends to the current address.
			editor.setSelection(addr.length());
		}

		ImageButton del = (ImageButton) findViewById(R.id.deletesign);
		del.setOnClickListener(this);
		Button ok = (Button) findViewById(R.id.btnsignok);
		ok.setOnClickListener(this);
		Button cancel = (Button) findViewById(R.id.btnsigncanel);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnsignok: {
			Intent data = new Intent();
			// trim drops outer whitespace, so " host " comes back as "host" and a blank field
			// comes back as "".
			data.putExtra("addr", editor.getText().toString().trim());
			setResult(RESULT_FIRST_USER, data);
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
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back counts as cancel; returning true consumes the key, so the default back handling
		// does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		finish();
		// Called right after finish, so the named animations apply to this activity's closing.
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}
}
