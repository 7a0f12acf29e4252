// Stands in for the Umeng feedback SDK's conversation screen (not served by any registry; written from the app's callers).
// The texts sent are kept on the device (the stand-in's own preferences) and listed; nothing leaves it and no reply comes.
package com.umeng.fb.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

public class FeedbackConversation extends Activity implements View.OnClickListener {

	public static final String GO_BACK = "go_back";

	private SharedPreferences sent;
	private ArrayAdapter<String> texts;
	private EditText text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sent = getSharedPreferences("umeng_feedback", MODE_PRIVATE);
		texts = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (int i = 0; i < sent.getInt("count", 0); i++) {
			texts.add(sent.getString("text" + i, ""));
		}

		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		Button back = button(android.R.id.button2, "返回");
		back.setVisibility(getIntent().getBooleanExtra(GO_BACK, false) ? View.VISIBLE : View.GONE);
		screen.addView(back);
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(texts);
		screen.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bottom = new LinearLayout(this);
		text = new EditText(this);
		text.setId(android.R.id.edit);
		bottom.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		bottom.addView(button(android.R.id.button1, "发送"));
		screen.addView(bottom);
		setTitle("意见反馈");
		setContentView(screen);
	}

	private Button button(int id, String label) {
		Button button = new Button(this);
		button.setId(id);
		button.setText(label);
		button.setOnClickListener(this);
		return button;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == android.R.id.button2) {
			finish();
			return;
		}
		String t = text.getText().toString().trim();
		if (t.length() == 0) {
			return;
		}
		int count = texts.getCount();
		sent.edit().putString("text" + count, t).putInt("count", count + 1).commit();
		texts.add(t);
		text.setText("");
	}
}
