/*
 * Base fragment whose onCreateView calls createView, which must set mMainView, and then returns
 * that field.
 */
package com.em.mobile.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment{

	protected View mMainView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 createView(inflater);
		return mMainView;
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T findViewId(int id){
		// The cast is unchecked, so a wrong target type fails with ClassCastException at the
		// caller's assignment.
		return (T) mMainView.findViewById(id);
	}
	
	protected abstract void createView(LayoutInflater inflater);
	
	protected abstract void findView();

	protected abstract void setView();

}
