/*
 * Shows the company apps in a grid. setView fills the list from the store, sorted by
 * EmAppComparator, registers this fragment for the app-list callback and asks for the list on a
 * background thread with the locale's country. Each handleSaasResult re-reads the store on the UI
 * thread into the same list and notifies the adapter; the registration is removed in
 * onDestroyView. A tap opens the app's URL in EmSelfBrowserActivity, or shows the re-login prompt
 * when offline.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.em.mobile.common.CompanyApp;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.fragment.BaseFragment;
import com.em.mobile.interfaceimpl.modle.EmSaasImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSaasInfoManager;
import com.em.mobile.util.EmAppComparator;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EnterAppsAdapter;
import com.em.mobile.util.MyAppGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The company apps as a grid, hosted by main.EmAppActivity. It shows the stored list first and
 * reloads it when the service reports a new list; a tap opens the app in EmSelfBrowserActivity.
 */
public class EmAppsFragment extends BaseFragment implements EmSaasImpInterface, AdapterView.OnItemClickListener {

	private MyAppGridView gvApps;
	private TextView tvBlank;
	private EnterAppsAdapter adapter;
	/**
	 * loadApps clears and refills this list in place rather than assigning a new one, and the
	 * adapter built over it is then notified.
	 */
	private List<CompanyApp> list = new ArrayList<CompanyApp>();

	@Override
	protected void createView(LayoutInflater inflater) {
		mMainView = inflater.inflate(R.layout.em_apps_fragment, null);
		findView();
		setView();
	}

	@Override
	protected void findView() {
		gvApps = findViewId(R.id.apps_grid);
		tvBlank = findViewId(R.id.apps_empty);
	}

	@Override
	protected void setView() {
		gvApps.setEmptyView(tvBlank);
		gvApps.setOnItemClickListener(this);
		// loadApps runs before the adapter is created, so the first grid already shows the stored
		// apps without a separate notify.
		loadApps();
		adapter = new EnterAppsAdapter(getActivity(), list);
		gvApps.setAdapter(adapter);
		// Registration comes before the request thread starts, so a reply that arrives at once
		// finds this fragment registered.
		EmSaasInfoManager.getInstance().registerInterface(this);
		// The country is read on the main thread and captured as a final local for the worker
		// thread.
		final String country = getResources().getConfiguration().locale.getCountry();
		new Thread(new Runnable() {
			@Override
			public void run() {
				EmSaasInfoManager.getInstance().getCompanyApps(country);
			}
		}).start();
	}

	private void loadApps() {
		List<CompanyApp> apps = EmChatHistoryDbAdapter.getInstance().selectSaasAppList();
		list.clear();
		if (apps != null) {
			Collections.sort(apps, new EmAppComparator());
			list.addAll(apps);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EmSaasInfoManager.getInstance().removeInterface(this);
	}

	/** The service has stored the new list; it is read again on the UI thread. */
	@Override
	public void handleSaasResult(List<CompanyApp> apps, String error) {
		// The callback can arrive after the fragment is detached; with no activity there is no UI
		// thread to post to, so the result is dropped.
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadApps();
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CompanyApp app = list.get(position);
		// Only the OFFLINE state leads to the re-login prompt; every other state opens the app,
		// with "needsession" set to "need" for every app in this grid.
		if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
			Bundle bundle = new Bundle();
			bundle.putString("title", app.getName());
			bundle.putString("url", app.getUrl());
			bundle.putString("needsession", "need");
			bundle.putString("appId", app.getAppId());
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(getActivity(), EmSelfBrowserActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
		} else {
			EmMainActivity.PromptToReLogin(getActivity());
		}
	}
}
