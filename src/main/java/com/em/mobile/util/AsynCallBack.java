package com.em.mobile.util;

/**
 * Callback around a background request: onPreExecute before it starts, onPostExecute with its
 * message when it is done. Both may be called from a worker thread.
 */
public interface AsynCallBack {

	void onPreExecute(String msg);

	void onPostExecute(String msg);
}
