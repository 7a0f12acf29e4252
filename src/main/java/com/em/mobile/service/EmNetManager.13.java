package com.em.mobile.service;
import android.os.RemoteException;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.aidl.EmMessageRoamingAIDL;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.packet.EMGroup;
import com.em.mobile.packet.EmAudioSession;
import com.em.mobile.packet.EmMeeting;
import com.em.mobile.packet.EmMessageRoaming;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmRoamingMsgsInterface;
import com.em.mobile.util.EmChatContent;
import java.util.ArrayList;
import java.util.LinkedList;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.packet.VCard;
import org.xmlpull.v1.XmlPullParser;

public class EmNetManager implements ConnectionListener, Roster.LoginConflict, InvitationListener, RosterListener,
		VCard.GetVCardInfoInterface, MessageListener, ChatManagerListener, PacketListener {
	String name;
	private EmRoamingMsgsInterface emRoamingMsgsInterface = null;
	class MeetingFilter implements PacketFilter{
		@Override
		public boolean accept(Packet packet) {
			// isInstance also accepts subclasses of EmMeeting.
			if(EmMeeting.class.isInstance(packet)){
				return true;
			}else{
				return false;
			}
		}
		
	}
	class RoamingFilter implements PacketFilter{
		@Override
		public boolean accept(Packet packet) {
			// isInstance also accepts subclasses of EmMessageRoaming.
			if(EmMessageRoaming.class.isInstance(packet))
				return true;
			else 
				return false;
		}
	}
	class RoamingResultListener implements PacketListener{

		@Override
		public void processPacket(Packet packet) {
			// Results are forwarded to the callback one message at a time. An empty EmMessage is
			// sent afterwards to mark the end of the page.
			if (packet instanceof EmMessageRoaming) {
				EmMessageRoaming mroaming = (EmMessageRoaming) packet;
				EmMessageRoamingAIDL aidlmsg = new EmMessageRoamingAIDL();
				aidlmsg.sessionType = mroaming.sessionType;
				aidlmsg.sessionId = mroaming.sessionId;
				aidlmsg.pageId = mroaming.pageId;
				aidlmsg.pageSize = mroaming.pageSize;
				aidlmsg.start = mroaming.start;
				aidlmsg.end = mroaming.end;
				aidlmsg.msgIdList = mroaming.msgIdList;
				for (org.jivesoftware.smack.packet.Message pmsg : mroaming
						.getMessageList()) {
					EmMessage message = new EmMessage();
					message.to = pmsg.getTo();
					message.seqid = pmsg.getSeqId();
					message.subject = pmsg.getSubject();
					message.title = pmsg.title;
					// The title is converted only when it is present and not empty.
					if(message.title!=null&&!message.title.equals(""))
					{
						message.title = EmChatContent.convertXmlStr(message.title);
					}
					message.name = pmsg.getNickName();
					message.setAtInfo(pmsg.getAtInfoString());
					message.from = pmsg.getFrom();
					message.time = pmsg.time;
					message.src_mobile = pmsg.src_mobile;
					// The type is sent as its enum ordinal, so reordering Message.Type changes the
					// numbers receivers see.
					message.msgtype = pmsg.getType().ordinal();
					message.guid = pmsg.getGuid();
					message.date = pmsg.getDate();
					message.body = pmsg.getBody();
					message.setSender(pmsg.getSender());
					message.setOaname(pmsg.getOaname());
					message.setOaurl(pmsg.getOaurl());
					message.fromnick = pmsg.getFromnick();
					// With no callback registered, the results are dropped. A RemoteException is
					// ignored and the loop goes on with the next message.
					if (emRoamingMsgsInterface != null) {
						try {
							emRoamingMsgsInterface.HandleOneRoamingMsgsResult(message);
						} catch (RemoteException e) {
						}
					}
				}
				if (emRoamingMsgsInterface != null) {
					try {
						emRoamingMsgsInterface
								.HandleRoamingMsgsResult(new EmMessage());
					} catch (RemoteException e) {
					}
				}
			}
		}
		
	}
	class AudioSessionProvider implements IQProvider {

		@Override
		public EmAudioSession parseIQ(XmlPullParser parser) throws Exception {
			EmAudioSession mSession = new EmAudioSession(null, null, null);
			// The provider may be entered on the jingle start tag itself, so its attributes are
			// read before the loop advances.
			if (parser.getName().equals("jingle")) {
				mSession.action = parser.getAttributeValue("", "action");
				mSession.sid = parser.getAttributeValue("", "sid");
				mSession.initiator = parser.getAttributeValue("", "initiator");
			}
			boolean done = false;
			while (!done) {
				int eventtype = parser.next();
				if (eventtype == XmlPullParser.START_TAG) {
					String namespace = parser.getName();
					if (namespace.equals("jingle")) {
						mSession.action = parser.getAttributeValue("", "action");
						mSession.sid = parser.getAttributeValue("", "sid");
						mSession.initiator = parser.getAttributeValue("", "initiator");
					} else if (namespace.equals("reason")) {
						// nextText consumes through the matching end tag, so reason and icesdp
						// never reach the end-tag branch.
						mSession.reason = parser.nextText();
					} else if (namespace.equals("icesdp")) {
						mSession.sdp = parser.nextText();
					}
				} else if (eventtype == XmlPullParser.END_TAG) {
					String sNameSpace = parser.getName();
					// Only the end of jingle finishes parsing. Other end tags are skipped.
					if (sNameSpace.equals("jingle")) {
						done = true;
					}
				}
			}
			return mSession;
		}
	}
	private class GroupInfoParser implements IQProvider {

		@Override
		public EMGroup parseIQ(XmlPullParser parser) throws Exception {
			EMGroup mGroup = new EMGroup();
			// The action and operate attributes are read from the element the parser is on when
			// called, before any next().
			String u_action = parser.getAttributeValue("", "action");
			String u_operate = parser.getAttributeValue("", "operate");
			mGroup.action = u_action;
			// Invite and remove share one invitation. If several item or group elements appear,
			// the last one wins.
			if (u_action != null && (u_action.equals("remove") || u_action.equals("invite"))) {
				mGroup.invitation = mGroup.new Invitation();
				boolean done = false;
				while (!done) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String namespace = parser.getName();
						if (namespace.equals("item")) {
							mGroup.invitation.InviteeJid = parser.getAttributeValue("", "jid");
							mGroup.invitation.InviteeNick = parser.getAttributeValue("", "nick");
							mGroup.invitation.Subscription = parser.getAttributeValue("", "subscription");
						} else if (namespace.equals("group")) {
							mGroup.invitation.GroupName = parser.getAttributeValue("", "name");
						}

					} else if (eventType == XmlPullParser.END_TAG) {
						String namespace = parser.getName();
						if (namespace.equals("query")) {
							done = true;
						}
					}
				}
			} else if (u_action.equals("configuration")) {
				EMGroup.GROUPINFO groupinfo = new EMGroup.GROUPINFO();
				String sText = null;
				mGroup.operate = u_operate;
				// The configuration reply has a single group. It is added now and filled by
				// reference while parsing.
				mGroup.GroupInfoList.add(groupinfo);
				EMGroup.Item item = null;
				boolean done = false;
				while (!done) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String namespace = parser.getName();
						if (namespace.equals("field")) {
							String method = parser.getAttributeValue("", "var");
							if (method.equals("groupuser#mobilerecvset")) {
								// The value element is expected to be the very next event after
								// its field start tag.
								parser.next();
								if (parser.getName().equals("value")) {
									sText = parser.nextText();
									// Per-user settings apply to the most recent item element. A
									// field that comes before any item is dropped.
									if (item != null) {
										item.setMsgSet(sText);
									}
								}
							} else if (method.equals("group#jointime")) {
								parser.next();
								if (parser.getName().equals("value")) {
									sText = parser.nextText();
									if (item != null) {
										item.setJoinTime(sText);
									}
								}
							} else {
								parser.next();
								if (parser.getName().equals("value")) {
									if (method.equals("group#name")) {
										sText = parser.nextText();
										groupinfo.setName(sText);
									} else if (method.equals("group#public")) {
										sText = parser.nextText();
										mGroup.setPublicText(sText);

									}
								}
							}
						} else if (namespace.equals("item")) {
							String item_jid = parser.getAttributeValue("", "jid");
							String item_nick = parser.getAttributeValue("", "nick");
							String item_role = parser.getAttributeValue("", "role");
							String item_subscription = parser.getAttributeValue("",
									"subscription");
							item = new EMGroup.Item();
							item.setJid(item_jid);
							item.setNick(item_nick);
							item.setRole(item_role);
							// Items with subscription subscribe are left out of the group. They
							// still become the current item for the fields that follow.
							if (!(item_subscription.equals("subscribe"))) {
								groupinfo.addItem(item);
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						String namespace = parser.getName();
						if (namespace.equals("query")) {
							done = true;
						}
					}
				}
			} else if (u_action.equals("list")) {
				EMGroup.Item item = null;
				EMGroup.GROUPINFO groupinfo = null;
				boolean done = false;
				while (!done) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String namespace = parser.getName();
						String namestring = parser.getNamespace();
						if (namespace.equals("group")) {
							groupinfo = new EMGroup.GROUPINFO();
							groupinfo.setName(parser.getAttributeValue("", "name"));
							groupinfo.setGid(parser.getAttributeValue("", "groupid"));
							// join_num is optional and leaves the sum unset when absent. A
							// non-numeric value throws NumberFormatException out of parseIQ.
							String sNum=parser.getAttributeValue("", "join_num");
							if(sNum!=null){
								groupinfo.setSum(Integer.valueOf(sNum));
							}
							mGroup.GroupInfoList.add(groupinfo);
						} else if (namespace.equals("item")) {
							item = new EMGroup.Item();
							item.setJid(parser.getAttributeValue("", "jid"));
							item.setNick(parser.getAttributeValue("", "nick"));
							item.setRole(parser.getAttributeValue("", "role"));
							// An item is attached to the group element opened most recently.
							groupinfo.addItem(item);
						} else if (namespace.equals("field")) {
							String fildString = parser.getAttributeValue("", "var");
							if (fildString.equals("group#public")) {
								parser.next();
								if (parser.getName().equals("value")) {
									String publicString = parser.nextText();
									mGroup.setPublicText(publicString);
									if(groupinfo!=null){
										groupinfo.setPublicString(publicString);
									}
								}
							} else if (fildString.equals("groupuser#recvset")) {
								parser.next();
								if (parser.getName().equals("value")) {
									String msgSetText = parser.nextText();
									if (item != null) {
										item.setMsgSet(msgSetText);
										// The receive setting is stored on both the last item and
										// its group.
										groupinfo.setRecvSet(msgSetText);
									}
								}
							}
						} else if(namespace.equals("x")&&namestring.equals("net263:im:user")){
							// This element ends list parsing at once. Public text defaults to
							// empty when no group#public field was seen before it.
							if(!mGroup.ifGetPublicText()){
								mGroup.setPublicText("");
							}
							return mGroup;
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						String namespace = parser.getName();
						if (namespace.equals("query")) {
							done = true;
						}
					}
				}
			} else if (u_action.equals("unique")) {
				mGroup.invitation = mGroup.new Invitation();
				boolean done = false;
				while (!done) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String namespace = parser.getName();
						if (namespace.equals("groupid")) {
							String sText = parser.nextText();
							mGroup.invitation.GroupJid = sText;
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						// This stops at the first end tag of any name, normally the end of
						// groupid.
						done = true;
					}
				}
			}
			return mGroup;
		}
	}
	private class DiscussParser implements IQProvider {
		/**
		 * Each discussion reply kind is chosen by the namespace of the element just read. iType
		 * stays set until another known namespace appears, and tags seen before any known
		 * namespace are ignored.
		 */
		private final int DiSCUSSION_LIST = 1;
		private final int DiSCUSSION_DETAIL = 2;
		private final int DiSCUSSION_QUIT = 3;
		private final int DiSCUSSION_TOPIC = 4;
		private final int DiSCUSSION_INVITE = 5;

		@Override
		public EMDiscuss parseIQ(XmlPullParser parser) throws Exception {
			EMDiscuss mDiscuss = new EMDiscuss();
			LinkedList<EMDiscuss.Item> itemlist = new LinkedList<EMDiscuss.Item>();
			EMDiscuss.Item item = null;
			LinkedList<EMDiscuss.Member> list = null;
			int eventType = parser.getEventType();
			boolean done = false;
			int iType=0;
			while (!done) {
				int type=parser.next();
				if ("net263:discussion:list".equals(parser.getNamespace())) {
					iType = DiSCUSSION_LIST;
				} else if ("net263:discussion:detail".equals(parser.getNamespace())) {
					iType = DiSCUSSION_DETAIL;
				} else if ("net263:discussion:quit".equals(parser.getNamespace())) {
					iType = DiSCUSSION_QUIT;
				} else if ("net263:discussion:topic".equals(parser.getNamespace())) {
					iType = DiSCUSSION_TOPIC;
				} else if ("net263:discussion:invite".equals(parser.getNamespace())) {
					iType = DiSCUSSION_INVITE;
				}
				switch (type) {
				case XmlPullParser.START_TAG:
					switch (iType) {
					case DiSCUSSION_TOPIC:
					case DiSCUSSION_INVITE:
						if ("item".equals(parser.getName())) {
							item = new EMDiscuss.Item();
							
						}
						if(null!=item){
							if("guid".equals(parser.getName())){
								item.setGuid(parser.nextText());
							}else if("topic".equals(parser.getName())){
								item.setTopic(parser.nextText());
							}else if("version".equals(parser.getName())){
								item.setVersion(parser.nextText());
							}
						}
						break;
					case DiSCUSSION_DETAIL:
						// A detail reply describes a single discussion, so one item is created on
						// the first start tag and reused for every field.
						if(item==null){
							item = new EMDiscuss.Item();
						}
						if("guid".equals(parser.getName())){
							item.setGuid(parser.nextText());
						}else if("usernum".equals(parser.getName())){
							item.setUsernum(Integer.valueOf(parser.nextText()));
						}else if("version".equals(parser.getName())){
							item.setVersion(parser.nextText());
						}else if("topic".equals(parser.getName())){
							item.setTopic(parser.nextText());
						}else if("recvflag".equals(parser.getName())){
							String sText=parser.nextText();
							// In a detail reply, an empty recvflag or jointime leaves the field
							// unset instead of being parsed.
							if(sText!=null&&sText.length()>0){
								item.setRecvflag(Integer.valueOf(sText));
							}
						}else if("jointime".equals(parser.getName())){
							String sText=parser.nextText();
							if(sText!=null&&sText.length()>0){
								item.setJointime(sText);
							}
						}else if("creator".equals(parser.getName())){
							item.setCreatorJid(parser.getAttributeValue("", "jid"));
							item.setCreatorNick(parser.getAttributeValue("", "nick"));
						}else if("createtime".equals(parser.getName())){
							item.setCreatetime(parser.nextText());
						}else if("lastmsgtime".equals(parser.getName())){
							item.setLastmsgtime(parser.nextText());
						}else if("users".equals(parser.getName())){
							list=new LinkedList<EMDiscuss.Member>();
						}
						if(null!=list){
							if ("item".equals(parser.getName())) {
								EMDiscuss.Member member=new EMDiscuss.Member();
								member.setJid(parser.getAttributeValue("", "jid"));
								member.setNick(parser.getAttributeValue("", "nick"));
								// The owner is found by comparing with the creator jid. The
								// creator element must come before users, or every member is
								// marked member.
								if(member.getJid().equals(item.getCreatorJid())){
									member.setOwnerid("owner");
								}else{
									member.setOwnerid("member");
								}
								list.add(member);
							}
						}
						break;
					case DiSCUSSION_QUIT:
						// Every start tag in the quit namespace marks the reply as a quit. Only a
						// guid element supplies the id.
						mDiscuss.setEmDiscussType(EMDiscuss.DiscussInfoType.QUIT);
						if("guid".equals(parser.getName())){
							mDiscuss.setGUID(parser.nextText());
						}
						break;
					case DiSCUSSION_LIST:
						if ("item".equals(parser.getName())) {
							item = new EMDiscuss.Item();
						}
						if(null!=item){
							if("guid".equals(parser.getName())){
								item.setGuid(parser.nextText());
							}else if("usernum".equals(parser.getName())){
								// In list replies, usernum and recvflag must be integer text, or
								// Integer.valueOf throws NumberFormatException out of parseIQ.
								item.setUsernum(Integer.valueOf(parser.nextText()));
							}else if("version".equals(parser.getName())){
								item.setVersion(parser.nextText());
							}else if("topic".equals(parser.getName())){
								item.setTopic(parser.nextText());
							}else if("recvflag".equals(parser.getName())){
								item.setRecvflag(Integer.valueOf(parser.nextText()));
							}else if("jointime".equals(parser.getName())){
								item.setJointime(parser.nextText());
							}else if("creator".equals(parser.getName())){
								item.setCreatorJid(parser.getAttributeValue("", "jid"));
								item.setCreatorNick(parser.getAttributeValue("", "nick"));
							}else if("createtime".equals(parser.getName())){
								item.setCreatetime(parser.nextText());
							}else if("lastmsgtime".equals(parser.getName())){
								item.setLastmsgtime(parser.nextText());
							}
						}
						break;
					default:
						break;
					}
					// start tags also go through the end-tag checks below
				case XmlPullParser.END_TAG:
					switch (iType) {
					case DiSCUSSION_LIST:
						if ("item".equals(parser.getName())) {
							// A start tag named item also runs these end-tag checks, so the item
							// is added when it opens. Its fields are then filled in by reference.
							// The contains check stops the closing item tag from adding it a
							// second time.
							if(!itemlist.contains(item))itemlist.add(item);
						} else if ("query".equals(parser.getName())) {
							mDiscuss.setEmDiscussType(EMDiscuss.DiscussInfoType.LIST);
							done=true;
						}
						break;
					case DiSCUSSION_TOPIC:
						if ("item".equals(parser.getName())) {
							
						} else {
							if ("users".equals(parser.getName())) {
								item.setMemberList(list);
								itemlist.clear();
								itemlist.add(item);
							}
							if ("query".equals(parser.getName())) {
								mDiscuss.setEmDiscussType(EMDiscuss.DiscussInfoType.TOPIC);
								done=true;
							}
						}
						break;
					case DiSCUSSION_DETAIL:
						if ("item".equals(parser.getName())) {
							
						} else {
							// The users start tag also reaches here and attaches the still-empty
							// member list. Later members are added to that same list. Clearing
							// first keeps exactly one item in a detail reply.
							if ("users".equals(parser.getName())) {
								item.setMemberList(list);
								itemlist.clear();
								itemlist.add(item);
							}
							if ("query".equals(parser.getName())) {
								mDiscuss.setEmDiscussType(EMDiscuss.DiscussInfoType.DETAIL);
								done=true;
							}
						}
						break;
					}
				default:
					break;
				}
			}
			// The item list is always set, and it is empty when no item was parsed.
			mDiscuss.setItemList(itemlist);
			return mDiscuss;
		}

	}

	public class CHATINFO {
		Chat chat;
		EmChatInterface chatinterface;

		ArrayList<EmChatInterface> ChatInterfaceList = new ArrayList<EmChatInterface>();
	}

	class GroupFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			// isInstance also accepts subclasses of EMGroup.
			if (EMGroup.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}
}
