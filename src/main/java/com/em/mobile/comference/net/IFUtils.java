/*
 * Client for a phone-conference server with two request styles. The instance methods, reached
 * through the lazily built singleton, send GET requests to HOST through NetUtils.requestString
 * with a msgId and session parameters. They parse the reply into a bean and fill in a localized
 * message chosen from the bean's result code. The static methods build a fastjson body, POST it
 * through doHttpsPost to a serverUrl the caller passes, and parse the reply; any exception leaves
 * them returning null. doHttpsPost shares one lazily created HttpClient held in the static client
 * field, and DES helpers turn strings into Base64 ciphertext and back.
 */
package com.em.mobile.comference.net;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.bean.ConferenceCallOutInfo;
import com.em.mobile.comference.bean.ConferenceInfo;
import com.em.mobile.comference.bean.MsgConference;
import com.em.mobile.comference.bean.Result;
import com.em.mobile.comference.bean.VerifyConference;
import com.em.mobile.util.EmApplication;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class IFUtils {
	private static final String TAG = "IFUtils";

	/**
	 * Stays empty until the singleton is first built, when the constructor copies
	 * EmMainActivity.conferenceUrl into it; every instance method sends its request here.
	 */
	public static String HOST = "";
	/**
	 * Milliseconds, used by doHttpsPost for both the connect timeout and the socket read timeout.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;

	/**
	 * Built once by initHttpClients and then reused by every doHttpsPost call; it stays null if
	 * the build fails, so the next call tries again.
	 */
	private static HttpClient client;



	private static final String CONFERENCE_LOGIN = "/MIS";
	public static final String APP_TYPE_FOR_CONFERENCE = "APP_PHONEMEETING";

	/**
	 * Codes sent as the msgId parameter to choose the server operation. Most instance methods take
	 * the code from the caller, but outLaunch4Conference and hangUp4Conference fix their own.
	 */
	public static final String MSGID_LAUNCH = "1101";
	public static final String MSGID_FINISH = "1102";
	public static final String MSGID_SUPPER_MUTE_VOICE = "1107";
	public static final String MSGID_SUPPER_MUTE_VOICE_CANCEL = "1108";

	public static final String MSGID_AUTHENTICATION = "1116";

	public static final String MSGID_OUT_LAUNCH = "1111";

	public static final String MSGID_HANG_UP = "1112";

	public static final String MSGID_MUTE_VOICE = "1113";

	public static final String MSGID_MUTE_VOICE_CANCEL = "1114";

	public static final String MSGID_QUERY = "1301";

	public static final String MSGID_LOGIN = "1001";

	private static IFUtils instance;

	/**
	 * Building the singleton is what sets HOST, so getInstance must be called before any GET
	 * request is sent.
	 */
	private IFUtils(){
		HOST = EmMainActivity.conferenceUrl;
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call; the
	 * check is not synchronized.
	 */
	public static IFUtils getInstance() {
		if (instance == null) {
			instance = new IFUtils();
		}

		return instance;
	}

	/**
	 * Sends msgId, userName, sessionKey and bindId as GET parameters to HOST. The raw reply,
	 * possibly null, goes straight to VerifyConference.parseJson2Bean with no message mapping.
	 */
	public VerifyConference authentication4Conference(String msgId,
			String userName, String sessionKey, String bindId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("msgId", msgId);
		map.put("userName", userName);
		map.put("sessionKey", sessionKey);
		map.put("bindId", bindId);
		// Logs the full URL with the session key in it, built by NetUtils from the same map that
		// is sent.
		Log.d(TAG, "url=" + NetUtils.mapParamsToUrl(HOST, map));
		String jsonData = NetUtils.requestString(HOST, map, null,
				"GET");
		Log.d(TAG, TAG + " authentication4Conference() jsonData.length="
				+ (jsonData == null ? 0 : jsonData.length()));
		Log.d(TAG, TAG + "authentication4Conference() json="
				+ (jsonData == null ? "" : jsonData));
		return VerifyConference.parseJson2Bean(jsonData);
	}

	/**
	 * Sends msgId, sessionId and content to HOST and maps the reply's result code to a localized
	 * message. It returns null or an unmodified Result when the parse yields no result code.
	 */
	public Result launch4Conference(String msgId,
			String sessionId, String content) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("msgId", msgId);
		map.put("sessionId", sessionId);
		map.put("content", content);
		Log.d(TAG, "url=" + NetUtils.mapParamsToUrl(HOST, map));
		String jsonData = NetUtils.requestString(HOST, map, null,
				"GET");
		Log.d(TAG, TAG + " launch4Conference() jsonData.length="
				+ (jsonData == null ? 0 : jsonData.length()));
		Log.d(TAG, TAG + "launch4Conference() json="
				+ (jsonData == null ? "" : jsonData));
		Result result = Result.parseFromJson(jsonData);

		// The result code picks the message: "0" gives success, "2" gives not_sufficient_funds,
		// and any other code, such as "5", gives server_error.
		if (result != null && result.getResult() != null) {
			if (result!= null && result.getResult() != null && !result.getResult().equals("2")) {
				if (result.getResult().equals("0")) {
					result.setMsg(EmApplication.mContext.getResources().getString(R.string.success));
				} else {
					result.setMsg(EmApplication.mContext.getResources().getString(R.string.server_error));
				}
			} else {
				result.setMsg(EmApplication.mContext.getResources().getString(R.string.not_sufficient_funds));
			}
		}

		return result;
	}

	/**
	 * Same request as launch4Conference, with the msgId fixed to MSGID_OUT_LAUNCH ("1111"), so it
	 * gets the same code-to-message mapping.
	 */
	public Result outLaunch4Conference(String sessionId, String content) {
		return launch4Conference(MSGID_OUT_LAUNCH, sessionId, content);
	}


	/**
	 * Sends msgId and sessionId to HOST. Code "0" becomes the success message and every other code
	 * becomes the lost message; the "2" case is not singled out here.
	 */
	public Result finish4Conference(String msgId,
			String sessionId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("msgId", msgId);
		map.put("sessionId", sessionId);
		String jsonData = NetUtils.requestString(HOST, map, null,
				"GET");
		Log.d(TAG, TAG + " login4Conference() jsonData.length="
				+ (jsonData == null ? 0 : jsonData.length()));
		Log.d(TAG, TAG + "login4Conference() json="
				+ (jsonData == null ? "" : jsonData));
		Result result = Result.parseFromJson(jsonData);

		if (result != null && result.getResult() != null) {
			if (result.getResult().equals("0")) {
				result.setMsg(EmApplication.mContext.getResources().getString(R.string.success));
			} else {
				result.setMsg(EmApplication.mContext.getResources().getString(R.string.lost));
			}
		}

		return result;
	}

	/**
	 * Polls HOST with a lastActive marker and returns whatever MsgConference.parseFromJson makes
	 * of the reply, null reply included. No message is set.
	 */
	public MsgConference queryConferenceMsg(String msgId,
			String sessionId, String lastActive) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("msgId", msgId);
		map.put("sessionId", sessionId);
		map.put("lastActive", lastActive);
		String json = NetUtils.requestString(HOST, map, null,
				"GET");
		Log.d(TAG, TAG + " queryConferenceMsg() json="
				+ (json == null ? "" : json));
		return MsgConference.parseFromJson(json);
	}

	/**
	 * Sends the caller's msgId with the session and phone number. Code "2" maps to lost, "0" to
	 * success and anything else to server_error.
	 */
	public Result muteVoice(String sessionId, String phoneNo, String msgId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("msgId", msgId);
		map.put("sessionId", sessionId);
		map.put("phoneNo", phoneNo);
		String json = NetUtils.requestString(HOST, map, null,
				"GET");
		Log.d(TAG, TAG + " queryConferenceMsg() json="
				+ (json == null ? "" : json));
		Result result = Result.parseFromJson(json);

		if (result != null && result.getResult() != null) {
			if (result.getResult().equals("2")) {
				result.setMsg(EmApplication.mContext.getResources().getString(R.string.lost));
			} else if (result.getResult().equals("0")) {
				result.setMsg(EmApplication.mContext.getResources().getString(R.string.success));
			} else {
				result.setMsg(EmApplication.mContext.getResources().getString(R.string.server_error));
			}
		}

		return result;
	}

	/**
	 * Same request and same code mapping as muteVoice. Only the msgId the caller passes tells the
	 * server to cancel rather than mute.
	 */
	public Result cancelMuteVoice(String sessionId, String phoneNo, String msgId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("msgId", msgId);
		map.put("sessionId", sessionId);
		map.put("phoneNo", phoneNo);
		String json = NetUtils.requestString(HOST, map, null,
				"GET");
		Log.d(TAG, TAG + " queryConferenceMsg() json="
				+ (json == null ? "" : json));
		Result result = Result.parseFromJson(json);

		if (result != null && result.getResult() != null) {
			if (result.getResult().equals("2")) {
				result.setMsg(EmApplication.mContext.getResources().getString(R.string.lost));
			} else if (result.getResult().equals("0")) {
				result.setMsg(EmApplication.mContext.getResources().getString(R.string.success));
			} else {
				result.setMsg(EmApplication.mContext.getResources().getString(R.string.server_error));
			}
		}

		return result;
	}

	/**
	 * Same mapping as muteVoice, but the msgId is fixed to MSGID_HANG_UP, so callers only pass the
	 * session and the phone number.
	 */
	public Result hangUp4Conference(String sessionId, String phoneNo) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("msgId", MSGID_HANG_UP);
		map.put("sessionId", sessionId);
		map.put("phoneNo", phoneNo);
		String json = NetUtils.requestString(HOST, map, null,
				"GET");
		Log.d(TAG, TAG + " queryConferenceMsg() json="
				+ (json == null ? "" : json));
		Result result = Result.parseFromJson(json);

		if (result != null && result.getResult() != null) {
			if (result.getResult().equals("2")) {
				result.setMsg(EmApplication.mContext.getResources().getString(R.string.lost));
			} else if (result.getResult().equals("0")) {
				result.setMsg(EmApplication.mContext.getResources().getString(R.string.success));
			} else {
				result.setMsg(EmApplication.mContext.getResources().getString(R.string.server_error));
			}
		}

		return result;
	}




	/**
	 * Posts a JSON login with msgId "1001", the same value as MSGID_LOGIN, and parses a non-empty
	 * reply into ConferenceInfo. Any exception from the post, the parse or the log line is caught,
	 * and null is returned.
	 */
	public static ConferenceInfo doLogin(String serverUrl,String loginName,
			String pwd,String isVersion){
		JSONObject requestJson = new JSONObject();
		// The literal must stay equal to MSGID_LOGIN if either one is changed.
		requestJson.put("msgId", "1001");
		requestJson.put("loginName", loginName);
		requestJson.put("pwd", pwd);
		requestJson.put("isVersion", isVersion);
		String request = requestJson.toJSONString();
		// the password is masked in the logged copy of the request
		JSONObject logJson = new JSONObject(requestJson);
		logJson.put("pwd", "***");
		Log.d("conferenceDebug","doLogin req:["+logJson.toJSONString()+"]");
		String response = null;

		ConferenceInfo confInfo = null;
		try {
			response = doHttpsPost(serverUrl,request);
			Log.d("conferenceDebug","doLogin response:["+response+"]");
			// Covers both null and "" from doHttpsPost, so nothing is parsed when there is no
			// body.
			if(!TextUtils.isEmpty(response)){
				confInfo = ConferenceInfo.readConfeneceMessage(response);
				Log.d("conferenceDebug","ConferenceInfo :["+confInfo.toString()+"]");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return confInfo;

	}



	/**
	 * Posts the full set of booking fields and parses a non-empty reply with
	 * Result.readConfeneceMessage. No message is mapped here, so callers read the codes
	 * themselves.
	 */
	public static Result createConference(String serverUrl,String componentId,String hPcode,String userSign
			,String conferenceType,String loginName,String conferenceName,
			String weeks, int duration,String startTime,int outBound, int emailNotice,int smsNotice, int remindNotice
			,int facsimile, int mode, int confType,String isVersion,JSONArray partyList){
		JSONObject requestJson = new JSONObject();
		requestJson.put("componentId", componentId);
		requestJson.put("userSign", userSign);
		requestJson.put("clientType", "android");
		// appType is always 1 and clientType always "android" for this request, whatever the
		// caller passes.
		requestJson.put("appType", 1);
		requestJson.put("hPcode", hPcode);
		requestJson.put("loginName", loginName);
		requestJson.put("conferenceName", conferenceName);
		requestJson.put("weeks", weeks);
		requestJson.put("duration", duration);
		requestJson.put("startTime", startTime);
		requestJson.put("outBound", outBound);
		requestJson.put("emailNotice", emailNotice);
		requestJson.put("smsNotice", smsNotice);
		requestJson.put("remindNotice", remindNotice);
		// The facsimile argument goes to the server under the key pingStatus.
		requestJson.put("pingStatus", facsimile);
		requestJson.put("mode", mode);
		requestJson.put("confType", confType);
		// A second put on the same key replaces the earlier value; both use outBound, so the body
		// is unchanged.
		requestJson.put("outBound", outBound);
		requestJson.put("partyList", partyList);
		requestJson.put("isVersion", isVersion);
		String request = requestJson.toJSONString();
		Log.d("conferenceDebug","createConference req:["+request+"]");
		String response = null;

		Result retResult = null;
		try {
			response = doHttpsPost(serverUrl,request);
			Log.d("conferenceDebug","createConference response:["+response+"]");
			if(!TextUtils.isEmpty(response)){
				retResult = Result.readConfeneceMessage(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retResult;

	}

	/**
	 * Posts the host code, participant list and telephone, then parses the reply. Only an
	 * errorCode of "0" gets a message, and that message is the literal "success" rather than a
	 * localized string.
	 */
	public static Result startConfernece(String serverUrl,String hostPcode,String isVersion,
			String userSign,JSONArray partyList,String telephone){
		JSONObject requestJson = new JSONObject();
		requestJson.put("userSign", userSign);
		requestJson.put("partyList", partyList);
		requestJson.put("hostPcode", hostPcode);
		requestJson.put("isVersion", isVersion);
		requestJson.put("telephone",telephone);
		requestJson.put("clientType", "android");

		String request = requestJson.toJSONString();
		Log.d("conferenceDebug","startConfernece req:["+request+"]");
		String response = null;

		Result retResult = null;
		try {
			response = doHttpsPost(serverUrl,request);
			Log.d("conferenceDebug","startConfernece response:["+response+"]");
			// The null check is already covered by TextUtils.isEmpty, which is true for null.
			if(response != null && !TextUtils.isEmpty(response)){
				retResult = Result.readConfeneceMessage(response);
			}

			// Reads getErrorCode, not getResult, so a reply that fills only the result field
			// leaves the message unset.
			if(retResult!=null && "0".equals(retResult.getErrorCode())){
				retResult.setMsg("success");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retResult;
	}
	/**
	 * Posts one call-out request for the given telephone and conference code and parses a
	 * non-empty reply into ConferenceCallOutInfo. It returns null on any exception or an empty
	 * body.
	 */
	public static ConferenceCallOutInfo callOut(String serverUrl,String telephone,String pcode,int isHost,
			String isVersion,String userSign,JSONArray partyList){
		
		JSONObject requestJson = new JSONObject();
		requestJson.put("telephone", telephone);
		requestJson.put("pcode", pcode);
		requestJson.put("isHost", isHost);
		requestJson.put("userSign", userSign);
		requestJson.put("clientType", "android");
		requestJson.put("isVersion", isVersion);
		requestJson.put("partyList", partyList);
		
		String request = requestJson.toJSONString();
		Log.d("conferenceDebug","callOut req:["+request+"]");
		String response = null;

		ConferenceCallOutInfo retResult = null;
		try {
			response = doHttpsPost(serverUrl,request);
			Log.d("conferenceDebug","callOut response:["+response+"]");
			if(!TextUtils.isEmpty(response)){
				retResult = ConferenceCallOutInfo.readConfeneceMessage(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retResult;
		
	}
	/**
	 * Same body keys as callOut, in a different order, and parsed the same way; which action the
	 * server takes depends on serverUrl.
	 */
	public static ConferenceCallOutInfo cancleCallOut(String serverUrl,String userSign,String pcode,String telephone,int isHost,
			String isVersion,JSONArray partyList){
		
		JSONObject requestJson = new JSONObject();
		requestJson.put("userSign", userSign);
		requestJson.put("pcode", pcode);
		requestJson.put("telephone", telephone);
		requestJson.put("clientType", "android");
		requestJson.put("isHost", isHost);
		requestJson.put("partyList", partyList);
		requestJson.put("isVersion", isVersion);
		
		String request = requestJson.toJSONString();
		Log.d("conferenceDebug","cancleCallOut req:["+request+"]");
		String response = null;

		ConferenceCallOutInfo retResult = null;
		try {
			response = doHttpsPost(serverUrl,request);
			Log.d("conferenceDebug","cancleCallOut response:["+response+"]");
			if(!TextUtils.isEmpty(response)){
				retResult = ConferenceCallOutInfo.readConfeneceMessage(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retResult;
	}
	
	/**
	 * Sends muteType with the caller's number and conference code, without a party list. The reply
	 * is parsed as ConferenceCallOutInfo.
	 */
	public static ConferenceCallOutInfo muteMeeting(String serverUrl,String userSign,String telephone,int isHost,
			String pcode,int muteType,String isVersion){
		
		JSONObject requestJson = new JSONObject();
		requestJson.put("userSign", userSign);
		requestJson.put("telephone", telephone);
		requestJson.put("isHost", isHost);
		requestJson.put("pcode", pcode);
		requestJson.put("muteType", muteType);
		requestJson.put("clientType", "android");
		requestJson.put("isVersion", isVersion);
		
		String request = requestJson.toJSONString();
		Log.d("conferenceDebug","muteMeeting req:["+request+"]");
		String response = null;

		ConferenceCallOutInfo retResult = null;
		try {
			response = doHttpsPost(serverUrl,request);
			Log.d("conferenceDebug","muteMeeting response:["+response+"]");
			if(!TextUtils.isEmpty(response)){
				retResult = ConferenceCallOutInfo.readConfeneceMessage(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retResult;
	}
	
	/**
	 * Same fields as muteMeeting plus partyList; as with the other posts, serverUrl alone selects
	 * the server operation.
	 */
	public static ConferenceCallOutInfo changerole(String serverUrl,String userSign,String telephone,int isHost,
			String pcode,int muteType,String isVersion,JSONArray partyList){
		
		JSONObject requestJson = new JSONObject();
		requestJson.put("userSign", userSign);
		requestJson.put("telephone", telephone);
		requestJson.put("isHost", isHost);
		requestJson.put("pcode", pcode);
		requestJson.put("muteType", muteType);
		requestJson.put("clientType", "android");
		requestJson.put("partyList", partyList);
		requestJson.put("isVersion", isVersion);
		
		String request = requestJson.toJSONString();
		Log.d("conferenceDebug","changerole req:["+request+"]");
		String response = null;

		ConferenceCallOutInfo retResult = null;
		try {
			response = doHttpsPost(serverUrl,request);
			Log.d("conferenceDebug","changerole response:["+response+"]");
			if(!TextUtils.isEmpty(response)){
				retResult = ConferenceCallOutInfo.readConfeneceMessage(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retResult;
	}
	/**
	 * Posts the end request and turns errorCode "0" into result "0" with the success message. Any
	 * other parsed reply gets the lost message, and a missing reply returns null.
	 */
	public static Result endConference(String serverUrl,String userSign,
			String pcode,String telephone,int isHost,String isVersion){
		
		JSONObject requestJson = new JSONObject();
		requestJson.put("userSign", userSign);
		requestJson.put("pcode", pcode);
		requestJson.put("telephone", telephone);
		requestJson.put("isHost", isHost);
		requestJson.put("clientType", "android");
		requestJson.put("isVersion", isVersion);
		
		String request = requestJson.toJSONString();
		Log.d("conferenceDebug","endConference req:["+request+"]");
		String response = null;

		Result retResult = null;
		try {
			response = doHttpsPost(serverUrl,request);
			Log.d("conferenceDebug","endConference response:["+response+"]");
			if(!TextUtils.isEmpty(response)){
				retResult = Result.readConfeneceMessage(response);
			}

			if (retResult != null && "0".equals(retResult.getErrorCode())) {
				// Copying the code into result lets callers test getResult() the same way they do
				// for the GET-based methods.
				retResult.setResult("0");
				retResult.setMsg(EmApplication.mContext.getResources().getString(R.string.success));
			} else if (retResult != null) {
				retResult.setMsg(EmApplication.mContext.getResources().getString(R.string.lost));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return retResult;
	}
	
	/**
	 * Posts lastActiveTime with the conference identity. It parses through
	 * readConfeneceMessageForCIS, a different parser from the GET-based queryConferenceMsg.
	 */
	public static MsgConference refreshConference(String serverUrl,String userSign,
			String pcode,String telephone,int isHost,String isVersion,long lastActiveTime){
		
		JSONObject requestJson = new JSONObject();
		requestJson.put("userSign", userSign);
		requestJson.put("pcode", pcode);
		requestJson.put("telephone", telephone);
		requestJson.put("isHost", isHost);
		requestJson.put("clientType", "android");
		requestJson.put("isVersion", isVersion);
		requestJson.put("lastActiveTime", lastActiveTime);
		
		String request = requestJson.toJSONString();
		Log.d("conferenceDebug","refreshConference req:["+request+"]");
		String response = null;

		MsgConference retResult = null;
		try {
			response = doHttpsPost(serverUrl,request);
			Log.d("conferenceDebug","refreshConference response:["+response+"]");
			if(!TextUtils.isEmpty(response)){
				retResult = MsgConference.readConfeneceMessageForCIS(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retResult;
	}
	
	
	/**
	 * Plain HTTP variant that builds a new DefaultHttpClient for each call and shuts its
	 * connection manager down in finally. Each call therefore opens its own connection and leaves
	 * nothing pooled.
	 */
	public static String doHttpPost(String serverURL,String req) throws Exception{
		Log.d("conferenceDebug","doHttpPost:serverURL="+serverURL);
		String response = null;
		BasicHttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 30*1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30*1000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		// These parameters are attached to the request by setParams below, not to the client,
		// which is built with defaults.
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
		
		DefaultHttpClient httpClient  = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(serverURL);
		httpPost.addHeader("Content-Type", "application/json;charset=utf-8");
		httpPost.addHeader("Accept", "application/json");
		StringEntity se = new StringEntity(req, HTTP.UTF_8);
		httpPost.setEntity(se);
		httpPost.setParams(httpParameters);
		try {
		HttpResponse responde = null;
		try { 
			responde = httpClient.execute(httpPost);
		}catch (UnknownHostException e){
			 // An unresolvable host becomes a generic Exception whose message starts with "Unable
			 // to access ".
			 throw new Exception("Unable to access "+e.getLocalizedMessage());
		}catch(SocketException e){
			Log.e("conferenceDebug","SocketException:["+e.getMessage().toString()+"]");
			throw new Exception(e.getLocalizedMessage());
		}
		
		int sCode = responde.getStatusLine().getStatusCode() ;
		Log.d("conferenceDebug","response code :sCode="+sCode);
		// Only status 200 yields a body; any other status, such as 404, throws "StatusCode is 404"
		// after the finally block shuts the client down.
		if(sCode==200){
			response = EntityUtils.toString(responde.getEntity());
		}else{
			throw new Exception("StatusCode is "+sCode);
		}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return response;
	}
	/**
	 * Encrypts the default-charset bytes of datasource with a DES key made from the first 8 bytes
	 * of password and returns the result as Base64 without line breaks. Any failure, including a
	 * password shorter than 8 bytes, which DESKeySpec rejects, is logged and returns null.
	 */
	public static String desCrypto(String datasource, String password)
	{
		try
		{
			SecureRandom random = new SecureRandom();
			DESKeySpec desKey = new DESKeySpec(password.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(desKey);
			// A bare "DES" name takes the provider's default mode and padding, so decrypt must use
			// the same name to reverse it.
			Cipher cipher = Cipher.getInstance("DES");

			cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
			byte[] temp = cipher.doFinal(datasource.getBytes());
			if (temp != null)
			{
				// NO_WRAP keeps the output on one line. If the padding fills whole 8-byte blocks,
				// a 5-byte input gives 8 bytes, which is 12 Base64 characters.
				return Base64.encodeToString(temp, Base64.NO_WRAP);
			}
		}
		catch (Throwable e)
		{
			Log.e(TAG,"desCrypto error:["+e.getMessage()+"]");
		}
		return null;
    }

	/**
	 * Reverses desCrypto: it Base64-decodes src, decrypts with the same key rule and builds a
	 * String in the default charset. It catches Exception and returns null on a wrong key, bad
	 * padding or bad Base64.
	 */
	public static String decrypt(String src, String password)
	{
		try
		{
			SecureRandom random = new SecureRandom();
			DESKeySpec desKey = new DESKeySpec(password.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(desKey);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, securekey, random);
			// Base64.DEFAULT also reads the single-line NO_WRAP text that desCrypto produces.
			byte[] temp = cipher.doFinal(Base64.decode(src, Base64.DEFAULT));
			if (temp != null)
			{
				return new String(temp);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"decrypt error:["+e.getMessage()+"]");
		}
		return null;

	}
	
	/**
	 * Runs one doLogin with fixed sample arguments and ignores the result.
	 */
	public static void test(){
		doLogin("http://203.0.113.10:8080/rest/user/login", "test.user@mail.example", "YOUR_PASSWORD", "1.0.0");
	}

	/**
	 * Static synchronized, so all calls from any thread run one at a time through the shared
	 * client. It returns the body on 200 and throws otherwise.
	 */
	public static synchronized String doHttpsPost(String serverURL, String req)
			throws Exception {

		BasicHttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = CONNECTION_TIMEOUT;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = CONNECTION_TIMEOUT;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// The params take effect on the client only on the first call; later calls get the
		// existing client, and these params still reach the request through setParams.
		HttpClient httpClient = initHttpClients(httpParameters);
		HttpPost httpPost = new HttpPost(serverURL);
		httpPost.addHeader("Content-Type", "application/json;charset=utf-8");
		httpPost.addHeader("Accept", "application/json");
		StringEntity se = new StringEntity(req, HTTP.UTF_8);
		httpPost.setEntity(se);
		httpPost.setParams(httpParameters);
		HttpResponse responde = null;
		try {
			responde = httpClient.execute(httpPost);
		} catch (UnknownHostException e) {
			Log.e("conferenceDebug", "response UnknownHostException:["
					+ e.getLocalizedMessage() + "]");
			throw new Exception("Unable to access " + e.getLocalizedMessage());
		} catch (SocketException e) {
			Log.e("conferenceDebug", "response SocketException error:["
					+ e.getLocalizedMessage() + "]");
			e.printStackTrace();
			throw new Exception(e.getLocalizedMessage());
		}
		// If execute throws any IOException other than the two caught above, it propagates as is,
		// and the static callers catch it and return null.
		int sCode = responde.getStatusLine().getStatusCode();
		if (sCode == HttpStatus.SC_OK) {
			// EntityUtils reads the body to the end, which releases the pooled connection for the
			// next request.
			return EntityUtils.toString(responde.getEntity());
		} else {
			// The client is kept, so the unread body is consumed to give its connection back.
			if (responde.getEntity() != null) {
				responde.getEntity().consumeContent();
			}
			throw new Exception("StatusCode is " + sCode);
		}
	}

	/**
	 * Builds the shared client once with pooled connections and returns it on every later call. On
	 * a build error it returns a throwaway DefaultHttpClient that is not stored, so the next call
	 * tries the full build again.
	 */
	public static synchronized HttpClient initHttpClients(HttpParams params) {

		if (client == null) {

			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// Loading with null creates an empty keystore; it only satisfies the superclass
				// constructor, since the overridden createSocket methods use the factory's own
				// SSLContext.
				trustStore.load(null, null);

				SSLSocketFactory sf = new SSLSocketFactoryImp(trustStore);
				// Sets a host-name check on the factory that registry uses for every https
				// connection.
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				// These calls change the caller's params object, so the same settings also reach
				// the request that doHttpsPost sends.
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

				SchemeRegistry registry = new SchemeRegistry();
				// Registering both schemes lets the one client serve http and https URLs on their
				// default ports, 80 and 443.
				registry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));

				// A thread-safe pooled manager lets the one client be reused across calls.
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(
						params, registry);
				client = new DefaultHttpClient(ccm, params);
				return client;
			} catch (Exception e) {
				e.printStackTrace();

				return new DefaultHttpClient(params);
			}
		} else {
			return client;
		}
	}

	/**
	 * SSL socket factory that makes its sockets from its own TLS SSLContext instead of the
	 * superclass's. Both createSocket paths go through that context, so it decides which server
	 * certificates are accepted.
	 */
	public static class SSLSocketFactoryImp extends SSLSocketFactory {
		/**
		 * Runs before the constructor body, so a missing TLS provider throws
		 * NoSuchAlgorithmException from the constructor, and initHttpClients falls back to a plain
		 * client.
		 */
		final SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryImp(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// validate server certificates against the system trust store
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);

			sslContext.init(null, tmf.getTrustManagers(), null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Layers TLS over an already connected socket, the path HttpClient takes when it
			// upgrades an existing connection.
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected TLS socket; HttpClient connects it and runs the handshake.
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * Posts the login name and userSign and parses a non-empty reply with the same ConferenceInfo
	 * parser as doLogin. It returns null on any exception or an empty body.
	 */
	public static ConferenceInfo getBalanceFromCIS(String serverUrl,String loginName,String isVersion,
			String userSign){
		JSONObject requestJson = new JSONObject();
		requestJson.put("userSign", userSign);
		requestJson.put("loginName", loginName);
		requestJson.put("isVersion", isVersion);
		requestJson.put("clientType", "android");
		String request = requestJson.toJSONString();
		Log.d("conferenceDebug","getBalanceFromCIS req:["+request+"]");
		String response = null;

		ConferenceInfo confInfo = null;
		try {
			response = doHttpsPost(serverUrl,request);
			Log.d("conferenceDebug","getBalanceFromCIS response:["+response+"]");
			if(response != null && !TextUtils.isEmpty(response)){
				confInfo = ConferenceInfo.readConfeneceMessage(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return confInfo;
	}

}
