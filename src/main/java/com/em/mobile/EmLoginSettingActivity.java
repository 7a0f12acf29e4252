/*
 * Shows and edits login-related settings: a new-message sound toggle, links to the system wireless
 * settings and a save screen, and the server address and port. Address and port are read from the
 * user-settings store into two labels at creation. They are edited in child screens started for a
 * result and written back to the store in onActivityResult. A restore button asks for
 * confirmation, then rewrites both to fixed defaults. The sound toggle keeps the flag, the switch
 * image and the stored setting in step, and pushes the new value to the network manager.
 */
package com.em.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.common.IndividualSetting;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.widget.CustomDialogFactory;

public class EmLoginSettingActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener {
	/**
	 * Dialog id passed to showDialog by the restore button and matched in onCreateDialog.
	 */
	private static final int RESORE_SERVER_SETTING_DIALOG_ID = 1;

	RelativeLayout m_newMsg;
	RelativeLayout m_save;
	RelativeLayout m_apn;
	RelativeLayout m_addr;
	RelativeLayout m_port;

	/**
	 * Mirrors the stored message-sound setting; loaded in onCreate and flipped on each tap of the
	 * newMsg row.
	 */
	boolean bNewMsg = true;

	/**
	 * The ordinals serve as request codes: ADDR is 0, PORT is 1 and RESTORE is 2, and
	 * onActivityResult compares against the same ordinals.
	 */
	enum REQUESTTYPE {
		ADDR, PORT, RESTORE
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loginsetting);

		m_newMsg = (RelativeLayout) findViewById(R.id.newMsg);
		m_newMsg.setClickable(true);
		m_newMsg.setOnClickListener(this);

		m_save = (RelativeLayout) findViewById(R.id.savesetting);
		m_save.setClickable(true);
		m_save.setOnClickListener(this);

		m_apn = (RelativeLayout) findViewById(R.id.apnsetting);
		m_apn.setClickable(true);
		m_apn.setOnClickListener(this);

		m_addr = (RelativeLayout) findViewById(R.id.layoutaddr);
		m_addr.setClickable(true);
		m_addr.setOnClickListener(this);

		m_port = (RelativeLayout) findViewById(R.id.layoutport);
		m_port.setClickable(true);
		m_port.setOnClickListener(this);
		
		Button btn = (Button) findViewById(R.id.btnRestore);
		btn.setOnClickListener(this);

		IndividualSetting instance = IndividualSetting
				.getInstance(EmLoginSettingActivity.this);
		// When nothing is stored yet, the address label shows empty text and the port label shows
		// "5222".
		EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();

		((TextView) findViewById(R.id.serveraddr)).setText(db.getUserSettings(
				"SeverAddr", ""));
		((TextView) findViewById(R.id.serverport)).setText(db.getUserSettings(
				"SeverPort", "5222"));

		ImageView iv = (ImageView) findViewById(R.id.statearrow);

		bNewMsg = instance.getMsgVoice();
		// The switch image is chosen from the loaded flag, so the screen opens showing the
		// persisted state.
		if (bNewMsg) {
			iv
					.setImageResource(com.em.mobile.R.drawable.keyboard_switch_on);

		} else {
			iv
					.setImageResource(com.em.mobile.R.drawable.keyboard_switch_off);
		}

		((TextView) findViewById(R.id.iv_title_back)).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.apnsetting:
			Intent intent = new Intent(
					android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			startActivity(intent);
			overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
			break;
		case R.id.newMsg: {
			// The flag is flipped first so that the image and the stored setting both take the new
			// value; the catch below undoes all three together.
			bNewMsg = !bNewMsg;
			ImageView iv = (ImageView) findViewById(R.id.statearrow);
			if (bNewMsg) {
				iv
						.setImageResource(com.em.mobile.R.drawable.keyboard_switch_on);

			} else {
				iv
						.setImageResource(com.em.mobile.R.drawable.keyboard_switch_off);
			}

			IndividualSetting instance = IndividualSetting
					.getInstance(EmLoginSettingActivity.this);
			instance.setMsgVoice(bNewMsg);
			try {
				EmNetManager.getInstance().setMsgVoice(bNewMsg);
			} catch (RemoteException e) {
				// If the remote call fails, the flag, the stored setting and the image all roll
				// back to the previous value, so the screen does not show a state the service
				// never received.
				bNewMsg = !bNewMsg;
				instance.setMsgVoice(bNewMsg);
				iv.setImageResource(bNewMsg ? com.em.mobile.R.drawable.keyboard_switch_on
						: com.em.mobile.R.drawable.keyboard_switch_off);
			}
			break;
		}
		case R.id.savesetting:
			Intent myIntent = new Intent();
			myIntent.putExtra("who", "setting");
			myIntent.setClass(this, EmSaveActivity.class);
			startActivity(myIntent);
			overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
			break;
		case R.id.layoutaddr:
			// Assumes the value label is the second child of the row layout; the editor receives
			// the text currently shown, not a fresh read from the store.
			TextView tvaddr = (TextView) m_addr.getChildAt(1);
			String addr = tvaddr.getText().toString();
			Intent addrintent = new Intent();
			addrintent.setClass(this, EmServAddrChgActivity.class);
			addrintent.putExtra("addr", addr);
			// Request code 0 here; the edited address comes back in onActivityResult under the key
			// "addr".
			startActivityForResult(addrintent, REQUESTTYPE.ADDR.ordinal());
			overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
			break;
		case R.id.layoutport:
			TextView tvport = (TextView) m_port.getChildAt(1);
			String port = tvport.getText().toString();
			Intent portintent = new Intent();
			portintent.setClass(this, EmServPortChgActivity.class);
			portintent.putExtra("port", port);
			startActivityForResult(portintent, REQUESTTYPE.PORT.ordinal());
			overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
			break;
		case R.id.btnRestore:{
			// Activity-managed dialog: onCreateDialog builds it on first use, and later calls
			// reuse the same instance.
			showDialog(RESORE_SERVER_SETTING_DIALOG_ID);
		}
			break;
		case R.id.iv_title_back:
			goBack();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK is -1 and RESULT_CANCELED is 0, so only a positive custom result code from the
		// child screen is accepted here.
		if (requestCode == REQUESTTYPE.ADDR.ordinal() && resultCode > 0) {
			Bundle extras = data.getExtras();
			String addr = extras.getString("addr");
			TextView tvaddr = (TextView) m_addr.getChildAt(1);
			tvaddr.setText(addr);
			EmChatHistoryDbAdapter adapter = EmChatHistoryDbAdapter.getInstance();
			adapter.updateUserSettings("SeverAddr", addr);

		} else if (requestCode == REQUESTTYPE.PORT.ordinal() && resultCode > 0) {
			Bundle extras = data.getExtras();
			// The port comes back as a long, and getLong yields 0 when the key is absent. For
			// example, 5223 is shown and stored as "5223", while 0 blanks the label and stores
			// "0".
			long port = extras.getLong("port");
			TextView tvport = (TextView) m_port.getChildAt(1);
			if (port > 0)
				tvport.setText(String.valueOf(port));
			else
				tvport.setText("");
			EmChatHistoryDbAdapter adapter = EmChatHistoryDbAdapter.getInstance();
			adapter.updateUserSettings("SeverPort", "" + port);

		}
		else if(requestCode == REQUESTTYPE.RESTORE.ordinal() && resultCode == 1){
			resoreSetting();
		}
	}

	/**
	 * Home starts the launcher instead of using the default handling; Back goes through goBack so
	 * the closing animation is applied. Other keys fall through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME: {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;
		}
		case KeyEvent.KEYCODE_BACK:
			goBack();
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	};

	private void goBack() {
		finish();
		// Called right after finish, so the given animations apply to this screen's exit.
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		NotificationManager nManageCancer = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Each time this screen comes to the foreground, it clears any posted notification that
		// has id 0.
		nManageCancer.cancel(0);
	}

	/**
	 * Writes the default address and port, then reads them back into the labels, so the screen
	 * shows what the store now holds.
	 */
	private void resoreSetting() {
		EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();
		db.updateUserSettings("SeverAddr", "primary.msgservice.example");
		db.updateUserSettings("SeverPort", "5222");
		((TextView) findViewById(R.id.serveraddr)).setText(db.getUserSettings(
				"SeverAddr", "primary.msgservice.example"));
		((TextView) findViewById(R.id.serverport)).setText(db.getUserSettings(
				"SeverPort", "5222"));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case RESORE_SERVER_SETTING_DIALOG_ID: {
			// The confirm button runs resoreSetting, and no listener is passed for cancel.
			return CustomDialogFactory.showCommonDialog(
					EmLoginSettingActivity.this, getString(R.string.restoreoldset), getString(R.string.makesurerestoreoldset), getString(R.string.ok),
					getString(R.string.cancel), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							resoreSetting();
						}
					}, null);

		}
		}
		// Any id other than the restore dialog yields null, so no dialog is shown.
		return null;
	}
}
