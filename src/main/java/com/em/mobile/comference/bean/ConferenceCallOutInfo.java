/*
 * Parses a JSON message into a ConferenceCallOutInfo that holds a result string, an error code and
 * two lists of CallOutResult entries. The static reader walks the top-level object once. It fills
 * each field as its key appears and skips unknown keys. successList and failureList are each read
 * by the same nested loop into a fresh list. CallOutResult is an inner class, so each entry is
 * created through the outer instance being filled.
 */
package com.em.mobile.comference.bean;

import android.util.Log;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ConferenceCallOutInfo {
	
	private String result;
	private String errorCode;
	private List<CallOutResult> successList;
	private List<CallOutResult> failureList;
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public List<CallOutResult> getSuccessList() {
		return successList;
	}
	public void setSuccessList(List<CallOutResult> successList) {
		this.successList = successList;
	}
	public List<CallOutResult> getFailureList() {
		return failureList;
	}
	public void setFailureList(List<CallOutResult> failureList) {
		this.failureList = failureList;
	}
	
	/**
	 * jsonMsg must not be null: the reader is built before the try block, so a null argument
	 * throws out of this method instead of being logged.
	 */
	public static ConferenceCallOutInfo readConfeneceMessage(String jsonMsg){
		ConferenceCallOutInfo mConferenceCallOutInfo = new ConferenceCallOutInfo();
    	JsonReader reader = new JsonReader(new StringReader(jsonMsg));
    	
    	try {
    		reader.beginObject();
        	
        	while (reader.hasNext()) {
        		String name = reader.nextName();
        		// If a key repeats, its setter runs again and the last value wins.
        		if(name.equals("result")){
        			mConferenceCallOutInfo.setResult(reader.nextString());
        		}else if (name.equals("successList")) {
        			// A successList that is null, a string or any other non-array is skipped
        			// whole, and the list field keeps its earlier value (null unless set before),
        			// so callers must handle null as well as an empty list.
        			if (reader.peek() != JsonToken.BEGIN_ARRAY) {
        				reader.skipValue();
            			continue;
            		}
        			List<CallOutResult> successResultList = new ArrayList<CallOutResult>();
    				reader.beginArray();
    				while(reader.hasNext()) {
    					CallOutResult mCallOutResult = mConferenceCallOutInfo.new CallOutResult();
    					reader.beginObject();
    					while (reader.hasNext()) {
    						String succName =reader.nextName();
    						if(succName.equals("telephone")){
    							mCallOutResult.setTelephone(reader.nextString());
    						}else if(succName.equals("host")){
    							// The entry's "host" value is stored as partyRole; any other key
    							// inside an entry is skipped.
    							mCallOutResult.setPartyRole(reader.nextString());
    						}else{
    							reader.skipValue();
    						}
    					}
    					reader.endObject();
    					successResultList.add(mCallOutResult);
    				}
    				reader.endArray();
    				// The list is stored only after its closing bracket is read, so a parse error
    				// partway through drops the whole partial list.
    				mConferenceCallOutInfo.setSuccessList(successResultList);
        		} else if (name.equals("failureList")) {
        			if (reader.peek() != JsonToken.BEGIN_ARRAY) {
        				reader.skipValue();
            			continue;
            		}
        			List<CallOutResult> failureResultList = new ArrayList<CallOutResult>();
    				reader.beginArray();
    				while(reader.hasNext()) {
    					CallOutResult mCallOutResult = mConferenceCallOutInfo.new CallOutResult();
    					reader.beginObject();
    					while (reader.hasNext()) {
    						String failName =reader.nextName();
    						if(failName.equals("telephone")){
    							mCallOutResult.setTelephone(reader.nextString());
    						}else if(failName.equals("host")){
    							mCallOutResult.setPartyRole(reader.nextString());
    						}else{
    							reader.skipValue();
    						}
    					}
    					reader.endObject();
    					failureResultList.add(mCallOutResult);
    				}
    				reader.endArray();
    				mConferenceCallOutInfo.setFailureList(failureResultList);
        		} else if(name.equals("errorCode")) {
        			mConferenceCallOutInfo.setErrorCode(reader.nextString());
        		} else {
        			reader.skipValue();
        		}
        	}
        	reader.endObject();
		}catch (Exception e) {
			Log.d("ConfeneceInfo","readConfeneceInfo() e= "+e.toString());
		}

		return mConferenceCallOutInfo;   	
    }
	
	public class CallOutResult {
		
		/**
		 * Filled from the entry's "host" key.
		 */
		private String partyRole;
		private String telephone;
		public String getTelephone() {
			return telephone;
		}
		public void setTelephone(String telephone) {
			this.telephone = telephone;
		}
		public String getPartyRole() {
			return partyRole;
		}
		public void setPartyRole(String partyRole) {
			this.partyRole = partyRole;
		}
	}	
	
	
}
