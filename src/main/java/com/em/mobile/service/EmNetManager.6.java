package com.em.mobile.service;

import android.content.Context;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.util.EmConfirm;
import com.em.mobile.widget.EmContactChatView;
import com.umeng.analytics.MobclickAgent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Connection, roster, invitation, vCard, message, chat-creation and packet callbacks all land on
 * this one object; it keeps per-peer chat state and the pending send confirmations keyed by
 * message id.
 */
public class EmNetManager implements
		ConnectionListener, Roster.LoginConflict,
		InvitationListener, RosterListener, VCard.GetVCardInfoInterface,
		MessageListener, ChatManagerListener, PacketListener {
	/**
	 * Per-peer chat state: the chat, the current callback, and every callback ever attached. The
	 * contains() checks keep the list free of duplicates.
	 */
	public class CHATINFO {
		Chat chat;
		EmChatInterface chatinterface;
		ArrayList<EmChatInterface> ChatInterfaceList = new ArrayList<EmChatInterface>();
	}

	/**
	 * Static, so every instance shares one connection; each send method returns false while it is
	 * null.
	 */
	private static XMPPConnection conn;
	/**
	 * Plain HashMap keyed by the part of the jid before "/", read and written without locking.
	 */
	HashMap<String, CHATINFO> mapChatinfos = new HashMap<String, CHATINFO>();
	public static Context context;
	public static EmNetManager instance;
	/**
	 * Volatile because send methods read it from other threads; OFFLINE makes every send return
	 * false without queueing anything.
	 */
	volatile IndividualSetting.IndividualState onlinestate = IndividualSetting.IndividualState.OFFLINE;
	List<String> confirmList = new ArrayList<String>();
	EmChatInterface defaultChatInterface;
	/**
	 * Static and keyed by msgId (smsid for SMS), so the same id from two senders overwrites one
	 * pending confirmation.
	 */
	static HashMap<String, Object> sendConfirm = new HashMap<String, Object>();
	Set<String> discussguids = new HashSet<String>();
	int newsession = 0;
	List<HashMap<String, Object>> itemsseesion = new ArrayList<HashMap<String, Object>>();
	public ConcurrentHashMap<String, EmDiscussItem> mapDiscuss = new ConcurrentHashMap<String, EmDiscussItem>();
	public String defaultcode;
	public String bindcode;

	// Registers an already created chat under the bare jid
	public CHATINFO createUserChat(Chat chat, String jid,
			EmChatInterface ChatInterfaceFeedback) {
		CHATINFO ci;
		if (conn != null) {
			// An existing entry keeps its old chat; the chat passed in is dropped. A null callback
			// makes the default interface current.
			if ((ci = mapChatinfos.get(jid)) != null) {
				if (ChatInterfaceFeedback != null) {
					ci.chatinterface = ChatInterfaceFeedback;
					if (!ci.ChatInterfaceList.contains(ChatInterfaceFeedback)) {
						ci.ChatInterfaceList.add(ChatInterfaceFeedback);
					}
				} else {
					ci.chatinterface = defaultChatInterface;
					if (!ci.ChatInterfaceList.contains(defaultChatInterface)) {
						ci.ChatInterfaceList.add(defaultChatInterface);
					}
				}
			} else {
				ci = new CHATINFO();
				ci.chat = chat;
				// On a new entry this may stay null while the list still gets the default
				// interface.
				ci.chatinterface = ChatInterfaceFeedback;
				if (ChatInterfaceFeedback != null) {
					if (!ci.ChatInterfaceList.contains(ChatInterfaceFeedback)) {
						ci.ChatInterfaceList.add(ChatInterfaceFeedback);
					}
					if (!ci.ChatInterfaceList.contains(defaultChatInterface)) {
						ci.ChatInterfaceList.add(defaultChatInterface);
					}
				} else {
					if (!ci.ChatInterfaceList.contains(defaultChatInterface)) {
						ci.ChatInterfaceList.add(defaultChatInterface);
					}
				}
				// The lookup above uses jid as given, but the store uses the part before the first
				// "/": "a@x/res" is stored as "a@x". Only a bare jid will find this entry next
				// time.
				mapChatinfos.put(jid.split("/")[0], ci);
			}
			return ci;
		}
		// Null whenever there is no connection, even if an entry already exists.
		return null;
	}

	public void createUserChatWithOutReturn(String jid,
			EmChatInterface ChatInterfaceFeedback) {
		CHATINFO ci;
		if (conn != null) {
			if ((ci = mapChatinfos.get(jid)) != null) {
				if (ChatInterfaceFeedback != null) {
					ci.chatinterface = ChatInterfaceFeedback;
					if (!ci.ChatInterfaceList.contains(ChatInterfaceFeedback)) {
						ci.ChatInterfaceList.add(ChatInterfaceFeedback);
					}
				} else {
					ci.chatinterface = defaultChatInterface;
					if (!ci.ChatInterfaceList.contains(defaultChatInterface)) {
						ci.ChatInterfaceList.add(defaultChatInterface);
					}
				}

			} else {

				// This instance is handed to the new chat, so its MessageListener methods receive
				// that chat's messages.
				Chat chat = conn.getChatManager().createChat(jid, this, null);
				ci = new CHATINFO();
				ci.chat = chat;
				ci.chatinterface = ChatInterfaceFeedback;
				if (ChatInterfaceFeedback != null) {
					if (!ci.ChatInterfaceList.contains(ChatInterfaceFeedback)) {
						ci.ChatInterfaceList.add(ChatInterfaceFeedback);
					}
					if (!ci.ChatInterfaceList.contains(defaultChatInterface)) {
						ci.ChatInterfaceList.add(defaultChatInterface);
					}
				} else {
					if (!ci.ChatInterfaceList.contains(defaultChatInterface)) {
						ci.ChatInterfaceList.add(defaultChatInterface);
					}
				}

				mapChatinfos.put(jid.split("/")[0], ci);

			}
		}

		return;
	}

	// =========包含图片信息的信息
	public boolean sendPicMessageToPeer(String jid, String body,
			String picServer, String msgId,
			EmChatInterface ChatInterfaceFeedback, int reSend) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		CHATINFO chatinfo = mapChatinfos.get(jid);

		if (chatinfo == null) {
			chatinfo = createUserChat(jid, ChatInterfaceFeedback);
		}

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setSeqId(msgId);
		msg.setBody(body);
		msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
		msg.setpicserver(picServer);
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = jid;
		confirm.reSend = reSend;
		// Stored under msgId before sending, so the entry exists by the time the send returns and
		// ConfirmThread starts with the same id. Unlike sendMessageToPeer, msgId is not added to
		// confirmList.
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			// When sending throws, no ConfirmThread is started and the caller gets false.
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();

		MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");
		return true;
	}
	// =========撤回消息
	public boolean withdrawMessage(int mtype, String gid, String msgId,
			EmChatInterface ChatInterfaceFeedback) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		// The lookup uses the raw gid for every mtype, including group withdrawals addressed to
		// the group domain.
		CHATINFO chatinfo = mapChatinfos.get(gid);

		if (chatinfo == null) {
			chatinfo = createUserChat(gid, ChatInterfaceFeedback);
		}

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setWithdraw(true);
		msg.setSeqId(msgId);
		msg.setBody(context.getResources().getString(R.string.with_draw_msg));
		// Only 0 (chat), 1 (groupchat) and 5 (discussion) set a type; any other value sends with
		// no type set. No confirmation is tracked for a withdrawal.
		if (mtype == 0) {
			msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
		} else if (mtype == 1) {
			msg.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
			String fromString = gid + "@group.263em.com";
			msg.setTo(fromString);
			fromString = getUserJid();
			String selfJidNameString = fromString.split("@")[0];
			// The group card is empty here, so gid "g1" and user "alice@…" give
			// "g1@group…/::alice".
			fromString = String.format("%s/%s::%s", gid + "@group.263em.com",
					"", selfJidNameString);
			msg.setFrom(fromString);
		} else if (mtype == 5) {
			msg.setType(org.jivesoftware.smack.packet.Message.Type.discussion);
			msg.setFrom(getUserJid());
			msg.setGuid(gid);
		}


		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		return true;
	}

	// =========正常发出信息=========+=======+========+======+====+====+===+==
	public boolean sendMessageToPeer(String jid, String body, String msgId,
			EmChatInterface ChatInterfaceFeedback, int reSend) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		CHATINFO chatinfo = mapChatinfos.get(jid);

		if (chatinfo == null) {
			chatinfo = createUserChat(jid, ChatInterfaceFeedback);
		}

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setSeqId(msgId);
		msg.setBody(body);
		msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
		confirmList.add(msgId);
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = jid;
		confirm.reSend = reSend;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();

		MobclickAgent.onEvent(EmMainActivity.instance, "send_message");
		return true;
	}

	// 子应用服务发送
	public boolean sendYunAppMessageToPeer(String jid, String body,
			String msgId, String youngJid, String echodata, String opData,
			EmChatInterface ChatInterfaceFeedback) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		CHATINFO chatinfo = mapChatinfos.get(jid);

		if (chatinfo == null) {
			chatinfo = createUserChat(jid, ChatInterfaceFeedback);
		}

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setSeqId(msgId);
		msg.setBody(body);
		// No message type is set here, and confirm.reSend stays at its default.
		msg.setEchodataBody(echodata);
		msg.setYunAppButtonId(youngJid);
		msg.setOpData(opData);

		confirmList.add(msgId);
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = jid;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();
		MobclickAgent.onEvent(EmMainActivity.instance, "send_message");
		return true;
	}

	// -=======发送短信========-=-=-=-=-=-=-=-=-=-=====-=-=-====-
	public boolean sendSmsMessageToPeer(String jid, String body, String smsid) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		// The sender is only the local part of the user jid, unlike the other send methods.
		String curUserJid = getUserJid().split("@")[0];

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setFrom(curUserJid);
		msg.setBody(body);
		msg.setSubject("IM/SMS");
		msg.smsid = smsid;
		msg.setSeqId(smsid);
		msg.dst_mobilelist = jid;
		// bindcode takes precedence over defaultcode; with both null, src_mobile is left unset.
		if (bindcode != null) {
			msg.src_mobile = bindcode;
		} else {
			if (defaultcode != null) {
				msg.src_mobile = defaultcode;
			}
		}

		Calendar curCalendar = Calendar.getInstance();
		// Calendar months start at 0, hence the +1.
		int month = curCalendar.get(Calendar.MONTH) + 1;
		int day = curCalendar.get(Calendar.DAY_OF_MONTH);
		int hour = curCalendar.get(Calendar.HOUR_OF_DAY);
		int min = curCalendar.get(Calendar.MINUTE);
		int sec = curCalendar.get(Calendar.SECOND);
		String fm = "", fd = "", fh = "", fmin = "", fsec = "";

		if (month < 10)
			fm = String.format("0%d", month);
		else
			fm = String.format("%d", month);

		if (day < 10)
			fd = String.format("0%d", day);
		else
			fd = String.format("%d", day);

		if (hour < 10)
			fh = String.format("0%d", hour);
		else
			fh = String.format("%d", hour);

		if (min < 10)
			fmin = String.format("0%d", min);
		else
			fmin = String.format("%d", min);

		if (sec < 10)
			fsec = String.format("0%d", sec);
		else
			fsec = String.format("%d", sec);

		// Zero-padded local time after the year: month 3, day 5, 9:07:03 gives "-03-05 09:07:03".
		String time = String.format("%d-%s-%s %s:%s:%s",
				curCalendar.get(Calendar.YEAR), fm, fd, fh, fmin, fsec);
		msg.time = time;
		// SMS goes out as a raw packet on the connection, so the confirmation holds the connection
		// instead of a chat.
		EmConfirm confirm = new EmConfirm(null, msg, conn);
		sendConfirm.put(smsid, confirm);
		conn.sendPacket(msg);
		ConfirmThread confirmThread = new ConfirmThread(smsid);
		new Thread(confirmThread).start();
		MobclickAgent.onEvent(EmMainActivity.instance, "send_sms");
		return true;
	}

	// ==========正常群发信息
	public boolean sendMessageToGroup(String gid, String body, String msgId,
			EmChatInterface ChatInterfaceFeedback, int reSend, String groupCard, String at) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}
		String jid = gid + "@group.263em.com";
		CHATINFO chatinfo = mapChatinfos.get(jid);

		if (chatinfo == null) {
			chatinfo = createUserChat(jid, ChatInterfaceFeedback);
		}

		String fromString = getUserJid();
		String selfJidNameString = fromString.split("@")[0];
		// Sender is "<group jid>/<card>::<local part>": gid "g1", card "Bob", user "alice@…" give
		// "g1@group…/Bob::alice".
		fromString = String.format("%s/%s::%s", jid, groupCard,
				selfJidNameString);

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(
				jid, org.jivesoftware.smack.packet.Message.Type.groupchat);
		msg.setSeqId(msgId);
		msg.setBody(body);
		msg.setFrom(fromString);
		msg.setAtInfoString(at);
		confirmList.add(msgId);
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = jid;
		// Group confirmations carry both the full group jid and the bare gid.
		confirm.gid = gid;
		confirm.reSend = reSend;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();
		MobclickAgent.onEvent(EmMainActivity.instance, "send_message");
		return true;
	}
	// ==========正常讨论组信息
	public boolean sendMessageToDiscuss(String jid, String body, String msgId,
										EmChatInterface ChatInterfaceFeedback, int reSend, String at) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		// Every discussion shares one chat with this fixed address; the discussion itself is named
		// only by guid.
		final String FIXTOJID = "263em.com";
		CHATINFO chatinfo = mapChatinfos.get(FIXTOJID);

		if (chatinfo == null) {
			chatinfo = createUserChat(FIXTOJID, ChatInterfaceFeedback);
		}

		String fromString = getUserJid();

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(
				FIXTOJID, org.jivesoftware.smack.packet.Message.Type.discussion);
		msg.setSeqId(msgId);
		msg.setBody(body);
		msg.setFrom(fromString);
		msg.setGuid(jid);
        msg.setAtInfoString(at);
		confirmList.add(msgId);
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		// jid is the fixed address and gid the discussion id, the same layout the picture variant
		// uses.
		confirm.jid = FIXTOJID;
		confirm.gid = jid;
		confirm.reSend = reSend;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();
		MobclickAgent.onEvent(EmMainActivity.instance, "send_message");
		return true;
	}

	// 群聊图片
	public boolean sendPicMessageToGroup(String gid, String body,
			String picServer, String msgId,
			EmChatInterface ChatInterfaceFeedback, int reSend, String groupCard) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}
		String jid = gid + "@group.263em.com";
		CHATINFO chatinfo = mapChatinfos.get(jid);

		if (chatinfo == null) {
			chatinfo = createUserChat(jid, ChatInterfaceFeedback);
		}

		String fromString = getUserJid();
		String selfJidNameString = fromString.split("@")[0];
		fromString = String.format("%s/%s::%s", jid, groupCard, selfJidNameString);

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(jid,
				org.jivesoftware.smack.packet.Message.Type.groupchat);
		msg.setSeqId(msgId);
		msg.setBody(body);
		msg.setFrom(fromString);
		msg.setpicserver(picServer);
		// As with the peer picture send, msgId is not added to confirmList.
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = jid;
		confirm.gid = gid;
		confirm.reSend = reSend;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();

		MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");
		return true;
	}

    public boolean sendPicMessageToDiscuss(String jid, String body,
                                          String picServer, String msgId,
                                          EmChatInterface ChatInterfaceFeedback, int reSend) {
        if ((onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null)) {
            return false;
        }

        // Looks up by the discussion id, but a missing entry is created for the fixed address
        // instead.
        CHATINFO chatinfo = mapChatinfos.get(jid);

        if (chatinfo == null) {
            chatinfo = createUserChat("263em.com", ChatInterfaceFeedback);
        }

        org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
        msg.setSeqId(msgId);
        msg.setBody(body);
        String fromString = getUserJid();
        msg.setFrom(fromString);
        msg.setType(org.jivesoftware.smack.packet.Message.Type.discussion);
        msg.setpicserver(picServer);
        msg.setGuid(jid);
        EmConfirm confirm = new EmConfirm(chatinfo, msg);
        confirm.jid = "263em.com";
        confirm.gid = jid;
        confirm.reSend = reSend;
        sendConfirm.put(msgId, confirm);
        try {
            chatinfo.chat.sendMessage(msg);
        } catch (XMPPException e) {
            return false;
        }
        ConfirmThread confirmThread = new ConfirmThread(msgId);
        new Thread(confirmThread).start();
        MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");
        return true;
    }

	public boolean sendMessageToMult(String jid, String body, String msgId,
			EmChatInterface ChatInterfaceFeedback, int reSend) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		CHATINFO chatinfo = mapChatinfos.get(jid);

		if (chatinfo == null) {
			chatinfo = createUserChat(jid, ChatInterfaceFeedback);
		}

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setSeqId(msgId);
		msg.setBody(body);
		// Type groupchat but with no explicit recipient; the message goes wherever the chat for
		// jid is addressed.
		msg.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = jid;
		confirm.reSend = reSend;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();
		MobclickAgent.onEvent(EmMainActivity.instance, "send_message");
		return true;
	}

	public boolean sendPicMessageToMult(String jid, String body,
			String picServer, String msgId,
			EmChatInterface ChatInterfaceFeedback, int reSend) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		CHATINFO chatinfo = mapChatinfos.get(jid);

		if (chatinfo == null) {
			chatinfo = createUserChat(jid, ChatInterfaceFeedback);
		}

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setSeqId(msgId);
		msg.setBody(body);
		msg.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
		msg.setpicserver(picServer);
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = jid;
		confirm.reSend = reSend;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();
		MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");
		return true;
	}

	/**
	 * Replaces any existing item for guid with a new one that carries only topic and guid.
	 */
	public void addDiscussGuid(String guid, String name) {
		discussguids.add(guid);
		EmDiscussItem item = new EmDiscussItem();
		item.topic = name;
		item.guid = guid;
		mapDiscuss.put(guid, item);
	}

	/**
	 * Only the guid set is cleared; mapDiscuss keeps its items.
	 */
	public void clearDiscussGuids() {
		discussguids.clear();
	}

	/**
	 * Appends every stored session to itemsseesion and counts those with unread messages. Neither
	 * the list nor newsession is reset here, so calling this again adds the sessions a second
	 * time.
	 */
	public void startLoadSessions() {
		EmServiceDbAdapter dbAdapter = EmServiceDbAdapter.getInstance();
		List<HashMap<String, Object>> list = dbAdapter.getSessionItems();
		for (Iterator<HashMap<String, Object>> it = list.iterator(); it
				.hasNext();) {
			HashMap<String, Object> map = it.next();
			List<EmMainActivity.CHATITEM> chatlist = new ArrayList<EmMainActivity.CHATITEM>();
			// Every session gets its own empty "chatitems" list, even when no history is loaded
			// for it.
			map.put("chatitems", chatlist);

			String jid = (String) map.get("jid");
			Date bDate = (Date) map.get("BeginDate");
			Date eDate = (Date) map.get("Date");
			Calendar cBegin = Calendar.getInstance();
			cBegin.setTime(bDate);
			Calendar cEnd = Calendar.getInstance();
			cEnd.setTime(eDate);
			EmMainActivity.RECORDTYPE chattype = (EmMainActivity.RECORDTYPE) map.get("chattype");
			if (chattype == EmMainActivity.RECORDTYPE.SMS) {
				// For SMS sessions the id is the jid itself.
				map.put("id", jid);
			}

			// Only SMS sessions load history here; other types keep an empty list.
			if (chattype == EmMainActivity.RECORDTYPE.SMS) {// 不是联系人才需要装载
				List<EmContactChatView.ITEMRECORD> chathistory;
				chathistory = dbAdapter.getChatHistoryByJid(jid, "asc");// Precondition:order by 返回的list是正序的
				for (Iterator<EmContactChatView.ITEMRECORD> it2 = chathistory.iterator(); it2
						.hasNext();) {
					EmContactChatView.ITEMRECORD rec = it2.next();
					EmMainActivity.CHATITEM item = new EmMainActivity.CHATITEM();
					item.role = rec.role.ordinal();

					if (chattype != EmMainActivity.RECORDTYPE.PERSON && chattype != EmMainActivity.RECORDTYPE.SMS) {
						item.chatjid = rec.chatjid;
						item.name = rec.somebody;
					}
					item.c = rec.c;
					item.jid = jid;
					item.type = chattype;
					item.msg = rec.text;
					// keep at most the last 50 history items
					while (chatlist.size() >= 50) {
						// Trimming from the front keeps the newest 50 only because the history is
						// read ascending.
						chatlist.remove(0);
					}
					chatlist.add(item);
				}
			}
			// "msgnum" must be present; a missing value throws when unboxed.
			if ((Integer) map.get("msgnum") > 0) {
				newsession++;
			}
			itemsseesion.add(map);
		}

		EmMainActivity.SessionCompare comp = new EmMainActivity.SessionCompare();
		// Sorting runs once after all sessions are appended.
		Collections.sort(itemsseesion, comp);
	}
}
