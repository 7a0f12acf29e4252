/*
 * Opens a video conference page in the in-app browser and, once a session result arrives, rebuilds
 * the page address with the session values and opens it again. One shared instance comes from
 * getIns. setContext must run before openSelfBrowserVideoConf, which starts the browser activity
 * for a result and registers this object with EmSessionManager so that handleSessionResult is
 * called. unRegisterSessionResult calls the manager's unRgisterAll.
 */
package com.em.mobile.presenter.videoconf

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.em.mobile.EmMainActivity
import com.em.mobile.EmSelfBrowserActivity
import com.em.mobile.interfaceimpl.modle.EmSessionImpInterface
import com.em.mobile.interfaceimpl.modle.EmSessionManager

class VideoConferencePresenter private constructor() : IVideoConferencePresenter, EmSessionImpInterface {
    private var mTag = "VideoConferencePresenter"
    /**
     * Set by setContext; opening before that throws UninitializedPropertyAccessException, which
     * handleSessionResult avoids by checking isInitialized.
     */
    lateinit var activity: Activity

    override fun setContext(_activity: Activity) {
        activity = _activity
    }

    companion object {
        const val videoConferenceResultCode = 11130
        const val videoConferenceRequestCode = 11129
        const val tagVideoConferenceRoomInfo = "VIDEO_CONFERENCE_ROOM_INFO"

        var instance: VideoConferencePresenter? = null
        /**
         * Creates the instance on first use, rechecking inside the class lock so two threads
         * racing past the first check build only one.
         */
        fun getIns(): VideoConferencePresenter {
            if (instance == null) {
                synchronized(VideoConferencePresenter::class) {
                    if (instance == null) {
                        instance = VideoConferencePresenter()
                    }
                }
            }
            return instance!!
        }
    }

    override fun registerSessionResult() {
        EmSessionManager.getInstance().registerInterface(this)
    }

    override fun unRegisterSessionResult() {
        EmSessionManager.getInstance().unRgisterAll()
    }

    override fun openSelfBrowserVideoConf(url: String) {
        val intent = Intent()
        val bundle = Bundle()
        bundle.putString("url", url)
        bundle.putString("title", "")
        intent.putExtras(bundle)
        intent.setClass(activity, EmSelfBrowserActivity::class.java)
        activity.startActivityForResult(intent, videoConferenceRequestCode)
        registerSessionResult()
    }

    override fun handleSessionResult(returnUserName: String?, appId: String?, appStoreUrl: String?, errorCode: String?, sessionKey: String?, bindId: String?) {
        val videoConferenceUrl: String = EmMainActivity.videoConferenceUrl
        // For "h/p?a=1&b=2" the segments are "h/p?a=1" and "b=2"; only the first is used, and
        // since it already holds "?" it gets "&" appended. An empty address leaves no segment, so
        // index 0 throws.
        val newParamsArray = videoConferenceUrl.split("&").dropLastWhile { it.isEmpty() }.toTypedArray()
        // The base address is kept; a query part is started only when its first segment has none yet
        var urlQueryString = ""
        if (!newParamsArray[0].contains("?")) {
            urlQueryString = newParamsArray[0] + "?"
        } else {
            urlQueryString = newParamsArray[0] + "&"
        }

        val paramsArray = arrayOf("clientType=Android", "target=meetingCreate", "project=emAndroidVideoMeetingCreate")
        // A null session value appears as the text null in the query.
        val params = paramsArray.plus(arrayOf("loginName=${returnUserName}",
                "sessionkey=${sessionKey}",
                "bindid=${bindId}",
                "userMap=loginName",
                "user=${returnUserName}"))
        urlQueryString = urlQueryString + params.joinToString("&")

        if (this::activity.isInitialized) {
            openSelfBrowserVideoConf(urlQueryString)
        }
    }
}
