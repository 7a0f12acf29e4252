/*
 * Contract for a chat presenter that posts message fields to the UI handler and sends text by chat
 * type.
 */
package com.em.mobile.presenter.chatmsg

import com.em.mobile.service.aidl.EmChatInterface

interface IChatMessagePresenter {
    fun saveToDB(jidss: String, guid: String, chatType: Int, tempString: String, what: Int)
    fun sendTextMessage(id: String, message: String, uuid: String, enChatInterface: EmChatInterface, ownerName: String, atInfo: String, chatType: Int)
}
