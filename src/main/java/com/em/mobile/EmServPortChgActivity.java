package com.em.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Edits the server port for EmLoginSettingActivity, on the shared editor layout. It gets the
 * current port as the String extra "port" and returns the new one as the long extra "port" (0 when
 * left empty) with RESULT_FIRST_USER (the caller takes only result codes above 0).
 */
public class EmServPortChgActivity extends Activity implements View.OnClickListener {

	/** A port has at most 5 digits (65535). */
	private static final int PORT_DIGITS = 5;

	EditText editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit);

		((TextView) findViewById(R.id.edittitle)).setText(R.string.serv_port_title);
		findViewById(R.id.showlimit).setVisibility(View.GONE);

		editor = (EditText) findViewById(R.id.editsign);
		// Digits only, so the text always parses as a long.
		editor.setInputType(InputType.TYPE_CLASS_NUMBER);
		editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PORT_DIGITS) });
		String port = getIntent().getStringExtra("port");
		if (port != null) {
			editor.setText(port);
			editor.setSelection(editor.getText().length());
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
			String text = editor.getText().toString();
			long port = text.length() == 0 ? 0 : Long.parseLong(text);
			Intent data = new Intent();
			data.putExtra("port", port);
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}
}
