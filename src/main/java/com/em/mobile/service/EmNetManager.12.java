package com.em.mobile.service;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.packet.EMGroup;
import com.em.mobile.packet.Em95040;
import com.em.mobile.packet.EmAppSession;
import com.em.mobile.packet.EmAppType;
import com.em.mobile.packet.EmAudioSession;
import com.em.mobile.packet.EmCallPolicy;
import com.em.mobile.packet.EmCompanyName;
import com.em.mobile.packet.EmConferenceinfo;
import com.em.mobile.packet.EmConfig;
import com.em.mobile.packet.EmMail;
import com.em.mobile.packet.EmMeeting;
import com.em.mobile.packet.EmMessageRoaming;
import com.em.mobile.packet.EmMtpyInfo;
import com.em.mobile.packet.EmResourceManagement;
import com.em.mobile.packet.EmSaas;
import com.em.mobile.packet.EmSession;
import com.em.mobile.packet.EmSessionCleanIQ;
import com.em.mobile.packet.EmSessionListIQ;
import com.em.mobile.packet.EmSipRegistration;
import com.em.mobile.packet.EmSyncMessageIQ;
import com.em.mobile.packet.SessionDeleteIQ;
import com.em.mobile.service.aidl.EmMultChatInterface;
import com.em.mobile.service.aidl.EmSaasInterface;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import java.util.HashMap;
import java.util.List;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EmNetManager implements ConnectionListener, Roster.LoginConflict, InvitationListener, RosterListener, VCard.GetVCardInfoInterface,
		MessageListener, ChatManagerListener, PacketListener {

	private static final String TAG = EmNetManager.class.getSimpleName();

	EmSaasInterface emSaasInterface;

	HashMap<String, List<EmMultChatInterface>> mapMultChatInterfaces = new HashMap<String, List<EmMultChatInterface>>();
	String name;

	/**
	 * Parses the global configuration IQ. Children in the "net263:global:cfg" namespace carry
	 * values as child elements; any other namespace uses the older form, where an Item carries its
	 * values as attributes.
	 */
	private class SaasParser implements IQProvider {

		public EmCompanyName parseIQ(XmlPullParser parser) throws Exception {
			EmConfig item = null;
			EmCompanyName company = new EmCompanyName();

			boolean done = false;
			EmCompanyName companyName = null;

			// Each pass advances before checking, so the start tag the parser is on when called is
			// never matched here; the loop ends only at the closing "query".
			int eventType = parser.getEventType();
			do {
				try {
					eventType = parser.next();
				} catch (XmlPullParserException e) {
					throw e;
				}

				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					String namespace = parser.getNamespace();
					// Group and discussion limits are kept only while the matching block is open:
					// "groupusermax" counts only after "groupcfg", and "discussionusermax" only
					// after "discussioncfg".
					if ("net263:global:cfg".equals(namespace)) {
						if (elementName.equals("groupcfg")) {
							item = new EmConfig();
							item.appType = "groupcfg";
						} else if (elementName.equals("groupusermax")) {
							if (item != null && "groupcfg".equals(item.appType)) {
								item.usermax = parser.nextText();
							}
						} else if (elementName.equals("discussioncfg")) {

							item = new EmConfig();
							item.appType = "discussioncfg";
						} else if (elementName.equals("discussionusermax")) {
							if (item != null && "discussioncfg".equals(item.appType)) {
								item.usermax = parser.nextText();
							}
						} else if (elementName.equals("creategroupmax")) {
							if (item != null && "groupcfg".equals(item.appType)) {
								String s = parser.nextText();
								item.createmax = s;
							}
						} else if (elementName.equals("joinedgroupmax")) {
							if (item != null && "groupcfg".equals(item.appType)) {
								String s = parser.nextText();
								item.joinedmax = s;
							}
						} else if (elementName.equals("company")) {
							company.setCompanyName(parser.nextText());
						} else if (elementName.equals("DomainServer")) {
							company.setDomainServer(parser.nextText());
						} else if (elementName.equals("Domaintype")) {
							// Integer.parseInt throws NumberFormatException on empty or
							// non-numeric text, and it escapes parseIQ.
							company.setDomaintype(Integer.parseInt(parser.nextText()));
						} else if (elementName.equals("Item")) {
							// Each Item starts a new config entry and a new holder for name, type
							// and URL. The tags that follow fill both, and are ignored while no
							// Item is open.
							companyName = new EmCompanyName();
							item = new EmConfig();
						} else if (elementName.equals("name")) {
							if (null != companyName) {
								companyName.appName = parser.nextText();

								item.name = companyName.appName;
							}
						} else if (elementName.equals("apptype")) {
							if (null != companyName) {
								companyName.appType = parser.nextText();

								item.appType = companyName.appType;
							}
						} else if (elementName.equals("appurl")) {
							if (null != companyName) {
								companyName.appUrl = parser.nextText();

								item.appurl = companyName.appUrl;
							}
						} else if (elementName.equals("AppDesc")) {
							if (null != companyName) {
								item.AppDesc = parser.nextText();
							}
						}
					} else {
						if (elementName.equals("company")) {
							company.setCompanyName(parser.nextText());
						} else if (elementName.equals("DomainServer")) {
							company.setDomainServer(parser.nextText());
						} else if (elementName.equals("Domaintype")) {
							company.setDomaintype(Integer.parseInt(parser.nextText()));
						} else if (elementName.equals("Item")) {
							// 旧格式：配置项写在Item的属性中
							String itemName = parser.getAttributeValue("", "name");
							String itemType = parser.getAttributeValue("", "apptype");
							String itemUrl = parser.getAttributeValue("", "appurl");
							String itemDesc = parser.getAttributeValue("", "AppDesc");
							item.appType = itemType;
							item.AppDesc = itemDesc;
							item.name = itemName;
							item.appurl = itemUrl;

							// For a mail item, the name begins with "WM" or is "EMA", and the type
							// is "wm" or "ema"; its "url" attribute becomes the mail URL.
							if (null != itemName && (itemName.startsWith("WM") || itemName.equals("EMA"))
									&& (itemType.equals("wm") || itemType.equals("ema"))) {
								company.setMailUrl(parser.getAttributeValue("", "url"));
							}

							if (null != itemType) {
								if (itemType.equals("PCLOUD_BALANCE")) {
									company.url_pcloud_balance = parser.getAttributeValue("", "url");
								} else if (itemType.equals("BIND95")) {
									company.url_bind95 = parser.getAttributeValue("", "url");
								} else if (itemType.equals("APP_BUYNUMBER")) {
									company.url_app_buynumber = parser.getAttributeValue("", "url");
								} else if (itemType.equals("95040-DETAIL")) {
									company.url_95040_detail = parser.getAttributeValue("", "url");
								} else if (itemType.equals("APP_PHONEMEETING")) {
									company.conferenceUrl = parser.getAttributeValue("", "url");
								}
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String elementName = parser.getName();
					String namespace = parser.getNamespace();
					if ("net263:global:cfg".equals(namespace)
							&& (elementName.equals("groupcfg") || elementName.equals("discussioncfg"))) {

						// The open block is added once at its closing tag and then cleared. Limit
						// tags after that are dropped until the next block opens.
						if (company.configList != null && item != null) {
							if ("groupcfg".equals(item.appType) || elementName.equals("discussioncfg")) {

								company.configList.add(item);
								item = null;
							}
						}
					} else if ("net263:global:cfg".equals(namespace) && companyName != null) {

						// Per-type settings are applied when the Item closes, so name, apptype and
						// appurl are all read by then, whatever their order inside the Item.
						if (elementName.equals("Item")) {
							String type1 = companyName.appType;

							if (company.configList != null) {
								company.configList.add(item);
								item = null;
							}

							// 如果此配置项为WM或者EMA应用
							if (null != companyName.appName && (companyName.appName.startsWith("WM") || companyName.appName.equals("EMA"))
									&& (companyName.appType.equals("wm") || companyName.appType.equals("ema"))) {
								company.setMailUrl(companyName.appUrl);
							}

							if (null != type1) {
								if (type1.equals("PCLOUD_BALANCE")) {
									// 如果apptype为PCLOUD_BALANCE则此url为获取话费余额的url地址
									company.url_pcloud_balance = companyName.appUrl;
								} else if (type1.equals("BIND95")) {
									// 如果apptype为BIND95则此url为虚拟号码绑定的url地址
									company.url_bind95 = companyName.appUrl;
								} else if (type1.equals("APP_BUYNUMBER")) {
									// 如果apptype为APP_BUYNUMBER则此url为网络购号的url地址
									company.url_app_buynumber = companyName.appUrl;
								} else if (type1.equals("95040-DETAIL")) {
									// 如果apptype为95040-DETAIL则此url为获取呼叫记录的url地址
									company.url_95040_detail = companyName.appUrl;
								} else if (type1.equals("APP_PHONEMEETING")) {
									// 如果apptype为APP_PHONEMEETING则此url为电话会议的url地址
									company.conferenceUrl = companyName.appUrl;
								} else if (type1.equals("HEAD_PHOTO")) {
									// 如果apptype为HEAD_PHOTO则此url为上传个人头像的url地址
									company.url_head_photo = companyName.appUrl;
									// The head-photo URL is also saved to user settings under
									// "header_server", so it is kept beyond this IQ.
									EmChatHistoryDbAdapter
											.getInstance()
											.updateUserSettings("header_server",
													company.url_head_photo);
								} else if (type1.equals("CONF_DETAIL")) {
									// 如果apptype为CONF_DETAIL则此url为会议详情的url地址
									company.url_conference_detail = companyName.appUrl;
								} else if (type1.equals("OFFLINE_PASSWD")) {
									// An empty value leaves the stored offline password as it was.
									if (!TextUtils.isEmpty(companyName.appUrl)) {
										IndividualSetting.setCurrentEmsPwd(companyName.appUrl);
									}
								} else if (type1.equals("OFFLINE_ADDRESS")) {
									Log.d(TAG, "OFFLINE_ADDRESS : " + companyName.appUrl);
									if (!TextUtils.isEmpty(companyName.appUrl)) {
										String[] split = companyName.appUrl.split(":");
										if (split != null && split.length > 1) {
											IndividualSetting.setOfflineServerPort(split[1]);
											IndividualSetting.setOfflineServer(split[0]);
										}
									}
								} else if (type1.equals("MOD_PASSWD")) {
									EmChatHistoryDbAdapter.getInstance().updateUserSettings("key_mod_pwd",
											companyName.appUrl);
								}

							}

							// Clearing the holder keeps stray name, apptype or appurl tags after
							// this Item from overwriting it.
							companyName = null;
						}

					} else if (parser.getName().equals("query")) {
						done = true;
					}
				}
			} while (!done);

			return company;
		}

	}

	/**
	 * Accepts a packet when it is an instance of any listed type, subclasses included; every other
	 * packet is rejected.
	 */
	class EmFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {

			return EmMail.class.isInstance(packet) || EmSession.class.isInstance(packet) || EmCompanyName.class.isInstance(packet)
					|| EmSaas.class.isInstance(packet) || EmMeeting.class.isInstance(packet) || EmMessageRoaming.class.isInstance(packet)
					|| EmAppSession.class.isInstance(packet) || EmAppType.class.isInstance(packet) || Em95040.class.isInstance(packet)
					|| EmMeeting.class.isInstance(packet) || EMGroup.class.isInstance(packet) || SASLMechanism.Success.class.isInstance(packet)
					|| EMDiscuss.class.isInstance(packet) || SASLMechanism.Failure.class.isInstance(packet)
					|| EmAudioSession.class.isInstance(packet) || Bind.class.isInstance(packet)
					|| EmSipRegistration.class.isInstance(packet) || EmConferenceinfo.class.isInstance(packet)
					|| EmMtpyInfo.class.isInstance(packet) || EmResourceManagement.class.isInstance(packet)
					|| EmSessionCleanIQ.class.isInstance(packet) || EmSessionListIQ.class.isInstance(packet)
					|| SessionDeleteIQ.class.isInstance(packet) || EmSyncMessageIQ.class.isInstance(packet);
		}
	}

	/**
	 * 应用列表解析eg.<query xmlns="net263:saas:list">
	 * <Item show="show" sort="1" name="xxx" url="..." apptype="" saastype="x_app"/> <Item show="show" sort="2" name="yyy" url="..."
	 * apptype="" saastype="m_app"/> </query>
	 * 
	 */

	private class AppsParser implements IQProvider {
		/**
		 * Parses the application list, in either the namespaced form with child elements or the
		 * older attribute form shown above. It reports the result to both callbacks before
		 * returning.
		 */
		public EmSaas parseIQ(XmlPullParser parser) throws Exception {
			String s = null;
			EmSaas saas = new EmSaas();
			int eventType = parser.getEventType();
			boolean done = false;

			boolean isWorkApp = false;

			CompanyApp app = null;

			do {
				// Smack calls this with the parser on the opening "query", so the first pass reads
				// its "ver" attribute before advancing. The value may be null when the attribute
				// is absent.
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals("query")) {
						String show = parser.getAttributeValue(null, "ver");
						s = show;

					}
				}
				try {
					eventType = parser.next();
				} catch (XmlPullParserException e) {
					throw e;
				}

				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					String namespace = parser.getNamespace();
					if ("net263:saas:list".equals(namespace)) {
						saas.setVersion(s);
						// Items inside a "work" element are marked as work apps until the element
						// closes.
						if (elementName.equals("work")) {
							isWorkApp = true;
						} else if (elementName.equals("Item")) {
							app = new CompanyApp();

						} else if (elementName.equals("appid")) {
							// These child tags write into the app opened by the last Item. They
							// expect an Item to be open.
							app.setAppId(parser.nextText());

						} else if (elementName.equals("apppwd")) {

							app.setApppwd(parser.nextText());
						} else if (elementName.equals("domain")) {
							app.setDomain(parser.nextText());

						} else if (elementName.equals("name")) {
							app.setName(parser.nextText());
						} else if (elementName.equals("Description")) {

							// For a work app the description text is not read; the marker replaces
							// it. The loop skips the text event that follows.
							if (isWorkApp) {
								// 工作应用以此描述作为标识
								app.setDescription("WORK_APP");
							} else {
								app.setDescription(parser.nextText());
							}

						} else if (elementName.equals("Icon")) {
							if (parser.getAttributeValue("", "type") != null) {
								app.setIconType(parser.getAttributeValue("", "type"));
							}
						} else if (elementName.equals("sort")) {
							String sort = parser.nextText();
							// Empty numeric fields keep the app's existing value. Other
							// non-numeric text makes parseInt throw.
							if (sort != null && !sort.equals("")) {
								app.setSort(Integer.parseInt(sort));
							}
						} else if (elementName.equals("show")) {
							String temshow = parser.nextText();
							if (temshow != null && !temshow.equals("")) {
								app.setShow(Integer.parseInt(temshow));
							}

						} else if (elementName.equals("appuacflag")) {
							app.setAppuacFlag(parser.nextText());
						} else if (elementName.equals("appurl")) {
							app.setUrl(parser.nextText());
						} else if (elementName.equals("appshowtype")) {
							app.setAppshowtype(parser.nextText());
						} else if (elementName.equals("awwidth")) {
							String awwidth = parser.nextText();
							if (awwidth != null && !awwidth.equals("")) {
								app.setAwwidth(Integer.parseInt(awwidth));
							}
						} else if (elementName.equals("awheigth")) {
							String awheigth = parser.nextText();
							if (awheigth != null && !awheigth.equals("")) {
								app.setAwheigth(Integer.parseInt(awheigth));
							}
						} else if (elementName.equals("sessurl")) {
							app.setSessurl(parser.nextText());
						} else if (elementName.equals("sessshowtype")) {
							app.setSessshowtype(parser.nextText());
						} else if (elementName.equals("swwidth")) {
							String swwidth = parser.nextText();
							if (swwidth != null && !swwidth.equals("")) {
								app.setSwwidth(Integer.parseInt(swwidth));
							}
						} else if (elementName.equals("swheigth")) {
							String swheigth = parser.nextText();
							if (swheigth != null && !swheigth.equals("")) {
								app.setSwheigth(Integer.parseInt(swheigth));
							}
						} else if (elementName.equals("sessuacflag")) {
							app.setSessuacflag(parser.nextText());
						}

					} else if (elementName.equals("Item")) {
						String show = parser.getAttributeValue("", "show");

						// An Item without a "show" attribute is skipped. In a do-while, continue
						// still tests the loop condition, and that is false here, so parsing goes
						// on.
						if (TextUtils.isEmpty(show))
							continue;
						if (show.equals("show")) {
							app = new CompanyApp();

							// In this form "sort" is required: a missing or non-numeric attribute
							// makes parseInt throw.
							app.setSort(Integer.parseInt(parser.getAttributeValue("", "sort")));
							app.setName(parser.getAttributeValue("", "name"));
							app.setUrl(parser.getAttributeValue("", "url"));
							app.setAppType(parser.getAttributeValue("", "apptype"));
							app.setSaasType(parser.getAttributeValue("", "saastype"));
						}

					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String elementName = parser.getName();
					if (elementName.equals("work")) {
						isWorkApp = false;
					} else if (elementName.equals("Item")) {
						// The app is added when its Item closes, after all its child tags have
						// been read.
						saas.getAppList().add(app);
					} else if (elementName.equals("query")) {

						// Both listeners receive the same list and version. Either one may be
						// null, and is then skipped.
						if (emSaasInterface != null) {
							emSaasInterface.HandleSaasResult(saas.getAppList(), saas.getVersion());
						}

						if (EmServiceDbAdapter.getInstance().saasImpl != null) {
							EmServiceDbAdapter.getInstance().saasImpl.HandleSaasResult(saas.getAppList(), saas.getVersion());
						}

						done = true;

					}

				}
			} while (!done);
			// The version is stored after the loop, so a parse that throws leaves the stored
			// version as it was.
			EmServiceSetting.getInstance().setSaasVersion(s);
			return saas;
		}
	}

	/**
	 * Plain holder for one group room entry: the room, the member jid and the nickname.
	 */
	public static class GROUPONEITEM {
		public String room;
		public String jid;
		public String nickname;
	}

	class MultChatMessageListener implements PacketListener {
		MultiUserChat user;

		public MultChatMessageListener(MultiUserChat user) {
			this.user = user;
		}

		@Override
		public void processPacket(Packet packet) {
		}
	}

	class MultUserProvider implements PacketExtensionProvider {

		@Override
		public MUCUser parseExtension(XmlPullParser parser) throws Exception {
			// Reads a MUC user extension until its closing "x". Event 2 is START_TAG and 3 is
			// END_TAG in XmlPullParser.
			MUCUser mucUser = new MUCUser();
			MUCUser.Invite invite = null;
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == 2) {
					String name = parser.getName();
					if (name.equals("invite")) {
						// "invite" and "reason" can come in either order; both fill one shared
						// Invite, which is created on first use.
						if (invite == null) {
							invite = new MUCUser.Invite();
						}
						invite.setFrom(parser.getAttributeValue("", "from"));
					} else if (name.equals("reason")) {
						if (invite == null) {
							invite = new MUCUser.Invite();
						}
						invite.setReason(parser.nextText());
					} else if (name.equals("item")) {
						// Every "item" element is passed to setItem with its affiliation, role and
						// jid.
						MUCUser.Item item = new MUCUser.Item(parser.getAttributeValue("", "affiliation"), parser.getAttributeValue("", "role"));
						item.setJid(parser.getAttributeValue("", "jid"));
						mucUser.setItem(item);
					}
				} else if (eventType == 3) {
					String name = parser.getName();
					if (name.equals("x")) {
						done = true;
					}
				}
			}
			// The invite is attached only when an invite or reason element was seen.
			if (invite != null) {
				mucUser.setInvite(invite);
			}
			return mucUser;
		}
	}

	private class CloudPolicyParser implements IQProvider {

		@Override
		public EmCallPolicy parseIQ(XmlPullParser parser) throws Exception {
			// Reads the call number and call policy up to the closing "query". If a tag repeats,
			// the last value wins.
			EmCallPolicy ecp = new EmCallPolicy(null, null);
			int eventType = parser.getEventType();

			boolean done = false;

			do {

				try {
					eventType = parser.next();
				} catch (XmlPullParserException e) {
					throw e;
				}

				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					if (elementName.equals("callnumber")) {
						ecp.callnumber = parser.nextText();
					} else if (elementName.equals("callpolicy")) {
						ecp.callpolicy = parser.nextText();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			} while (!done);

			return ecp;
		}
	}

	/**
	 * Forwards member join and leave events for one room to every interface registered for that
	 * room. All other participant events are ignored.
	 */
	class MultRosterStatus implements ParticipantStatusListener {

		MultiUserChat multchat = null;
		String room;

		public MultRosterStatus(String room, MultiUserChat multchat) {
			this.room = room;
			this.multchat = multchat;
		}

		@Override
		public void kicked(String arg0, String arg1, String arg2) {

		}

		@Override
		public synchronized void joined(String user) {

			// The role is read from the room's occupant entry for the joining user.
			Occupant occstatus = multchat.getOccupant(user);
			String role = occstatus.getRole();

			// Expects mapMultChatInterfaces to hold a list for this room.
			List<EmMultChatInterface> emlist = mapMultChatInterfaces.get(room);

			for (EmMultChatInterface emMultChatInterface : emlist) {
				try {
					// A RemoteException from one client is swallowed, so the remaining clients are
					// still notified.
					emMultChatInterface.memberStatus(room, user, true, role);
				} catch (RemoteException e) {
				}
			}
		}

		@Override
		public synchronized void left(String user) {

			List<EmMultChatInterface> emlist = mapMultChatInterfaces.get(room);

			for (EmMultChatInterface emMultChatInterface : emlist) {
				try {
					// A member who left has no role, so null is passed.
					emMultChatInterface.memberStatus(room, user, false, null);
				} catch (RemoteException e) {
				}
			}

		}

		@Override
		public void banned(String user, String arg1, String arg2) {

		}

		@Override
		public void membershipGranted(String user) {

		}

		@Override
		public void membershipRevoked(String user) {

		}

		@Override
		public void moderatorGranted(String user) {

		}

		@Override
		public void moderatorRevoked(String user) {

		}

		@Override
		public void ownershipGranted(String user) {

		}

		@Override
		public void ownershipRevoked(String user) {

		}

		@Override
		public void adminGranted(String user) {

		}

		@Override
		public void adminRevoked(String user) {

		}

		@Override
		public void voiceGranted(String user) {

		}

		@Override
		public void voiceRevoked(String user) {

		}

		@Override
		public void nicknameChanged(String arg0, String arg1) {

		}

	}
}
