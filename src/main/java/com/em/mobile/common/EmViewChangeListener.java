/*
 * Callback that reports a view change by the index of the view.
 */
package com.em.mobile.common;

public interface EmViewChangeListener {
	public void OnViewChange(int viewindex);
}
