/*
 * Lets the user view and change call forwarding, held as a cloud policy by EmNetManager, plus a
 * per-user priority switch kept in IndividualSetting. onCreate reads the policy and user id and
 * closes the screen if either call fails or no policy comes back; otherwise it sets both switch
 * images, the forwarding number and the type label. Row clicks only change local state: they flip
 * `on` or `on1`, pick a type from a bottom menu, or edit the number in an input dialog. Nothing is
 * sent until goBack runs from the back button or back key. goBack then writes the policy: "3" with
 * no number when forwarding is off, otherwise the number and type.
 */
package com.em.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.aidl.EmCallPolicy;
import com.em.mobile.comference.ConferenceDialog;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.NumberUtils;
import com.em.mobile.widget.CustomDialogFactory;
import com.umeng.analytics.MobclickAgent;

public class EmTransportActivity1 extends EmActivity
		implements View.OnClickListener,View.OnTouchListener{
	/**
	 * Whether forwarding is enabled; it mirrors the check1 image and decides in goBack whether "3"
	 * or the number and type are sent.
	 */
	boolean on = false;//呼叫转移
	/**
	 * Priority flag for this user; it mirrors the check image, is loaded for jid in onCreate and
	 * is saved for jid in goBack.
	 */
	boolean on1=false;
	/**
	 * Static, so a type picked in an earlier instance carries over. It is reset to 0 when the
	 * loaded policy is "3" or empty.
	 */
	static int transportType;//转移方式
	/**
	 * Shows the forwarding number; it is filled from the policy or from the input dialog, and
	 * goBack reads the same R.id.number view.
	 */
	TextView transkportNumber;
	IndividualSetting setting = IndividualSetting.getInstance();
	/**
	 * User id from EmApplication, used as the key for the priority setting.
	 */
	String jid;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.transport1);
		EmCallPolicy policy = null;
		// A RemoteException from either call closes the screen before any view is wired.
		try {
			policy = EmNetManager.getInstance().getCloudPolicy();
			jid=EmApplication.getInstance().getUserId_2();
		} catch (RemoteException e) {
			finish();
			return;
		}
		// With no policy, the screen closes without saving.
		if(policy == null) {
			finish();
			return;
		}
		on1 = setting.isPrioritysetting(jid);
		if(on1){
			((ImageView) findViewById(R.id.check)).setImageResource(R.drawable.keyboard_switch_on);
		}else{
			((ImageView) findViewById(R.id.check)).setImageResource(R.drawable.keyboard_switch_off);
		}
		TextView back = (TextView) findViewById(R.id.btnback);
		back.setOnClickListener(this);
		back.setVisibility(View.VISIBLE);

		Button save = (Button) findViewById(R.id.btn_save);
		save.setOnClickListener(this);
		// The save button stays hidden, so saving happens only through goBack.
		save.setVisibility(View.INVISIBLE);

		((RelativeLayout)findViewById(R.id.itransport)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.iofftransport)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.ifirst)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.iallreceive)).setOnClickListener(this);

		TextView transkportType = (TextView) findViewById(R.id.transporttype);
		transkportNumber = (TextView) findViewById(R.id.number);

		// A null, empty or "3" policy shows forwarding as off; "3" is also what goBack sends when
		// forwarding is off.
		if(policy.callpolicy == null || policy.callpolicy.length() == 0
				|| policy.callpolicy.equals("3")) {
			((ImageView)findViewById(R.id.check1)).setImageResource(R.drawable.keyboard_switch_off);
			transkportNumber.setVisibility(View.VISIBLE);
			on = false;
			transportType = 0;
		} else {
			((ImageView)findViewById(R.id.check1)).setImageResource(R.drawable.keyboard_switch_on);
			transkportNumber.setText(policy.callnumber);
			if(policy.callpolicy != null){
				// A policy string that is not numeric makes parseInt throw a
				// NumberFormatException.
				transportType = Integer.parseInt(policy.callpolicy);
			}
			// Only "4", "2" and "5" set the type label; for any other number the label is left as
			// laid out, though transportType still holds that number.
			if (policy.callpolicy.equals("4")) {
				transkportType.setVisibility(View.VISIBLE);
				transkportType.setText(R.string.offline_call_forwarding);
			} else if (policy.callpolicy.equals("2")) {
				transkportType.setVisibility(View.VISIBLE);
				transkportType.setText(R.string.call_client_forwarding);
			} else if (policy.callpolicy.equals("5")) {
				transkportType.setVisibility(View.VISIBLE);
				transkportType.setText(R.string.all_forwarding);
			}
			on = true;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_save:
				if(!on){
					try {
						EmNetManager.getInstance().setCloudPolicy(null, "3");
					} catch (RemoteException e) {
					}
				}else{
					if(NumberUtils.isMobileNO(transkportNumber.getText().toString())){
					}else{
						Toast.makeText(EmTransportActivity1.this, R.string.mobile_no_error, Toast.LENGTH_SHORT).show();
						((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				}
				break;
			case R.id.btnback:
				goBack();
				break;
			case R.id.iallreceive://选择转移方式
				// Menu position maps to a policy code: 0 gives 4, 1 gives 2 and 2 gives 5, the
				// same codes onCreate reads back.
				final String[] mList={getResources().getString(R.string.offline_call_forwarding),getResources().getString(R.string.call_client_forwarding),getResources().getString(R.string.all_forwarding)};
				CustomDialogFactory.showSelectMenuDialog(this, getString(R.string.choose_forwarding_mode),
						mList, new CustomDialogFactory.BottomMenuClickListener() {
					@Override
					public void onItemClick(String choose) {
						TextView transkportType = (TextView) findViewById(R.id.transporttype);
						// The choice is matched by label text; text that matches none leaves
						// transportType unchanged.
						if (mList[0].equals(choose)) {
							transkportType.setVisibility(View.VISIBLE);
							transkportType.setText(R.string.offline_call_forwarding);
							transportType=4;
						} else if (mList[1].equals(choose)) {
							transkportType.setVisibility(View.VISIBLE);
							transkportType.setText(R.string.call_client_forwarding);
							transportType=2;
						} else if (mList[2].equals(choose)) {
							transkportType.setVisibility(View.VISIBLE);
							transkportType.setText(R.string.all_forwarding);
							transportType=5;
						}
					}

					@Override
					public void onCancleClick() {
					}
				}, 0);
				break;
			case R.id.ifirst://输入转移号码
				// The current number becomes the dialog's starting text; the confirmed text comes
				// back through addMemeberAffrim.
				String number=((TextView) findViewById(R.id.number)).getText().toString();
				btnmainright(number);
				break;
			case R.id.iofftransport:
				TextView tran = (TextView) findViewById(R.id.texttransportset);
				RelativeLayout itransport = (RelativeLayout) findViewById(R.id.iofftransport);
				RelativeLayout ifirst = (RelativeLayout) findViewById(R.id.ifirst);
				RelativeLayout iallreceive = (RelativeLayout) findViewById(R.id.iallreceive);
				// Only the local flag and image change here; the policy is written later by
				// goBack.
				on = !on;
				if (on) {
					((ImageView)findViewById(R.id.check1)).setImageResource(R.drawable.keyboard_switch_on);
				} else {
					((ImageView)findViewById(R.id.check1)).setImageResource(R.drawable.keyboard_switch_off);
				}
				break;
			case R.id.itransport:
				RelativeLayout iopen=(RelativeLayout) findViewById(R.id.itransport);
				on1=!on1;
				if (on1) {
					((ImageView) findViewById(R.id.check)).setImageResource(R.drawable.keyboard_switch_on);
				} else {
					((ImageView) findViewById(R.id.check)).setImageResource(R.drawable.keyboard_switch_off);
				}
				break;
			case R.id.noedit:

				btnmainright(transkportNumber.getText().toString());
				break;
			default:
				break;
		}
	}

	/**
	 * Saves the settings and closes the screen, or shows a toast and stays open if a check fails.
	 */
	private void goBack() {
		TextView numberView = (TextView) findViewById(R.id.number);
		String number = numberView.getText().toString();
		// The priority flag is saved first, so it persists even when a later check returns without
		// closing.
		setting.setPrioritysetting(on1,jid);
		// Forwarding switched on with no type picked (for example, the policy was "3" and the user
		// turned the switch on) blocks leaving until a type is chosen.
		if(on && transportType == 0) {
			Toast.makeText(EmTransportActivity1.this, R.string.choose_forwarding_mode, Toast.LENGTH_SHORT).show();
			return;
		}
		// When forwarding is off, the number is not checked at all.
		if(NumberUtils.isMobileNO(number) || !on) {
			try {
				if(!on){
					EmNetManager.getInstance().setCloudPolicy(null, "3");
				}else{
					// The type is sent as text; for example, type 2 with a valid number sends that
					// number and "2".
					EmNetManager.getInstance().setCloudPolicy(number, transportType+"");
				}				
			} catch (RemoteException e) {
				// On a remote failure the exception text is shown and the screen stays open.
				Toast.makeText(EmTransportActivity1.this, e.toString(), Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			Toast.makeText(EmTransportActivity1.this, R.string.mobile_no_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// 手动隐藏键盘  
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(numberView.getWindowToken(), 0);
		this.finish();
		this.overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The home key is handled by starting the home screen directly.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes through goBack, so leaving by the back key also saves the settings or is
			// blocked by the same checks.
			goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Opens an input dialog preset with oldnumber, with the affirm label as its confirm text; a
	 * confirmed entry is passed to addMemeberAffrim.
	 */
	public void btnmainright(String oldnumber) {
		CustomDialogFactory.showCommonInputDialogWithTitle(this, null, oldnumber,
				getResources().getString(R.string.affirm),addMemeberAffrim);
	}
	/**
	 * Writes the confirmed number into transkportNumber; goBack sends it only when it passes the
	 * mobile number check.
	 */
	ConferenceDialog.Affrim addMemeberAffrim = new ConferenceDialog.Affrim() {
		@Override
		public void onAffrim(String number) {
			transkportNumber.setText(number);
		}
	};
	
}
