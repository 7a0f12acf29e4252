package com.em.mobile.main;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.view.KeyEvent;

import com.em.mobile.BaseActivity;
import com.em.mobile.EmAppsFragment;
import com.em.mobile.R;

public class EmAppActivity extends BaseActivity{
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {//必须按下去，才有效！
			 if (keyCode == KeyEvent.KEYCODE_BACK ) {
				//返回键，拦截，模拟Home键按下
				 Intent intent = new Intent(Intent.ACTION_MAIN);
				 intent.addCategory(Intent.CATEGORY_HOME);
				 startActivity(intent);
				 return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

  @Override
protected int getLayoutId() {
	return R.layout.app_activity;
}

@Override
protected void setView() {
	EmAppsFragment fragment = new EmAppsFragment();
	FragmentTransaction ft = getFragmentManager().beginTransaction();
	ft.add(R.id.container_fragment, fragment, getClass().getSimpleName());
	ft.commit();
}

@Override
protected void findView() {
	
}
@Override
public void onDestroy() {
	super.onDestroy();
}
}
