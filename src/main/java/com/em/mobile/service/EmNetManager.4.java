package com.em.mobile.service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.em.mobile.EmMainActivity;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.packet.EMGroup;
import com.em.mobile.packet.EmExitGroup;
import com.em.mobile.packet.EmFeedBack;
import com.em.mobile.packet.EmMessageRoaming;
import com.em.mobile.packet.EmPushInfo;
import com.em.mobile.packet.EmStatistics;
import com.em.mobile.service.aidl.EmGroupStateInterface;
import com.em.mobile.service.aidl.EmLoginResultInterface;
import com.em.mobile.service.aidl.EmRosterInterface;
import com.em.mobile.service.aidl.EmVCardInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Listener for connection, roster, invitation, chat, message, vCard and raw packet callbacks. Most
 * request methods return without sending and without any callback when the state is OFFLINE or
 * there is no connection.
 */
public class EmNetManager implements  ConnectionListener, Roster.LoginConflict,  InvitationListener, MessageListener, ChatManagerListener,
		RosterListener,VCard.GetVCardInfoInterface,PacketListener
{
	/**
	 * Static, so all instances share one connection. LogOffAndDestroyConn sets it to null, which
	 * turns every guarded request into a no-op.
	 */
	private static XMPPConnection conn;
	
	static String loginUserName;
	volatile IndividualSetting.IndividualState onlinestate = IndividualSetting.IndividualState.OFFLINE;
	
	List<EmRosterInterface>rosterinterfaceList = new ArrayList<EmRosterInterface>();
	EmGroupStateInterface groupinterfaceconfig; 
	
	public static Context context;
	
	HashMap<String,CHATINFO> mapChatinfos=new HashMap<String,CHATINFO>();
	
	
	public void getRoamingMsgsAsyn(String sid_,String t,String pid,String psi,String msgIdList_,String sgt,String egt)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}

		// Registered on every call, replacing any provider already mapped to this element and
		// namespace. The group and discussion parsers are added only when absent.
		ProviderManager.getInstance().addIQProvider("query", "net263:get:message", roamingMsgsParser);

		EmMessageRoaming emr=new EmMessageRoaming();
		emr.setFrom(getUserJid());
		emr.setTo("messaging.example");
		emr.setSessionId(sid_);
		emr.setSessionType(t);
		emr.setPageId(pid);
		emr.setPageSize(psi);
		emr.setStart(sgt);
		emr.setEnd(egt);
		// A null or empty id list is sent as "", so the packet never carries null.
		if(!TextUtils.isEmpty(msgIdList_))
		{
			emr.setMsgIdList(msgIdList_);
		}
		else
		{
			emr.setMsgIdList("");
		}
		
		conn.sendPacket(emr);
	}
	
	
	EmLoginResultInterface logininterface;
	String serverce;
	String userSetservaddr;
	long servport;
	String username;
	String userpwd;
	String resource;
	EmVCardInterface vcardinterface;
	
	RoamingMsgsParser roamingMsgsParser = new RoamingMsgsParser();
	HashMap<String,List<EmVCardInterface>>mapVardInterface = new HashMap<String,List<EmVCardInterface>>();
	
	Set<String>discussguids=new HashSet<String>();
	public ConcurrentHashMap<String,EmDiscussItem> mapDiscuss=new ConcurrentHashMap<String,EmDiscussItem>();
	
	public void getGroupList()
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}

		// The provider has to be in place before the request goes out, or the reply is not parsed
		// into the group packet type.
		if(ProviderManager.getInstance().getIQProvider("query", "net263:im:group")==null)
		{
			ProviderManager.getInstance().addIQProvider("query", "net263:im:group", new GroupInfoParser());
		}
		EMGroup gi=new EMGroup(conn);
		conn.sendPacket(gi);
	}
	
	public void getDiscussList()
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}

		if(ProviderManager.getInstance().getIQProvider("query", "net263:discussion:list")==null)
		{
			ProviderManager.getInstance().addIQProvider("query", "net263:discussion:list", new DiscussParser());
		}
		EMDiscuss di=new EMDiscuss(conn);
		conn.sendPacket(di);
	}
	
	public void quitDiscuss(String id_)
	{
		
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		
		// Local entries are dropped before the quit request is sent. Nothing here waits for the
		// server's answer.
		mapDiscuss.remove(id_);
		discussguids.remove(id_);
		EMDiscuss dec=new EMDiscuss(conn,id_,EMDiscuss.DiscussInfoType.QUIT);
		conn.sendPacket(dec);
	}
	
	public void getDiscussDetail(String id_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}

		if(ProviderManager.getInstance().getIQProvider("query", "net263:discussion:detail")==null)
		{
			ProviderManager.getInstance().addIQProvider("query", "net263:discussion:detail", new DiscussParser());
		}
		EMDiscuss di=new EMDiscuss(conn,id_,EMDiscuss.DiscussInfoType.DETAIL);
		conn.sendPacket(di);
	}
	
	public void sendStatistics()
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		
		EmStatistics st=new EmStatistics(conn);
		conn.sendPacket(st);
	}
	
	public void sendPushInfo(String from_,String info_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		
		EmPushInfo st=new EmPushInfo(conn,from_,info_);
		conn.sendPacket(st);
	}
	
	/**
	 * Matches on packet class only, not on packet ID, so any discussion packet arriving while a
	 * collector is open is accepted.
	 */
	class EmDiscussFilter implements PacketFilter
	{
		@Override
		public boolean accept(Packet packet) 
		{
			if(EMDiscuss.class.isInstance(packet))
			{
				return true;
			}
			return false;
		}
	}
	
	public EMDiscuss getDiscussDetailSync(String id_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return null;
		}

		if(ProviderManager.getInstance().getIQProvider("query", "net263:discussion:detail")==null)
		{
			ProviderManager.getInstance().addIQProvider("query", "net263:discussion:detail", new DiscussParser());
		}
		EMDiscuss di=new EMDiscuss(conn,id_,EMDiscuss.DiscussInfoType.DETAIL);
		
		// The collector is created before sending so a fast reply cannot arrive unseen.
		PacketCollector col=conn.createPacketCollector(new EmDiscussFilter());
		
		conn.sendPacket(di);
		
		// Blocks the calling thread up to the reply timeout. Null means no reply in time.
		EMDiscuss	re = (EMDiscuss) col.nextResult(SmackConfiguration.getPacketReplyTimeout());
		
		col.cancel();
        
        if (re == null) 
        {
            return null;
        }
        else if (re.getType() == IQ.Type.ERROR) 
		{
            return null;
        }
        return re;
	}
	
	
	public void getGroupConfig(String groupid,EmGroupStateInterface groupinterfaceconfig_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}

		if(ProviderManager.getInstance().getIQProvider("query", "net263:im:group")==null)
		{
			ProviderManager.getInstance().addIQProvider("query", "net263:im:group", new GroupInfoParser());
		}
		
		// Only the most recent callback is kept; a later call replaces it.
		groupinterfaceconfig = groupinterfaceconfig_;
		EMGroup gi=new EMGroup(conn,groupid);
		conn.sendPacket(gi);
	}
	
	public void exitGroup(String groupid,String user,String reason)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		EmExitGroup eec = new EmExitGroup(conn,groupid,user,reason);
		conn.sendPacket(eec);
	}
	
	/**
	 * This overload registers the provider even when offline and leaves the stored callback
	 * unchanged.
	 */
	public void getGroupConfig(String groupid)
	{
		if(ProviderManager.getInstance().getIQProvider("query", "net263:im:group")==null)
		{
			ProviderManager.getInstance().addIQProvider("query", "net263:im:group", new GroupInfoParser());
		}
		
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}

		
		EMGroup gi=new EMGroup(conn,groupid);
		conn.sendPacket(gi);
	}
	
	public void setGroupPublic(String groupid,String value,String from_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		EMGroup gi=new EMGroup(conn,groupid);
		gi.setType(IQ.Type.SET);
		gi.setGroupInfoType(EMGroup.GroupInfoType.MODIFY);
		gi.setPublicText(value);
		gi.invitation.GroupAdminName=from_;
		conn.sendPacket(gi);
	}
	
	public void setGroupName(String groupid,String value,String from_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		EMGroup gi=new EMGroup(conn,groupid);

		gi.setType(IQ.Type.SET);
		gi.setGroupInfoType(EMGroup.GroupInfoType.SETGROUPNAME);
		gi.invitation.GroupName=value;
		gi.invitation.GroupAdminName=from_;
		conn.sendPacket(gi);
	}
	
	public void removeUserFromGroup(String groupid,String value,String from_,String to_,String nick_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		EMGroup gi=new EMGroup(conn,groupid);
		gi.setType(IQ.Type.SET);
		gi.setGroupInfoType(EMGroup.GroupInfoType.REMOVE);
		gi.invitation.GroupName=value;
		gi.invitation.InviteeJid=to_;
		gi.invitation.InviteeNick=nick_;
		gi.invitation.GroupAdminName=from_;
		conn.sendPacket(gi);
	}
	
	public void addGroup(String groupid,String value,String from_,String to_,String nick_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		EMGroup gi=new EMGroup(conn,groupid);
		gi.setType(IQ.Type.SET);
		gi.setGroupInfoType(EMGroup.GroupInfoType.ADD);
		gi.invitation.GroupName=value;
		gi.invitation.InviteeJid=to_;
		gi.invitation.GroupAdminName=from_;
		gi.invitation.InviteeNick=nick_;
		conn.sendPacket(gi);
	}
	
	public void getGroupId()
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		EMGroup gi=new EMGroup(conn);
		gi.setGroupInfoType(EMGroup.GroupInfoType.GETGROUPID);
		conn.sendPacket(gi);
	}
	
	/**
	 * Reuses the incoming invitation packet as the reply: from and to swapped, type RESULT, fresh
	 * packet ID.
	 */
	public void acceptGroupInvitation(EMGroup gi,boolean result)
	{
		//接受群邀请，变换from和to
		String froms = gi.getFrom();
		gi.setFrom(gi.getTo());
		gi.setTo(froms);
		gi.setType(IQ.Type.RESULT);
		gi.setPacketID(EMGroup.nextID());
		
		gi.setGroupInfoType(EMGroup.GroupInfoType.INVITE);
		if(result)
		{
			gi.invitation.Subscription="subscribed";
		}
		else
		{
			gi.invitation.Subscription="unsubscribed";
		}
		conn.sendPacket(gi);
	}
	
	public void setOnlineState(IndividualSetting.IndividualState state)
	{
		onlinestate = state;
	}
	
	public IndividualSetting.IndividualState getOnlineState()
	{
		return onlinestate;
	}
	
	//在线状态改变，并向服务器发送对应的presence
	public void changeOnlineState(IndividualSetting.IndividualState state)
	{

		// OFFLINE is ignored here; going offline goes through LogOffAndDestroyConn.
		if(( state==IndividualSetting.IndividualState.OFFLINE)|| conn==null)
		{
			return;
		}
		
		setOnlineState(state);

		Presence pen = null;
        // Relies on the declaration order of IndividualState: ordinal 0 is available, 1 is away
        // ("Appear offline"), 2 is do-not-disturb. Reordering the enum changes the presence sent.
        // Any other ordinal is stored above, but no presence is sent.
        switch(state.ordinal())
        {
	        case 0:
	            pen = new Presence(Presence.Type.available, "Online", 0,Presence.Mode.available);
	            break;
	        case 1:
	            pen = new Presence(Presence.Type.available, "Appear offline", 0,Presence.Mode.away);
	            break;
	        case 2:
	            pen = new Presence(Presence.Type.available, "Busy", 0,Presence.Mode.dnd);
	            break;
	        default:
	            break;
	    }
        if(pen!=null)
        {
        	// The state is saved in settings only when a presence is actually sent.
        	IndividualSetting.getInstance().setState(state,this.getUserJid());
			conn.sendPacket(pen);
        }
	}
	
	public void setUserSign(String sign)
	{
		
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)|| conn==null)
		{
			return;
		}
		
		Presence pen = null;
        // Repeats the current mode so that changing the signature does not change the visible
        // status. Ordinal 0 sends a plain available presence with no status text.
        switch(onlinestate.ordinal())
        {
	        case 0:
	            pen = new Presence(Presence.Type.available);
	            break;
	        case 1:
	            pen = new Presence(Presence.Type.available, "Appear offline", 0,Presence.Mode.away);
	            break;
	        case 2:
	            pen = new Presence(Presence.Type.available, "Busy", 0,Presence.Mode.dnd);
	            break;
	        default:
	            break;
	    }

        if(pen!=null)
        { 
        	pen.setSign(sign);
			conn.sendPacket(pen);
        }
	}
	
	public void setServSetting(String addr_,long por_)
	{
		userSetservaddr = addr_;
		servport = por_;
	}
	
	public void setLoginInfo(String user,String passwd,String resource_)
	{
		username = user;
		loginUserName = user;
		userpwd = passwd;
		resource = "android";
		EmServiceSetting.getInstance(context).setLoginUserName(loginUserName);
		EmServiceSetting.getInstance(context).setDefaultPassword(passwd,loginUserName);
	}
	
	public void setServerce(String serverce_)
	{
		serverce = serverce_;
	}
	
	//设置登录回掉接口
	public void setLoginInterface(EmLoginResultInterface logininterface_)
	{
		logininterface = logininterface_;
		Log.d("setLoginInterface","100");
	}
	
	public EmLoginResultInterface getLoginInterface()
	{
		return logininterface;
	}
	
	public void setRosterInterface(EmRosterInterface rosterinterface_)
	{
		// Replaces any earlier listener; the list holds exactly one after this call.
		rosterinterfaceList.clear();
		rosterinterfaceList.add(rosterinterface_);
	}
	
	public void setVCardInterface(EmVCardInterface vcardinterface_)
	{
		vcardinterface = vcardinterface_;
	}
	
	//vcardback
	@Override
	public void GetVCardInfo(VCard vcard_) 
	{
		// The database is updated before listeners are notified. Listeners stay registered after
		// notification until removeVCardInterface is called.
		if(vcard_==null)
			return;
		EmVCard v = new EmVCard();
		v.userid = vcard_.getFrom();
		v.name = vcard_.getNickName();
		v.email = vcard_.getEmailWork();
		v.unit = vcard_.getOrganizationUnit();
		v.desc = vcard_.getDescription();
		v.voice = vcard_.getPhoneWork("VOICE");
		v.cell = vcard_.getPhoneWork("CELL");
		v.title = vcard_.getTitle();
		v.pic_ver = vcard_.getPic_ver();
		v.setCompany(vcard_.getCompany());
		v.setEmployeeNum(vcard_.getEmployeeNum());
		v.setLeader(vcard_.getLeader());
		v.setUidString(vcard_.getUidString());
		v.setFriendOutEnable(vcard_.getFriendOutEnable());
		
		EmServiceDbAdapter.getInstance().updateVCard(v.userid,vcard_);
		
		// Keyed by the vCard's from address, which has to match the user id passed to
		// AsyncgetVCard.
		List<EmVCardInterface> inlist = mapVardInterface.get(v.userid);
		
		if(inlist!=null)
		{
			for(EmVCardInterface evci:inlist)
			{
				try
				{
					// A RemoteException from one client is ignored so the remaining listeners are
					// still notified.
					evci.HandleVCardInfo(v,null);
				}catch (RemoteException e) {
				}
			}
		}
	}
	
	public void removeVCardInterface(EmVCardInterface evci_,String userid_)
	{
		List<EmVCardInterface> inlist = mapVardInterface.get(userid_);
		if(inlist!=null&&evci_!=null)
		{
			inlist.remove(evci_);
		}
	}
	
	public void AsyncgetVCard(String userid_, EmVCardInterface evci_) 
	{

		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		
		VCard vc = new VCard();
		// The same listener added twice is notified twice.
		List<EmVCardInterface> inlist = mapVardInterface.get(userid_);
		if(inlist==null)
		{
			inlist = new ArrayList<EmVCardInterface>();
			mapVardInterface.put(userid_, inlist);
		}
		
		inlist.add(evci_);
		
		try
		{
			vc.AsyncLoad(conn, userid_,this);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * True only when an active network exists and it is Wi-Fi.
	 */
	boolean isWIFIConnection(Context context_)
	{
		ConnectivityManager conMan = (ConnectivityManager)
		context_.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = conMan.getActiveNetworkInfo();
		if(networkinfo!=null&&networkinfo.getType() == ConnectivityManager.TYPE_WIFI)
		{
			return true;
		}
		return false;
	}
	
	public boolean getimgbynet()
	{
		//判断用户状态。
		if(this.getOnlineState()==IndividualSetting.IndividualState.OFFLINE)
		{
			return false;
		}
		
		if(EmServiceSetting.getInstance(context)==null)
			return false;
		// 0 means always fetch over the network, 1 means only on Wi-Fi, and any other value means
		// never.
		int m_ = EmServiceSetting.getInstance().getContactRefresh();
		if(m_==0)
		{
			return true;
		}
		else if(m_==1 )
		{
			if(	 isWIFIConnection(context))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Skips the cache and the refresh policy; it goes straight to the network request.
	 */
	public void AsyncgetVCardForce(String userid_,EmVCardInterface evci_)
	{
		AsyncgetVCard(userid_,evci_);
	}
	
	/**
	 * With fromDb_, a cached vCard is handed to the caller at once, tagged "onlyphoto". The
	 * network is used only when nothing is cached and the refresh policy allows it.
	 */
	public void AsyncgetVCard(String userid_, EmVCardInterface evci_, Boolean fromDb_) 
	{
		if(fromDb_)
		{
			VCard vcard = EmServiceDbAdapter.getInstance().getVCard(userid_);
			if(vcard!=null)
			{
				vcard.setFrom(userid_);
				EmVCard v = new EmVCard();
				v.userid =  vcard.getFrom();
				v.name = vcard.getNickName();
				v.email = vcard.getEmailWork();
				v.unit = vcard.getOrganizationUnit();
				v.desc = vcard.getDescription();
				v.voice = vcard.getPhoneWork("VOICE");
				v.cell = vcard.getPhoneWork("CELL");
				v.title = vcard.getTitle();
				v.pic_ver = vcard.getPic_ver();
				v.setCompany(vcard.getCompany());
				v.setEmployeeNum(vcard.getEmployeeNum());
				v.setLeader(vcard.getLeader());
				v.setUidString(vcard.getUidString());
				try 
				{
					evci_.HandleVCardInfo(v,"onlyphoto");
				} catch (RemoteException e) {
				}
			}
			else
			{
				if(getimgbynet())
				{
					AsyncgetVCard(userid_, evci_);
				}
			}
		}
		else
		{
			if(getimgbynet())
			{
				AsyncgetVCard(userid_, evci_);
			}
		}
	}
	
	/**
	 * Same flow, but the cached vCard is delivered on the given executor. The policy check here
	 * uses EmMainActivity.getimgbynet.
	 */
	public void AsyncgetVCard(String userid_, EmVCardInterface evci_, Boolean fromDb_,ExecutorService es_) 
	{
		if(fromDb_)
		{
			VCard vcard = EmServiceDbAdapter.getInstance().getVCard(userid_);
			if(vcard!=null)
			{
				vcard.setFrom(userid_);
				es_.submit(new vcardNotification(vcard,evci_));
			}
			else
			{
				if(EmMainActivity.getimgbynet())
				{
					AsyncgetVCard(userid_, evci_);
				}
			}
		}
		else
		{
			if(EmMainActivity.getimgbynet())
			{
				AsyncgetVCard(userid_, evci_);
			}
		}
	}
	
	/**
	 * Returns true whether or not the packet was sent.
	 */
	public boolean sendFeedBack(String val_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return true;
		}
		
		EmFeedBack feedack = new EmFeedBack(val_);
		feedack.setType(IQ.Type.SET);

		conn.createPacketCollector(new PacketIDFilter(feedack.getPacketID()));
		conn.sendPacket(feedack);
		return true;
	}
	
	///发送vcard
	public boolean setUserVCard(PersonInfo.EMVCARD emv_)
	{
		// Offline counts as success: returns true without sending.
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return true;
		}
		
		VCard vc = new VCard();
		vc.setNickName(emv_.name);
		vc.setEmailWork(emv_.email);
		vc.setOrganizationUnit(emv_.unit);
		vc.setDescription(emv_.desc);

		vc.setPhoneWork("VOICE", emv_.voice);
		vc.setPhoneWork("CELL", emv_.cell);
		// The raw string is stored first; the decoded bytes are set only when the avatar is not
		// null.
		vc.setAvatarWithoutEncode(emv_.avatar);
		
		if(emv_.avatar!=null)
			vc.setAvatar(StringUtils.decodeBase64(emv_.avatar));
		
		vc.setType(IQ.Type.SET);

		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(vc.getPacketID()));
		conn.sendPacket(vc);
				//wait back
		IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel(); // Stop queuing results
		if(result == null)
		{
			return false;
		}
		else if (result.getType() == IQ.Type.ERROR) {
			return false;
		}
		return true;
	}
	
	public void LogOff()
	{
		// Disconnects only; the state and the connection field are left as they are.
		conn.disconnect();
	}
	
	public synchronized void LogOffAndDestroyConn(boolean isKilled)
	{
		// Disconnects only when the state is neither OFFLINE nor NONELOGIN.
		if(( getOnlineState()!=IndividualSetting.IndividualState.OFFLINE)&&(getOnlineState()!=IndividualSetting.IndividualState.NONELOGIN)&&conn!=null)
		{
			conn.disconnect();
		}

		// The keep-alive alarm is cancelled only when isKilled is true.
		if(isKilled)
			cancelAliveAlarmpi();
		
		// The state is forced to OFFLINE and the connection cleared in every case, so later
		// requests return early.
		onlinestate = IndividualSetting.IndividualState.OFFLINE;
		Log.d("synchronized void Login()","LogOffAndDestroyConn:"+onlinestate.toString());
		conn=null;
		mapChatinfos.clear();
	}
}
