/*
 * Lets the user view and change the call transfer policy held by EmNetManager. onCreate reads the
 * current policy and closes at once if none is available. Otherwise it shows the toggle, the
 * number field and three option rows, with check marks matching the policy code. The field on and
 * the visibility of the three check marks are the screen's only selection state. goBack and the
 * save button read them back and map the visible mark to code 2, 4 or 5, or send 3 with no number
 * when the toggle is off. The number is picked through ConferenceDialog, whose callback writes it
 * into et.
 */
package com.em.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.aidl.EmCallPolicy;
import com.em.mobile.comference.ConferenceDialog;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.NumberUtils;
import com.umeng.analytics.MobclickAgent;

public class EmTransportActivity extends EmActivity implements View.OnClickListener, View.OnTouchListener{
	/**
	 * The number field. Its input type is set to TYPE_NULL, so text normally arrives only through
	 * the dialog callback addMemeberAffrim.
	 */
	TextView et;
	/**
	 * Decides whether goBack and the save button send code 3, or one of 2, 4 and 5 together with
	 * the number.
	 */
	boolean on = false;//开关按钮状态
	IndividualSetting setting = IndividualSetting.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.transport);
		EmCallPolicy callpacket = null;
		// With no policy, whether null or after a RemoteException, the screen closes without saving
		// before any listener is set up.
		try {callpacket = EmNetManager.getInstance().getCloudPolicy();} catch (RemoteException e1) {}
		if (callpacket == null){
			finish();
		}else{
		//初始化控件
		ImageButton ib = (ImageButton) findViewById(R.id.btnback);//返回按钮
		ib.setOnClickListener(this);
		ib.setOnTouchListener(this);
		ib.setVisibility(View.VISIBLE);
		Button btnSave = (Button) this.findViewById(R.id.btn_save);//保存按钮
		btnSave.setOnClickListener(this);
		btnSave.setOnTouchListener(this);
		// The save button starts hidden; saving normally happens in goBack.
		btnSave.setVisibility(View.INVISIBLE);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.itransport);
		rl.setOnClickListener(this);
		RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.iofftransport);
		rl1.setOnClickListener(this);
		RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.ifirst);
		rl2.setOnClickListener(this);
		RelativeLayout rl3 = (RelativeLayout) findViewById(R.id.iallreceive);
		rl3.setOnClickListener(this);
		// A null, empty or 3 policy means transfer is off: the option rows are hidden and the
		// toggle is shown unchecked.
		if (callpacket.callpolicy == null || callpacket.callpolicy.length() == 0 || callpacket.callpolicy.equals("3")){
			et = (EditText) this.findViewById(R.id.noedit);
			et.setOnClickListener(this);
			et.setText(callpacket.callnumber);
			et.setInputType(InputType.TYPE_NULL);
			//================================在加载页面的时候根据各个状态显示不同view============================
			TextView tv = (TextView) this.findViewById(R.id.texttransportset);//============转移设置==========
			tv.setVisibility(View.GONE);
			RelativeLayout rl4 = (RelativeLayout) findViewById(R.id.iofftransport);//================2================
			rl4.setVisibility(View.GONE);
			RelativeLayout rl5 = (RelativeLayout) findViewById(R.id.ifirst);//====================4===============================
			rl5.setVisibility(View.GONE);
			RelativeLayout rl6 = (RelativeLayout) findViewById(R.id.iallreceive);
			rl6.setVisibility(View.GONE);//==================全部通话呼入=================================
			ImageView iv = (ImageView) findViewById(R.id.check);
			iv.setImageResource(R.drawable.checkbox_up);
			on = false;
		}else{
			et = (EditText) this.findViewById(R.id.noedit);
			et.setOnClickListener(this);
			et.setText(callpacket.callnumber);
			et.setInputType(InputType.TYPE_NULL);
			//================================在加载页面的时候根据各个状态显示不同view============================
			TextView tv = (TextView) this.findViewById(R.id.texttransportset);//============转移设置==========
			tv.setVisibility(View.VISIBLE);
			RelativeLayout rl4 = (RelativeLayout) findViewById(R.id.iofftransport);//================2================
			rl4.setVisibility(View.VISIBLE);
			RelativeLayout rl5 = (RelativeLayout) findViewById(R.id.ifirst);//====================4===============================
			rl5.setVisibility(View.VISIBLE);
			RelativeLayout rl6 = (RelativeLayout) findViewById(R.id.iallreceive);//==================全部通话呼入=================================
			rl6.setVisibility(View.VISIBLE);
			// Exactly one check mark is made visible for 2, 4 or 5; any other code leaves the
			// three marks as the layout defines them.
			if (callpacket.callpolicy.equals("2")){
				ImageView iv = (ImageView) findViewById(R.id.iofftransportcheck);
				iv.setVisibility(View.VISIBLE);
				ImageView iv1 = (ImageView) findViewById(R.id.ifirstcheck);
				iv1.setVisibility(View.INVISIBLE);
				ImageView iv2 = (ImageView) findViewById(R.id.iallreceivecheck);
				iv2.setVisibility(View.INVISIBLE);
			}else if (callpacket.callpolicy.equals("4")){
				ImageView iv = (ImageView) findViewById(R.id.iofftransportcheck);
				iv.setVisibility(View.INVISIBLE);
				ImageView iv1 = (ImageView) findViewById(R.id.ifirstcheck);
				iv1.setVisibility(View.VISIBLE);
				ImageView iv2 = (ImageView) findViewById(R.id.iallreceivecheck);
				iv2.setVisibility(View.INVISIBLE);
			}else if (callpacket.callpolicy.equals("5")){
				ImageView iv = (ImageView) findViewById(R.id.iofftransportcheck);
				iv.setVisibility(View.INVISIBLE);
				ImageView iv1 = (ImageView) findViewById(R.id.ifirstcheck);
				iv1.setVisibility(View.INVISIBLE);
				ImageView iv2 = (ImageView) findViewById(R.id.iallreceivecheck);
				iv2.setVisibility(View.VISIBLE);;
			}
			ImageView iv = (ImageView) findViewById(R.id.check);
			iv.setImageResource(R.drawable.checkbox_down);
			on = true;
		}
	}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Paired with the call in onPause so the analytics agent can time the visit.
	    MobclickAgent.onResume(this);
	  }
	  
	@Override
	protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	  }
	
	@Override
	public void onClick(View v) {
		//事件处理
		switch (v.getId()) {
		case R.id.btnback:
			goBack();
			break;
		case R.id.itransport: {//============转移设置更改按下===========
					TextView tv = (TextView) this.findViewById(R.id.texttransportset);//============转移设置==========
					RelativeLayout rl = (RelativeLayout) findViewById(R.id.iofftransport);//================2================
					RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.ifirst);//====================4===============================
					RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.iallreceive);//==================全部通话呼入=================================

					// Turning the toggle on always preselects the ifirst option (code 4),
					// discarding any earlier choice. Turning it off only hides the rows and leaves
					// the marks untouched.
					on = !on;
					if (on){
						ImageView  iv = (ImageView) findViewById(R.id.check);
						iv.setImageResource(R.drawable.checkbox_down);
						tv.setVisibility(View.VISIBLE);
						rl.setVisibility(View.VISIBLE);
						rl1.setVisibility(View.VISIBLE);
						rl2.setVisibility(View.VISIBLE);
						
						ImageView iv1 = (ImageView) findViewById(R.id.iofftransportcheck);
						iv1.setVisibility(View.INVISIBLE);
						ImageView iv2 = (ImageView) findViewById(R.id.ifirstcheck);
						iv2.setVisibility(View.VISIBLE);
						ImageView iv3 = (ImageView) findViewById(R.id.iallreceivecheck);
						iv3.setVisibility(View.INVISIBLE);
						
					}else {
						ImageView  iv = (ImageView) findViewById(R.id.check);
						iv.setImageResource(R.drawable.checkbox_up);
						tv.setVisibility(View.GONE);
						rl.setVisibility(View.GONE);
						rl1.setVisibility(View.GONE);
						rl2.setVisibility(View.GONE);
						}
				break;
			}
		case R.id.btn_save: {
			// With the toggle off, code 3 is sent with no number and the method returns at once,
			// skipping the number check.
			if(on == false){//如果防折呼转开关关闭
				try {EmNetManager.getInstance().setCloudPolicy(null, "3");} catch (RemoteException e) {}
				return;
			}
			et = (EditText) this.findViewById(R.id.noedit);
			String no = et.getText().toString();
			// An invalid number shows a toast and toggles the soft keyboard, and no policy is
			// sent.
			if (!NumberUtils.isMobileNO(no)){
				Toast.makeText(EmTransportActivity.this, R.string.mobile_no_error, Toast.LENGTH_SHORT).show();
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
			}else{
			ImageView iv = (ImageView) findViewById(R.id.iofftransportcheck);
				try {
					// The selection is read back from check-mark visibility: iofftransport gives
					// 2, ifirst gives 4, and anything else gives 5, even if the third mark is
					// hidden too.
					if (iv.getVisibility() == View.VISIBLE){
						EmNetManager.getInstance().setCloudPolicy(no, "2");
					}else{
						iv = (ImageView) findViewById(R.id.ifirstcheck);
						if (iv.getVisibility() == View.VISIBLE){
							EmNetManager.getInstance().setCloudPolicy(no, "4");
						}else{
							EmNetManager.getInstance().setCloudPolicy(no, "5");
						}
					}
				} catch (RemoteException e) {}
			}
			break;}
		case R.id.noedit: {
			// Tapping the number field opens the picker dialog, prefilled with the field's current
			// text.
			TextView  et = (TextView) this.findViewById(R.id.noedit);
			btnmainright(et.getEditableText().toString());
			break;}
		case R.id.iofftransport: {//=======每次选中都需要刷新状态============
				ImageView iv = (ImageView) findViewById(R.id.iofftransportcheck);
				// Each option row shows its own mark and hides the other two, so at most one mark
				// is visible after any row tap.
				iv.setVisibility(View.VISIBLE);
				ImageView iv1 = (ImageView) findViewById(R.id.ifirstcheck);
				iv1.setVisibility(View.INVISIBLE);
				ImageView iv2 = (ImageView) findViewById(R.id.iallreceivecheck);
				iv2.setVisibility(View.INVISIBLE);
			break;
			}
		case R.id.ifirst: {
				ImageView iv = (ImageView) findViewById(R.id.iofftransportcheck);
				iv.setVisibility(View.INVISIBLE);
				ImageView iv1 = (ImageView) findViewById(R.id.ifirstcheck);
				iv1.setVisibility(View.VISIBLE);
				ImageView iv2 = (ImageView) findViewById(R.id.iallreceivecheck);
				iv2.setVisibility(View.INVISIBLE);
			break;
			}
		case R.id.iallreceive: {
			ImageView iv = (ImageView) findViewById(R.id.iofftransportcheck);
			iv.setVisibility(View.INVISIBLE);
			ImageView iv1 = (ImageView) findViewById(R.id.ifirstcheck);
			iv1.setVisibility(View.INVISIBLE);
			ImageView iv2 = (ImageView) findViewById(R.id.iallreceivecheck);
			iv2.setVisibility(View.VISIBLE);
			break;}
		default:
			break;
		}
	}
	/**
	 * Validates and saves before leaving. With the toggle on and a number that isMobileNO rejects,
	 * it stays on screen. With the same text and the toggle off it passes, since only code 3 is
	 * sent. A RemoteException is shown as a toast and also keeps the screen open.
	 */
	private void goBack(){
		et = (EditText) this.findViewById(R.id.noedit);
		String no = et.getText().toString();
		if (!NumberUtils.isMobileNO(no) && on == true){
			Toast.makeText(EmTransportActivity.this, R.string.mobile_no_error, Toast.LENGTH_SHORT).show();
			((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
		}else{
		 try {
			 // The selection order matches the save button: code 2, then 4, otherwise 5.
			 if(on == false){
				 EmNetManager.getInstance().setCloudPolicy(null, "3");
			 }else{
				 ImageView iv = (ImageView) findViewById(R.id.iofftransportcheck);
					if (iv.getVisibility() == View.VISIBLE){
						EmNetManager.getInstance().setCloudPolicy(no, "2");
					}else{
						ImageView iv1 = (ImageView) findViewById(R.id.ifirstcheck);
						if (iv1.getVisibility() == View.VISIBLE){
							EmNetManager.getInstance().setCloudPolicy(no, "4");
						}else{
							EmNetManager.getInstance().setCloudPolicy(no, "5");
							}
					}
			 }} catch (RemoteException e) {Toast.makeText(EmTransportActivity.this, e.toString(), Toast.LENGTH_SHORT).show(); return;}
			 ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et.getWindowToken(), 0); 
		// Finishing happens only after a successful send and after the keyboard is hidden.
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.btnback:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.btn_back_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.btn_back_down);
			} 
			break;
		case R.id.btn_save:							
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.btn_browser_up);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.btn_browser_down);
				} else if (event.getAction() == (MotionEvent.ACTION_CANCEL)) {
					v.setBackgroundResource(R.drawable.btn_browser_up);
				}
			break;			
		
		default:
			break;
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// HOME and BACK are consumed. BACK goes through goBack, so an invalid number keeps the
		// user on this screen.
		boolean bool = true ;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}else{
			bool =  super.onKeyDown(keyCode, event);
		}
		return bool;
	}
	
/**
 * A non-empty number is passed to the dialog as its starting value; null or empty opens the dialog
 * without one.
 */
public void btnmainright(String no){
		
		if (no!=null&&!"".equals(no)) {
			ConferenceDialog.showAddMemeberDialog(EmTransportActivity.this
					, null,addMemeberAffrim,no);	
		} else {
			ConferenceDialog.showAddMemeberDialog(EmTransportActivity.this,
					null,addMemeberAffrim);
		}
	}
/**
 * The confirmed number replaces the field text; it is saved only later, by goBack or the save
 * button.
 */
ConferenceDialog.Affrim addMemeberAffrim = new ConferenceDialog.Affrim() {

	@Override
	public void onAffrim(String number) {
		et.setText(number);
	}

};

}
