// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smackx.packet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A vCard (vcard-temp) with the app's extra fields.
 *
 * Wire form (standard parts as in vcard-temp):
 * <pre>
 * &lt;vCard xmlns='vcard-temp'&gt;
 *  &lt;NICKNAME/&gt; &lt;EMAIL&gt;&lt;INTERNET/&gt;&lt;WORK/&gt;&lt;USERID/&gt;&lt;/EMAIL&gt; &lt;ORG&gt;&lt;ORGNAME/&gt;&lt;ORGUNIT/&gt;&lt;/ORG&gt;
 *  &lt;TITLE/&gt; &lt;DESC/&gt; (getDescription, the signature)
 *  &lt;TEL&gt;&lt;WORK/&gt;&lt;VOICE/&gt;&lt;NUMBER/&gt;&lt;/TEL&gt; &lt;TEL&gt;&lt;WORK/&gt;&lt;CELL/&gt;&lt;NUMBER/&gt;&lt;/TEL&gt;
 *  &lt;PHOTO&gt;&lt;TYPE&gt;image/jpeg&lt;/TYPE&gt;&lt;BINVAL&gt;base64&lt;/BINVAL&gt;&lt;/PHOTO&gt;
 * </pre>
 * The app's extras are plain child elements of {@code <vCard>} with the names of protocol.md §4.3:
 * {@code <pic_ver>} (avatar version), {@code <company>}, {@code <employeeNum>}, {@code <leader>},
 * {@code <uid>} (getUidString) and {@code <friendOutEnable>} ("false" blocks adding friends).
 * Element names are read without regard to case.
 */
public class VCard extends IQ {

	private static final ExecutorService asyncLoader = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "VCard loader");
			t.setDaemon(true);
			return t;
		}
	});

	private String nickName;
	private String emailWork;
	private String organization;
	private String organizationUnit;
	private String title;
	private String description;
	private final Map<String, String> workPhones = new HashMap<String, String>();
	private String photoBinval;
	private String pic_ver;
	private String company;
	private String employeeNum;
	private String leader;
	private String uidString;
	private String friendOutEnable;

	public VCard() {
	}

	/** Told of the vCard that AsyncLoad asked for (null on error or timeout). */
	public interface GetVCardInfoInterface {
		void GetVCardInfo(VCard vcard);
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getEmailWork() {
		return emailWork;
	}

	public void setEmailWork(String emailWork) {
		this.emailWork = emailWork;
	}

	public String getOrganizationUnit() {
		return organizationUnit;
	}

	public void setOrganizationUnit(String organizationUnit) {
		this.organizationUnit = organizationUnit;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** A work phone by kind ("VOICE", "CELL"). */
	public String getPhoneWork(String phoneType) {
		return workPhones.get(phoneType);
	}

	public void setPhoneWork(String phoneType, String phoneNum) {
		workPhones.put(phoneType, phoneNum);
	}

	public void setAvatar(byte[] bytes) {
		photoBinval = bytes == null ? null : StringUtils.encodeBase64(bytes);
	}

	/** Stores base64 avatar text as it is. */
	public void setAvatarWithoutEncode(String base64) {
		photoBinval = base64;
	}

	public String getPic_ver() {
		return pic_ver;
	}

	public void setPic_ver(String pic_ver) {
		this.pic_ver = pic_ver;
	}

	public String getCompany() {
		return company;
	}

	public String getEmployeeNum() {
		return employeeNum;
	}

	public String getLeader() {
		return leader;
	}

	public String getUidString() {
		return uidString;
	}

	public String getFriendOutEnable() {
		return friendOutEnable;
	}

	/**
	 * Sends a get for jid's vCard and returns at once; the reply is given to cb on another thread,
	 * with its from set to jid (null on error or timeout).
	 */
	public void AsyncLoad(final Connection connection, final String jid, final GetVCardInfoInterface cb)
			throws XMPPException {
		setTo(jid);
		setType(IQ.Type.GET);
		final PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
		connection.sendPacket(this);
		asyncLoader.execute(new Runnable() {
			public void run() {
				IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
				collector.cancel();
				VCard card = null;
				if (result instanceof VCard && result.getType() != IQ.Type.ERROR) {
					card = (VCard) result;
					card.setFrom(jid);
				}
				if (cb != null) {
					cb.GetVCardInfo(card);
				}
			}
		});
	}

	/** Gets jid's vCard and waits for it. */
	public VCard load(Connection connection, String jid) throws XMPPException {
		// The connection is not checked for authentication here, unlike Smack, whose load throws
		// when it is not authenticated. This object is also not filled from the reply: the reply
		// comes back as a separate VCard, while Smack's load copies the reply's fields into this
		// one and returns nothing.
		setTo(jid);
		setType(IQ.Type.GET);
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
		connection.sendPacket(this);
		IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (result == null) {
			throw new XMPPException("Timeout getting VCard information");
		}
		if (result.getError() != null) {
			throw new XMPPException(result.getError());
		}
		if (!(result instanceof VCard)) {
			throw new XMPPException("No VCard in the reply");
		}
		result.setFrom(jid);
		return (VCard) result;
	}

	private static void element(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append("<").append(name).append(">").append(StringUtils.escapeForXML(value))
					.append("</").append(name).append(">");
		}
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<vCard xmlns=\"vcard-temp\">");
		element(buf, "NICKNAME", nickName);
		if (emailWork != null) {
			buf.append("<EMAIL><INTERNET/><WORK/>");
			element(buf, "USERID", emailWork);
			buf.append("</EMAIL>");
		}
		if (organization != null || organizationUnit != null) {
			buf.append("<ORG>");
			element(buf, "ORGNAME", organization);
			element(buf, "ORGUNIT", organizationUnit);
			buf.append("</ORG>");
		}
		element(buf, "TITLE", title);
		element(buf, "DESC", description);
		for (Map.Entry<String, String> phone : workPhones.entrySet()) {
			if (phone.getValue() != null) {
				buf.append("<TEL><WORK/><").append(phone.getKey()).append("/>");
				element(buf, "NUMBER", phone.getValue());
				buf.append("</TEL>");
			}
		}
		if (photoBinval != null) {
			buf.append("<PHOTO><TYPE>image/jpeg</TYPE>");
			element(buf, "BINVAL", photoBinval);
			buf.append("</PHOTO>");
		}
		element(buf, "pic_ver", pic_ver);
		element(buf, "company", company);
		element(buf, "employeeNum", employeeNum);
		element(buf, "leader", leader);
		element(buf, "uid", uidString);
		element(buf, "friendOutEnable", friendOutEnable);
		buf.append("</vCard>");
		return buf.toString();
	}

	/** The library's vCard parser. */
	public static class Provider implements IQProvider {
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			VCard card = new VCard();
			int depth = parser.getDepth();
			while (PacketParserUtils.nextChild(parser, depth)) {
				String name = parser.getName().toUpperCase();
				if (name.equals("EMAIL")) {
					parseEmail(card, parser);
				} else if (name.equals("ORG")) {
					parseOrg(card, parser);
				} else if (name.equals("TEL")) {
					parseTel(card, parser);
				} else if (name.equals("PHOTO")) {
					parsePhoto(card, parser);
				} else {
					String text = PacketParserUtils.readText(parser);
					if (name.equals("NICKNAME")) {
						card.nickName = text;
					} else if (name.equals("TITLE")) {
						card.title = text;
					} else if (name.equals("DESC")) {
						card.description = text;
					} else if (name.equals("PIC_VER")) {
						card.pic_ver = text;
					} else if (name.equals("COMPANY")) {
						card.company = text;
					} else if (name.equals("EMPLOYEENUM")) {
						card.employeeNum = text;
					} else if (name.equals("LEADER")) {
						card.leader = text;
					} else if (name.equals("UID")) {
						card.uidString = text;
					} else if (name.equals("FRIENDOUTENABLE")) {
						card.friendOutEnable = text;
					}
				}
			}
			return card;
		}

		private static void parseEmail(VCard card, XmlPullParser parser) throws Exception {
			boolean work = false;
			String userid = null;
			int depth = parser.getDepth();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
					break;
				}
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName().toUpperCase();
					if (name.equals("WORK")) {
						work = true;
					} else if (name.equals("USERID")) {
						userid = PacketParserUtils.readText(parser);
					}
				}
			}
			if (work && userid != null) {
				card.emailWork = userid;
			}
		}

		private static void parseOrg(VCard card, XmlPullParser parser) throws Exception {
			int depth = parser.getDepth();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
					break;
				}
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName().toUpperCase();
					if (name.equals("ORGNAME")) {
						card.organization = PacketParserUtils.readText(parser);
					} else if (name.equals("ORGUNIT")) {
						card.organizationUnit = PacketParserUtils.readText(parser);
					}
				}
			}
		}

		private static void parseTel(VCard card, XmlPullParser parser) throws Exception {
			boolean work = false;
			String kind = null;
			String number = null;
			int depth = parser.getDepth();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
					break;
				}
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName().toUpperCase();
					if (name.equals("WORK")) {
						work = true;
					} else if (name.equals("NUMBER")) {
						number = PacketParserUtils.readText(parser);
					} else if (!name.equals("HOME")) {
						kind = name;
					}
				}
			}
			if (work && kind != null) {
				card.workPhones.put(kind, number);
			}
		}

		private static void parsePhoto(VCard card, XmlPullParser parser) throws Exception {
			int depth = parser.getDepth();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
					break;
				}
				if (event == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("BINVAL")) {
					card.photoBinval = PacketParserUtils.readText(parser);
				}
			}
		}
	}
}
