// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.packet;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A message stanza with the app's extra fields.
 *
 * <h3>Wire encoding of the extras (protocol.md §3.2; the IM server stand-in uses the same)</h3>
 * Every scalar extra is an attribute of {@code <message>}, written only when set (strings non-null,
 * booleans as "true" when true, ints when not 0), named:
 * <pre>
 *  seqid guid date mtime(getTimeMillisecond) confirm(isConfirmed/setConfirmMsg) withdraw
 *  picserver fromnick nickname nickjid memberrole groupaction
 *  groupend newname newpublic (getGroupHasNewName/HasNewPublic = attribute present)
 *  sessionname atinfo calltype callstate callduration
 *  fileid fileport(int) filesize filetype fileversion audiolen(int, getAudio_length) filedomain
 *  invitejid invitename invitestatus comment
 *  smsid src_mobile dst_mobilelist time report
 *  sender oaname oaurl title pushmail mailfrom
 *  appid apppw url domain uac yunappbuttonid opdata
 * </pre>
 * Booleans are read as true for "true" or "1". The structured parts are child elements:
 * <pre>
 *  &lt;echodata componentid='' notifyuserid='' attendeeuserid='' notifiyauthid='' function=''&gt;BODY&lt;/echodata&gt;
 *      (getEchodataBody = the text; the other attributes only when set)
 *  &lt;buttons&gt;&lt;button id='' cmd='' param='' name='' optype='' outstand='' url='' errurl='' opdata='' uac=''&gt;
 *      &lt;resource type=''/&gt;&lt;/button&gt;...&lt;/buttons&gt;   (buttonList, in document order)
 * </pre>
 * On reading, the echodata and button fields are also taken from child elements of the same
 * (lowercase) names. Standard children: subject, body, thread, error; others are extensions.
 * The type attribute carries {@link Type#name()} and is left out for {@code normal}.
 */
public class Message extends Packet {

	private Type type = Type.normal;
	private String subject = null;
	private String body = null;
	private String thread = null;
	private Echodata echodata = null;

	public List<EmButton> buttonList = null;

	private String seqId;
	private String guid;
	private String date;
	private String timeMillisecond;
	private String picserver;
	private String fromnick;
	private String nickName;
	private String nickJid;
	private String memberRole;
	private String groupAction;
	private String groupNewName;
	private String groupNewPublic;
	private String sessionName;
	private String atInfoString;
	private String callType;
	private String callState;
	private String callDuration;
	private String fileid;
	private String filesize;
	private String filetype;
	private String fileversion;
	private String filedomain;
	private String inviteJid;
	private String inviteName;
	private String inviteStatus;
	private String comment;
	public String smsid;
	public String src_mobile;
	public String dst_mobilelist;
	public String time;
	public String report;
	private String sender;
	private String oaname;
	private String oaurl;
	public String title;
	private String mailFrom;
	private String appid;
	private String apppw;
	private String url;
	private String domain;
	private String uac;
	private String yunAppButtonId;
	private String opData;
	private boolean confirmed;
	private boolean withdraw;
	private boolean groupEnd;
	private boolean pushMail;
	private int fileport;
	private int audio_length;

	public Message() {
	}

	public Message(String to, Type type) {
		setTo(to);
		setType(type);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		if (type == null) {
			throw new IllegalArgumentException("Type cannot be null.");
		}
		this.type = type;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	public void setEchodata(Echodata echodata) {
		this.echodata = echodata;
	}

	public String getEchodataBody() {
		return echodata == null ? null : echodata.getEchodataBody();
	}

	public void setEchodataBody(String body) {
		if (echodata == null) {
			echodata = new Echodata();
		}
		echodata.setEchodataBody(body);
	}

	public boolean getGroupHasNewName() {
		return groupNewName != null;
	}

	public boolean getGroupHasNewPublic() {
		return groupNewPublic != null;
	}

	public String getSeqId() {
		return seqId;
	}

	public void setSeqId(String seqId) {
		this.seqId = seqId;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getDate() {
		return date;
	}

	public String getTimeMillisecond() {
		return timeMillisecond;
	}

	public String getpicserver() {
		return picserver;
	}

	public void setpicserver(String picserver) {
		this.picserver = picserver;
	}

	public String getFromnick() {
		return fromnick;
	}

	public void setFromnick(String fromnick) {
		this.fromnick = fromnick;
	}

	public String getNickName() {
		return nickName;
	}

	public String getNickJid() {
		return nickJid;
	}

	public String getMemberRole() {
		return memberRole;
	}

	public String getGroupAction() {
		return groupAction;
	}

	public String getGroupNewName() {
		return groupNewName;
	}

	public String getGroupNewPublic() {
		return groupNewPublic;
	}

	public String getSessionName() {
		return sessionName;
	}

	public String getAtInfoString() {
		return atInfoString;
	}

	public void setAtInfoString(String atInfoString) {
		this.atInfoString = atInfoString;
	}

	public String getCallType() {
		return callType;
	}

	public String getCallState() {
		return callState;
	}

	public void setCallState(String callState) {
		this.callState = callState;
	}

	public String getCallDuration() {
		return callDuration;
	}

	public void setCallDuration(String callDuration) {
		this.callDuration = callDuration;
	}

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public void setFileversion(String fileversion) {
		this.fileversion = fileversion;
	}

	public void setFiledomain(String filedomain) {
		this.filedomain = filedomain;
	}

	public String getInviteJid() {
		return inviteJid;
	}

	public void setInviteJid(String inviteJid) {
		this.inviteJid = inviteJid;
	}

	public String getInviteName() {
		return inviteName;
	}

	public void setInviteName(String inviteName) {
		this.inviteName = inviteName;
	}

	public String getInviteStatus() {
		return inviteStatus;
	}

	public void setInviteStatus(String inviteStatus) {
		this.inviteStatus = inviteStatus;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getSender() {
		return sender;
	}

	public String getOaname() {
		return oaname;
	}

	public String getOaurl() {
		return oaurl;
	}

	public String getTitle() {
		return title;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public String getAppid() {
		return appid;
	}

	public String getApppw() {
		return apppw;
	}

	public String getUrl() {
		return url;
	}

	public String getDomain() {
		return domain;
	}

	public String getUac() {
		return uac;
	}

	public void setYunAppButtonId(String yunAppButtonId) {
		this.yunAppButtonId = yunAppButtonId;
	}

	public void setOpData(String opData) {
		this.opData = opData;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmMsg(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public boolean isWithdraw() {
		return withdraw;
	}

	public void setWithdraw(boolean withdraw) {
		this.withdraw = withdraw;
	}

	public boolean getGroupEnd() {
		return groupEnd;
	}

	public boolean getPushMail() {
		return pushMail;
	}

	public int getFileport() {
		return fileport;
	}

	public void setFileport(int fileport) {
		this.fileport = fileport;
	}

	public int getAudio_length() {
		return audio_length;
	}

	public void setAudio_length(int audio_length) {
		this.audio_length = audio_length;
	}

	/**
	 * Sets the extra named by a {@code <message>} attribute (see the class comment).
	 *
	 * @return false when the name is not one of the extras
	 */
	public boolean setExtraAttribute(String name, String value) {
		if ("seqid".equals(name)) {
			seqId = value;
		} else if ("guid".equals(name)) {
			guid = value;
		} else if ("date".equals(name)) {
			date = value;
		} else if ("mtime".equals(name)) {
			timeMillisecond = value;
		} else if ("picserver".equals(name)) {
			picserver = value;
		} else if ("fromnick".equals(name)) {
			fromnick = value;
		} else if ("nickname".equals(name)) {
			nickName = value;
		} else if ("nickjid".equals(name)) {
			nickJid = value;
		} else if ("memberrole".equals(name)) {
			memberRole = value;
		} else if ("groupaction".equals(name)) {
			groupAction = value;
		} else if ("newname".equals(name)) {
			groupNewName = value;
		} else if ("newpublic".equals(name)) {
			groupNewPublic = value;
		} else if ("sessionname".equals(name)) {
			sessionName = value;
		} else if ("atinfo".equals(name)) {
			atInfoString = value;
		} else if ("calltype".equals(name)) {
			callType = value;
		} else if ("callstate".equals(name)) {
			callState = value;
		} else if ("callduration".equals(name)) {
			callDuration = value;
		} else if ("fileid".equals(name)) {
			fileid = value;
		} else if ("filesize".equals(name)) {
			filesize = value;
		} else if ("filetype".equals(name)) {
			filetype = value;
		} else if ("fileversion".equals(name)) {
			fileversion = value;
		} else if ("filedomain".equals(name)) {
			filedomain = value;
		} else if ("invitejid".equals(name)) {
			inviteJid = value;
		} else if ("invitename".equals(name)) {
			inviteName = value;
		} else if ("invitestatus".equals(name)) {
			inviteStatus = value;
		} else if ("comment".equals(name)) {
			comment = value;
		} else if ("smsid".equals(name)) {
			smsid = value;
		} else if ("src_mobile".equals(name)) {
			src_mobile = value;
		} else if ("dst_mobilelist".equals(name)) {
			dst_mobilelist = value;
		} else if ("time".equals(name)) {
			time = value;
		} else if ("report".equals(name)) {
			report = value;
		} else if ("sender".equals(name)) {
			sender = value;
		} else if ("oaname".equals(name)) {
			oaname = value;
		} else if ("oaurl".equals(name)) {
			oaurl = value;
		} else if ("title".equals(name)) {
			title = value;
		} else if ("mailfrom".equals(name)) {
			mailFrom = value;
		} else if ("appid".equals(name)) {
			appid = value;
		} else if ("apppw".equals(name)) {
			apppw = value;
		} else if ("url".equals(name)) {
			url = value;
		} else if ("domain".equals(name)) {
			domain = value;
		} else if ("uac".equals(name)) {
			uac = value;
		} else if ("yunappbuttonid".equals(name)) {
			yunAppButtonId = value;
		} else if ("opdata".equals(name)) {
			opData = value;
		} else if ("confirm".equals(name)) {
			confirmed = isTrue(value);
		} else if ("withdraw".equals(name)) {
			withdraw = isTrue(value);
		} else if ("groupend".equals(name)) {
			groupEnd = isTrue(value);
		} else if ("pushmail".equals(name)) {
			pushMail = isTrue(value);
		} else if ("fileport".equals(name)) {
			fileport = toInt(value);
		} else if ("audiolen".equals(name)) {
			audio_length = toInt(value);
		} else {
			return false;
		}
		return true;
	}

	private static boolean isTrue(String value) {
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static void attr(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
		}
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder("<message");
		buf.append(addressAttributes());
		if (type != Type.normal) {
			buf.append(" type=\"").append(type.name()).append("\"");
		}
		attr(buf, "seqid", seqId);
		attr(buf, "guid", guid);
		attr(buf, "date", date);
		attr(buf, "mtime", timeMillisecond);
		attr(buf, "picserver", picserver);
		attr(buf, "fromnick", fromnick);
		attr(buf, "nickname", nickName);
		attr(buf, "nickjid", nickJid);
		attr(buf, "memberrole", memberRole);
		attr(buf, "groupaction", groupAction);
		attr(buf, "newname", groupNewName);
		attr(buf, "newpublic", groupNewPublic);
		attr(buf, "sessionname", sessionName);
		attr(buf, "atinfo", atInfoString);
		attr(buf, "calltype", callType);
		attr(buf, "callstate", callState);
		attr(buf, "callduration", callDuration);
		attr(buf, "fileid", fileid);
		attr(buf, "filesize", filesize);
		attr(buf, "filetype", filetype);
		attr(buf, "fileversion", fileversion);
		attr(buf, "filedomain", filedomain);
		attr(buf, "invitejid", inviteJid);
		attr(buf, "invitename", inviteName);
		attr(buf, "invitestatus", inviteStatus);
		attr(buf, "comment", comment);
		attr(buf, "smsid", smsid);
		attr(buf, "src_mobile", src_mobile);
		attr(buf, "dst_mobilelist", dst_mobilelist);
		attr(buf, "time", time);
		attr(buf, "report", report);
		attr(buf, "sender", sender);
		attr(buf, "oaname", oaname);
		attr(buf, "oaurl", oaurl);
		attr(buf, "title", title);
		attr(buf, "mailfrom", mailFrom);
		attr(buf, "appid", appid);
		attr(buf, "apppw", apppw);
		attr(buf, "url", url);
		attr(buf, "domain", domain);
		attr(buf, "uac", uac);
		attr(buf, "yunappbuttonid", yunAppButtonId);
		attr(buf, "opdata", opData);
		if (confirmed) {
			attr(buf, "confirm", "true");
		}
		if (withdraw) {
			attr(buf, "withdraw", "true");
		}
		if (groupEnd) {
			attr(buf, "groupend", "true");
		}
		if (pushMail) {
			attr(buf, "pushmail", "true");
		}
		if (fileport != 0) {
			attr(buf, "fileport", String.valueOf(fileport));
		}
		if (audio_length != 0) {
			attr(buf, "audiolen", String.valueOf(audio_length));
		}
		buf.append(">");
		if (subject != null) {
			buf.append("<subject>").append(StringUtils.escapeForXML(subject)).append("</subject>");
		}
		if (body != null) {
			buf.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
		}
		if (thread != null) {
			buf.append("<thread>").append(StringUtils.escapeForXML(thread)).append("</thread>");
		}
		if (echodata != null) {
			buf.append("<echodata");
			attr(buf, "componentid", echodata.getComponentId());
			attr(buf, "notifyuserid", echodata.getNotifyUserId());
			attr(buf, "attendeeuserid", echodata.getAttendeeUserId());
			attr(buf, "notifiyauthid", echodata.getNotifiyAuthId());
			attr(buf, "function", echodata.getFunction());
			buf.append(">");
			if (echodata.getEchodataBody() != null) {
				buf.append(StringUtils.escapeForXML(echodata.getEchodataBody()));
			}
			buf.append("</echodata>");
		}
		if (buttonList != null) {
			buf.append("<buttons>");
			for (EmButton b : buttonList) {
				buf.append("<button");
				attr(buf, "id", b.id);
				attr(buf, "cmd", b.cmd);
				attr(buf, "param", b.param);
				attr(buf, "name", b.name);
				attr(buf, "optype", b.optype);
				attr(buf, "outstand", b.outstand);
				attr(buf, "url", b.url);
				attr(buf, "errurl", b.errurl);
				attr(buf, "opdata", b.opdata);
				attr(buf, "uac", b.uac);
				buf.append(">");
				if (b.resource != null) {
					buf.append("<resource");
					attr(buf, "type", b.resource.type);
					buf.append("/>");
				}
				buf.append("</button>");
			}
			buf.append("</buttons>");
		}
		XMPPError error = getError();
		if (error != null) {
			buf.append(error.toXML());
		}
		buf.append(getExtensionsXML());
		buf.append("</message>");
		return buf.toString();
	}

	/**
	 * Message types. The first five keep Smack's order (their ordinals are stored and sent over
	 * AIDL); the app's own types follow in a frozen order (discussion = 5). The names are the wire
	 * values of the type attribute.
	 */
	public enum Type {
		normal, chat, groupchat, headline, error, discussion, call, friend, yunapp;

		/**
		 * Names are matched ignoring case here, and null or an unknown name gives normal; Smack
		 * 3.x's own Message.Type.fromString calls valueOf instead, so there only the exact
		 * lower-case name matches, while anything else, null included, also falls back to normal.
		 */
		public static Type fromString(String name) {
			if (name != null) {
				for (Type t : values()) {
					if (t.name().equalsIgnoreCase(name)) {
						return t;
					}
				}
			}
			return normal;
		}
	}
}
