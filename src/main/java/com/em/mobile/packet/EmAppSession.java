/*
 * Builds a session-parameter request whose payload is itself a complete get iq. That iq is
 * addressed to the signed-in user's domain, names the user and optionally carries an app id. The
 * remaining fields only store values for callers to set and read.
 */
package com.em.mobile.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class EmAppSession extends IQ
{
	String url;
	public String bindId;
	public String sessionKey;
	Connection conn;
	String appIdString = null;
	String appStoreUrl = null;
	String returnUserName = null;
    String loginUserName = null;
	public EmAppSession(Connection conn, String url)
	{
		this.conn = conn;
		this.url = url;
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

	public void setSessionKey(String sessionkey)
	{
		this.sessionKey = sessionkey;
	}

	public void setBindId(String bindId)
	{
		this.bindId = bindId;
	}

	public String getSessionKey()
	{
		return sessionKey;
	}

	public String getBindId()
	{
		return bindId;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	@Override
	public String getChildElementXML()
	{
		int index = conn.getUser().indexOf('/');
		String temp = conn.getUser().substring(0, index);
		String[] myArray = temp.split("@");

        String userName = myArray[0];
        // A non-empty loginUserName replaces the local part; in both cases '#' is turned into '@'
        // below.
        if (!TextUtils.isEmpty(loginUserName)){
            userName =loginUserName;
        }
		String startString = "<iq type='get' to='" + StringUtils.escapeForXML(myArray[1])
				+ "'><query xmlns='net263im:session:para'>"
				+ "<Session ip='203.0.113.10' username='"
				+ StringUtils.escapeForXML(userName .replace('#', '@')) + "'>";
		// The appid element is added only when an id has been set.
		if (appIdString != null)
		{
			startString = startString + "<appid>" + StringUtils.escapeForXML(appIdString) + "</appid>";
		}
		startString = startString
				+ "<AppType type='263'>263</AppType><Thread>1982</Thread></Session></query></iq>";
		return startString;
	}
}
