/*
 * Verifies a phone number by SMS code using two URLs passed in the launching intent: gurl requests
 * a code, and vurl with the typed code appended checks it. Requests run through HttpTask, and each
 * result is posted to the UI thread, where it is ignored once the activity is finishing. A reply
 * body of "0" means success. After a send, the get button is disabled for a 60-second countdown.
 * After a verify, "verifyed" is stored as "1" and the activity returns RESULT_OK. Other replies or
 * HTTP codes show red text in the tips view.
 */
package com.em.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.util.HttpTask;
import com.em.mobile.util.NetworkChecker;

/** 短信验证码
 */
public class TelNumberVerifyActivity extends EmActivity implements View.OnClickListener {
	
	private TextView txtverifyTips;
	private EditText inputVerifyNum;
	private Button btnGetVerifyNum, btnVerifyNum;//获取验证码按钮, 验证按钮
	/**
	 * Replaced on each successful send and cancelled in onDestroy.
	 */
	private CountDownTimer countDownTimer;//获取验证码倒计时
	private String telNum, gurl, vurl;
	private boolean isSendOK = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_num_activity);
		
		telNum = getIntent().getStringExtra("mobile");
		gurl = getIntent().getStringExtra("gurl");
		vurl = getIntent().getStringExtra("vurl");
		
		txtverifyTips = (TextView) findViewById(R.id.txt_input_verify_num_tips);
		inputVerifyNum = (EditText) findViewById(R.id.edit_number);
		btnGetVerifyNum = (Button) findViewById(R.id.btn_send_verify_num);
		btnGetVerifyNum.setOnClickListener(this);
		btnVerifyNum = (Button) findViewById(R.id.btn_verify_num);
		btnVerifyNum.setOnClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
		TextView imgTelNum = (TextView)findViewById(R.id.img_tel_num);
		View contentChild = findViewById(R.id.rl_content_child2);
		
		// A missing number, or one shorter than 11 characters, hides the content area; otherwise
		// the number is masked, for example 12345678901 becomes 123****8901.
		if(TextUtils.isEmpty(telNum) || telNum.length() < 11) {
			imgTelNum.setVisibility(View.VISIBLE);
			contentChild.setVisibility(View.GONE);
		} else {
			imgTelNum.setVisibility(View.GONE);
			contentChild.setVisibility(View.VISIBLE);
			txtverifyTips.setText(getString(R.string.send_verify_to) + telNum.substring(0, 3) + "****" + telNum.substring(telNum.length() - 4));
			txtverifyTips.setTextColor(getResources().getColor(R.color.get_verify_disenable));
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_verify_num) {//验证
			// Without a number there is nothing to verify, so the screen closes.
			if(TextUtils.isEmpty(telNum)) {
				finish();
				return;
			}
			if(TextUtils.isEmpty(inputVerifyNum.getText().toString())) {
				txtverifyTips.setTextColor(getResources().getColor(R.color.red));
				txtverifyTips.setText(R.string.verify_num_none);
				return;
			}
			if(!NetworkChecker.isNetworkConnected(TelNumberVerifyActivity.this)) {
				txtverifyTips.setTextColor(getResources().getColor(R.color.red));
				txtverifyTips.setText(R.string.network_error);
				return;
			}
			
			// The trimmed code is appended directly to vurl, so vurl must end where the code
			// belongs.
			new HttpTask(vurl + inputVerifyNum.getText().toString().trim(), "GET").run(new HttpTask.HttpTaskCallBack() {
				@Override
				public void onResult(final int resCode, final String msg) {
					TelNumberVerifyActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The reply can arrive after the user has left, so views are not
							// touched once finishing.
							if(isFinishing()) {
								return;
							}
							if(resCode == 200) {
								// "0" means verified, "6" shows verify_num_error, and any other
								// body shows verify_num_failed.
								if("0".equals(msg)) {
									IndividualSetting.setString("verifyed", "1");
									TelNumberVerifyActivity.this.setResult(Activity.RESULT_OK);
									TelNumberVerifyActivity.this.finish();
								} else if("6".equals(msg)) {
									txtverifyTips.setTextColor(getResources().getColor(R.color.red));
									txtverifyTips.setText(R.string.verify_num_error);
								} else {
									txtverifyTips.setTextColor(getResources().getColor(R.color.red));
									txtverifyTips.setText(R.string.verify_num_failed);
								}
							} else {
								txtverifyTips.setTextColor(getResources().getColor(R.color.red));
								txtverifyTips.setText(R.string.verify_error);
							}
						}
					});
				}
			});
			
		} else if(v.getId() == R.id.btn_send_verify_num) {//发送验证码
			if(!NetworkChecker.isNetworkConnected(TelNumberVerifyActivity.this)) {
				txtverifyTips.setTextColor(getResources().getColor(R.color.red));
				txtverifyTips.setText(R.string.network_error);
				return;
			}
			// gurl is requested as given; the phone number is not appended here.
			new HttpTask(gurl, "GET").run(new HttpTask.HttpTaskCallBack() {
				@Override
				public void onResult(final int resCode, final String msg) {
					TelNumberVerifyActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(isFinishing()) {
								return;
							}
							if(resCode == 200) {
								if("0".equals(msg)) {
									isSendOK = true;
									txtverifyTips.setText(getString(R.string.sended_verify_to) + telNum.substring(0, 3) + "****" + telNum.substring(telNum.length() - 4));
									txtverifyTips.setTextColor(getResources().getColor(R.color.verify_sended_color));
									
									btnGetVerifyNum.setEnabled(false);
									// Cancels a running countdown so two timers never update the
									// button at once.
									if(countDownTimer != null) {
										countDownTimer.cancel();
									}
									// Runs for 60000 ms with 1000 ms ticks; for example, 30500 ms
									// left shows "30S" followed by the until_reget text.
									countDownTimer = new CountDownTimer(60*1000, 1*1000) {
										@Override
										public void onTick(long millisUntilFinished) {
											btnGetVerifyNum.setText(millisUntilFinished/1000 + "S" + getString(R.string.until_reget));
										}
										@Override
										public void onFinish() {
											// When the countdown ends, the button can request a
											// new code.
											btnGetVerifyNum.setEnabled(true);
											btnGetVerifyNum.setText(R.string.get_verify_num);
										}
									};
									countDownTimer.start();
								} else {
									txtverifyTips.setTextColor(getResources().getColor(R.color.red));
									txtverifyTips.setText(R.string.msg_gateway_error);
								}
							} else {
								txtverifyTips.setTextColor(getResources().getColor(R.color.red));
								txtverifyTips.setText(R.string.get_verify_num_error);
							}
						}
					});
				}
			});
		} else if(v.getId() == R.id.btn_back) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks from updating the button after the activity is destroyed.
		if(countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}
}
