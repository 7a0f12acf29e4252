/*
 * Builds a login app-type request whose payload is a complete get iq. It names the signed-in user
 * and the requested app type, optionally adds an app id and ends with fixed login parameters.
 */
package com.em.mobile.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class EmAppType extends IQ
{
	Connection conn;
	public String SessionKey;
	public String BindId;
	public String appIdString = null;
	String appStoreUrl = null;
	String returnUserName = null;
	String apptype;
    String loginUserName = null;

	public EmAppType(Connection conn, String apptype)
	{
		this.conn = conn;
		this.apptype = apptype;
	}
    public String getLoginUserName() {
        return loginUserName;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

	public String getReturnUserName()
	{
		return returnUserName;
	}

	public void setReturnUserName(String returnUserName)
	{
		this.returnUserName = returnUserName;
	}

	public String getAppStoreUrl()
	{
		return appStoreUrl;
	}

	public void setAppStoreUrl(String appStoreUrl)
	{
		this.appStoreUrl = appStoreUrl;
	}

	public String getAppIdString()
	{
		return appIdString;
	}

	public void setAppIdString(String appIdString)
	{
		this.appIdString = appIdString;
	}

	@Override
	public String getChildElementXML()
	{
		// Without a connection no user can be named, so no payload is produced.
		if (conn == null)
			return null;

		// Requires a '/' in the user JID; the part before '@' is used, or the whole bare JID when
		// it has no '@'.
		int index = conn.getUser().indexOf('/');
		String temp = conn.getUser().substring(0, index);
		String[] myArray = temp.split("@");
		String username = temp;
		if (myArray != null && myArray.length > 0)
			username = myArray[0];
	
        // A non-empty loginUserName wins over the name taken from the JID; '#' becomes '@' either
        // way.
        if (!TextUtils.isEmpty(loginUserName)){
            username =loginUserName;
        }
		String startString = "<iq to='chat.example' type='get'><query xmlns='net263im:session:para'>"
				+ "<Session ip='203.0.113.10' username='" + StringUtils.escapeForXML(username.replace('#', '@')) + "'>"
				+ "<AppType type='login'>"
				+ StringUtils.escapeForXML(apptype)
				+ "</AppType><Thread>1982</Thread>";

		if (appIdString != null)
		{
			startString = startString + "<appid>" + StringUtils.escapeForXML(appIdString)
					+ "</appid>";
		}
		
		// The ampersand is already written as &amp; because this text is appended without
		// escaping.
		startString = startString + "<Param>func=imlogin&amp;imfunc=receivemail</Param></Session></query></iq>";
		return startString;
	}

}
