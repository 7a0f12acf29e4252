/*
 * Contract for opening a video conference page in the in-app browser; setContext precedes opening.
 */
package com.em.mobile.presenter.videoconf

import android.app.Activity

interface IVideoConferencePresenter {
    fun setContext(_activity: Activity)
    fun registerSessionResult()
    fun unRegisterSessionResult()
    fun openSelfBrowserVideoConf(url: String)
}
