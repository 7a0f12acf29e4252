/*
 * Runs a paged feature introduction with a row of indicator dots. findView binds the pager, the
 * dot bar and the try button. setView builds one dot per page, marks the first one, registers for
 * page changes and reads the "who" extra. OnViewChange moves the highlighted dot. The try button
 * either just closes the screen (who == 273) or records that the intro was shown, saves the app
 * version code and default hint values, and then opens the login screen or the main screen
 * depending on whether a name and password are stored.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.em.mobile.common.EmViewChangeListener;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.widget.EmScrollLayout;

/**
* Class: EmProductActivity
* Description:新功能界面操作类
*/
public class EmProductActivity extends BaseActivity implements EmViewChangeListener, View.OnClickListener
{
	private static final String TAG = "EmProductActivity";
	
	private EmScrollLayout mScrollLayout;
	
	private ImageView[] imgs;
	
	private int count;
	
	private int currentItem;
	
	private Button btnTry;
	
	private LinearLayout llPoint;
	
	private ImageView firstPoint;
	
	private ImageView secondPoint;
	
	Bundle bundle;
	
	/**
	 * Static, so the value outlives this activity; a later launch with no extras keeps the old
	 * value instead of resetting it to 0.
	 */
	public static int who=0;

	/** 根据id返回控件 */
	@Override
	protected void findView()
	{
		mScrollLayout = (EmScrollLayout) findViewId(R.id.sl_product);
		llPoint = (LinearLayout) findViewId(R.id.ll_point);
		btnTry = (Button) findViewId(R.id.btn_try);
	}

    /** 设置控件显示内容 */
    @Override
    protected void setView()
    {
		btnTry.setOnClickListener(this);
		
		// The page count sets the number of dots. llPoint must have at least this many ImageView
		// children, and there must be at least one page, because imgs[0] is used below.
		count = mScrollLayout.getChildCount();
		imgs = new ImageView[count];
		for (int i = 0; i < count; i++) 
		{
			imgs[i] = (ImageView) llPoint.getChildAt(i);
			// All dots start enabled, then the current one is disabled, so the enabled state tells
			// the current dot apart from the others.
			imgs[i].setEnabled(true);
			imgs[i].setTag(i);
		}
		currentItem = 0;
		imgs[currentItem].setEnabled(false);
		mScrollLayout.SetOnViewChangeListener(this);
		bundle = getIntent().getExtras();
		if(bundle != null)
		{
			who = bundle.getInt("who");
		}
		
    }

    /** 按钮点击操作事件 */
    @Override
    public void onClick(View v)
    {
   	    int vId = v.getId();
		if (vId == R.id.btn_try)
		{
			/** 如果是从登录界面到该界面的转场 */
			if(who == 273)
			{
				/** 返回操作 */
				goBack();
			}
			else
			{
				mScrollLayout.setVisibility(View.GONE);
				llPoint.setVisibility(View.GONE);

				// Records that the intro has been shown before any navigation happens.
				IndividualSetting.getInstance(this).setIsProductShow();
				/** 取出当前软件版本号 */
				try
				{
					// The version code is stored as a string. resetHint shares this try block, so
					// if the package lookup or the version write throws, the hints are not reset
					// either.
					setVersionCode(EmProductActivity.this.getPackageManager()
						.getPackageInfo(EmProductActivity.this.getPackageName(), 0).versionCode);
					
					/** 重置回原来的大小 */
					resetHint();
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				/** 取出工号、密码 */
				String strId = EmChatHistoryDbAdapter.getInstance().getUserSettings("name", "");
				String strTemp = EmChatHistoryDbAdapter.getInstance().getUserSettings("psw", "");
				// If either stored value is empty, the user goes to login; only when both a name
				// and a password exist does the user go straight to the main screen.
				if(TextUtils.isEmpty(strId) || TextUtils.isEmpty(strTemp))
				{
					startActivity(new Intent(EmProductActivity.this,EmLoginActivity.class));
					finish();
				}
				else
				{
					startActivity(new Intent(EmProductActivity.this,EmMainActivity.class));
					finish();
				}
			}
		}
    }

	@Override
	public void OnViewChange(int view)
	{
		
		setCurrentPoint(view);
		
	}
	
	/** 重写系统按键 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		/** 按下返回按钮，并且是从登录界面到该界面的转场 */
		if (keyCode == KeyEvent.KEYCODE_BACK && who == 273)
		{
			/** 该界面 */
			finish();
			/** 设置转场动画形式 */
			this.overridePendingTransition(R.anim.forward_enter,
					R.anim.forward_exit);
			
			// When opened with who == 273, back closes the screen with a custom animation and is
			// still passed to super.
			return super.onKeyDown(keyCode, event);
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// In every other case back is swallowed, so the intro can only be left through the try
			// button.
			return true;
		}
		return super.onKeyDown(keyCode, event);
    }
	
	private void setCurrentPoint(int index)
	{
		// Ignores indexes outside 0..count-1 and repeat reports for the current page. Example:
		// with count 4, index 4 is ignored; index 3 turns dot 3 on, turns the old dot off and
		// hides the bar.
		if (index < 0 || index > count - 1 || currentItem == index)
		{
			return;
		}
		imgs[currentItem].setImageResource(R.drawable.point);
		imgs[index].setImageResource(R.drawable.point_next);
		currentItem = index;
		// The dot bar is hidden on the last page and shown again when the user pages back.
		if (currentItem == imgs.length - 1)
		{
			llPoint.setVisibility(View.GONE);
		}
		else if (llPoint.getVisibility() != View.VISIBLE)
		{
			llPoint.setVisibility(View.VISIBLE);
		}
	}
	
    /** 返回上一界面 */
    private void goBack()
    {
        /** 退出该界面 */
        finish();
        /** 设置转场动画形式 */
        this.overridePendingTransition(R.anim.more_enter_right,
                R.anim.more_exit_left);
    }
    
	/** 设置版本号 */
	private void setVersionCode(int code) throws Exception
	{
		EmChatHistoryDbAdapter.getInstance().updateUserSettings("versionCode", code + "");
	}	
	
	/** 重置回原来的大小 */
	private void resetHint()
	{
		// Writes fixed defaults: session, contact and work hints are set to "1"; app and mine
		// hints are set to "0".
		EmChatHistoryDbAdapter.getInstance().updateUserSettings("hintSession", "1");
		EmChatHistoryDbAdapter.getInstance().updateUserSettings("hintContact", "1");
		EmChatHistoryDbAdapter.getInstance().updateUserSettings("hintWork", "1");
		EmChatHistoryDbAdapter.getInstance().updateUserSettings("hintApp", "0");
		EmChatHistoryDbAdapter.getInstance().updateUserSettings("hintMine", "0");
	}	
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.product;
	}

}
