/*
 * Moves chat message work out to other components: saveToDB packs the message fields into a Bundle
 * and posts it, with a caller-chosen what code, to the main activity's UI handler, writing nothing
 * itself, while sendTextMessage hands outgoing text to the network manager by chat type. The
 * session result callback does nothing.
 */
package com.em.mobile.presenter.chatmsg

import android.os.Bundle
import android.os.Message
import android.os.RemoteException

import com.em.mobile.EmMainActivity
import com.em.mobile.interfaceimpl.modle.EmSessionImpInterface
import com.em.mobile.service.EmNetManager
import com.em.mobile.service.aidl.EmChatInterface

class ChatMessagePresenter : IChatMessagePresenter, EmSessionImpInterface {

    override fun saveToDB(jidss: String, guid: String, chatType: Int, tempString: String, what: Int) {
        val bundle = Bundle()
        bundle.putString("jid", jidss)
        bundle.putString("seqid", guid)
        bundle.putString("content", tempString)
        bundle.putInt("type", chatType)
        // Message.obtain draws from the shared message pool; the receiving handler sees the what
        // code set below.
        val msg = Message.obtain()
        msg!!.setData((bundle))
        msg!!.what = what
        EmMainActivity.uiHandler.sendMessage(msg)
    }

    override fun sendTextMessage(jidss: String, message: String, uuid: String, enChatInterface: EmChatInterface, ownerName: String, atInfo: String, chatType: Int) {
        try {
            // Types 0, 1 and 5 pick the peer, group and discussion sends; every other value uses
            // the multi send.
            when (chatType) {
                0 -> EmNetManager.getInstance().sendMessageToPeer(jidss, message, uuid, enChatInterface, 0)   // 单聊消息
                1 -> EmNetManager.getInstance().sendMessageToGroup(jidss, message, uuid, enChatInterface, 0, ownerName, atInfo) // 群聊消息
                5 -> EmNetManager.getInstance().sendMessageToDiscuss(jidss, message, uuid, enChatInterface, 0, atInfo) // 多人会话
                else -> EmNetManager.getInstance().sendMessageToMult(jidss, message, uuid, enChatInterface, 0) // 多人消息
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun handleSessionResult(returnUserName: String?, appId: String?, appStoreUrl: String?,
                                     errorCode: String?, sessionKey: String?, bindId: String?) {

    }
}
