/*
 * Sends a device push-notification token to configured web endpoints, and reads or switches the
 * notification state for that token. postNotificationToken stores the token and a user agent
 * chosen by token kind in static fields. Each of the three request methods then builds a small
 * JSON body and passes URL, user agent and body to a new AsynchHttpClient task, which sends a
 * POST, PUT or GET-with-body off the UI thread. The status methods reuse savedUserAgentStr, so
 * before postNotificationToken has run they pass a null user agent. entityToString and
 * entityToJSON turn a response body into text or a JSONObject.
 */
package com.pelvedor.prosportsframework.utils;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtils {
	
    /**
     * Written only by postNotificationToken; getNotificationStatus and setNotificationStatus read
     * the user agent from here rather than taking it as an argument.
     */
    public static String savedUserAgentStr = null;
    public static String savedNotifyToken = null;
	
	/**
	 * convert a {@link HttpEntity} to a {@link String}
	 * @param entity : {@link HttpEntity}
	 * @return {@link String}
	 */
	public static String entityToString (HttpEntity entity) {
		// Stays empty and is returned at once when the entity's content cannot be obtained,
		// including when entity is null and getContent throws.
		String content = "";
        InputStream inputStream;
		try {
			
	        inputStream = entity.getContent();
		
		} catch (Exception e) {
			return content;
		}
        // No charset is given, so the platform default charset decodes the bytes.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                Log.v("Response",line);
                // readLine strips line terminators and each line gets "\n" back, so "a\r\nb"
                // becomes "a\nb\n" and any non-empty result ends with a newline.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // A read failure is rethrown unchecked, unlike a getContent failure, which returns "";
            // the finally block still closes the stream first.
            throw new RuntimeException(e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            	Log.e("Notification Utils", e.toString());
            }
        }
     
        content = sb.toString();
		
		return content;
	} // entityToString()
	
	/**
	 * Convert {@link HttpEntity } to {@link JSONObject }
	 * @param entity : {@link HttpEntity}
	 * @return {@link JSONObject}
	 */
	public static JSONObject entityToJSON (HttpEntity entity) {
		// Returns null when the body is not a valid JSON object, including the empty string
		// entityToString gives on failure, so callers must check for null.
		JSONObject	jObject = null;
		try {
			jObject = new JSONObject(entityToString(entity));
		} catch (JSONException e) {
			Log.w("Causth JSON Object excetpion", e.toString());
		}
		return jObject;
	}// entityToJSON()
	
	/**
	 * Post the "device token" to the NOS at a particular webserver URL 
	 * @param notifyTokenStr : string containing the "device id"
	 * @param isADMToken : set to "true" if the registration request called during the call to the ADM Service
	 */
	public static void postNotificationToken (String notifyTokenStr, Boolean isADMToken) {
		
		// Both fields are overwritten before the null check, so a call with a null token still
		// clears the saved token.
		savedUserAgentStr	= isADMToken ? Const.NOTIFICATION_ADM_USER_AGENT : Const.NOTIFICATION_GCM_USER_AGENT ;
		savedNotifyToken	= notifyTokenStr;
		
		// Any missing piece means the method returns without sending anything and without
		// reporting it.
		if ((Const.NOTIFICATION_POSTTOKEN_URL == null) || (savedUserAgentStr == null) || (savedNotifyToken == null)) {
			return;
		}
		JSONObject jsonObject           = new JSONObject();
		try
		{
		    jsonObject.put("deviceToken", savedNotifyToken);
		    // The server receives topic and userData as empty strings.
		    jsonObject.put("topic", "");
		    jsonObject.put("userData","");
		}
		catch(JSONException e)
		{
		      e.printStackTrace();
		}
		
		// With a null handler, doInBackground calls the handler-less execute and the response is
		// dropped.
		AsynchHttpClient	jsonClient	= new AsynchHttpClient(AsynchHttpClient.HttpClientRequestType.POST_REQUESTTYPE, null);
		
		// Argument order must match doInBackground, which reads URL, user agent and JSON body from
		// params[0], [1] and [2].
		jsonClient.execute(Const.NOTIFICATION_POSTTOKEN_URL, savedUserAgentStr, jsonObject.toString());		
	}
	
	/**
	 * Sends {"deviceToken": token} as the body of a GET request; respHandler is called on the
	 * task's background thread with the response.
	 */
	public static void getNotificationStatus(String notifyTokenStr, ResponseHandler<Void> respHandler) {
	    JSONObject          jsonObject      = new JSONObject();
		
		if ((Const.NOTIFICATION_GETTOKENSTATUS_URL == null) || (notifyTokenStr == null)) {
			return;
		}
		
		try {
		    jsonObject.put("deviceToken", notifyTokenStr);
		    Log.i("Token String in getNotificationStatus", notifyTokenStr);
		} catch(JSONException e){
		      e.printStackTrace();
		}
		
		AsynchHttpClient	jsonClient	= new AsynchHttpClient(AsynchHttpClient.HttpClientRequestType.GET_REQUESTTYPE, respHandler);
		
		jsonClient.execute(Const.NOTIFICATION_GETTOKENSTATUS_URL, savedUserAgentStr, jsonObject.toString());
	}
	
	/**
	 * Sends the token and the boolean deviceSwitch in a PUT request; a null token or unset URL
	 * returns without sending.
	 */
	public static void setNotificationStatus(String notifyTokenStr, boolean enabled, ResponseHandler<Void> respHandler) {
	    JSONObject          jsonObject      = new JSONObject();
	    
		if ((Const.NOTIFICATION_SETTOKENSTATUS_URL == null) || (notifyTokenStr == null)) {
			return;
		}
		
		try {
		    jsonObject.put("deviceToken", notifyTokenStr);
		    Log.i("Token String in setNotificationStatus", notifyTokenStr);
		    jsonObject.put("deviceSwitch",enabled);
		} catch(JSONException e){
		      e.printStackTrace();
		}
		
		AsynchHttpClient	jsonClient	= new AsynchHttpClient(AsynchHttpClient.HttpClientRequestType.PUT_REQUESTTYPE, respHandler);
		jsonClient.execute(Const.NOTIFICATION_SETTOKENSTATUS_URL, savedUserAgentStr, jsonObject.toString());
	}
	
	/**
	 * Each instance carries one request type and one optional handler. As with any AsyncTask, an
	 * instance can be executed only once, so the callers above create a new one per request.
	 */
	public static class AsynchHttpClient extends AsyncTask< String, Void, String>	{
		
		public enum HttpClientRequestType	{
			POST_REQUESTTYPE,
			PUT_REQUESTTYPE,
			GET_REQUESTTYPE
		}
		
		HttpClientRequestType	savedRequestType	= HttpClientRequestType.GET_REQUESTTYPE;
		ResponseHandler<Void> savedRespHandler		=	null;
		
		protected AsynchHttpClient(HttpClientRequestType requestType,ResponseHandler<Void> inResponseHndlr)	{
			savedRequestType	= requestType;
			savedRespHandler	= inResponseHndlr;
		}
		
		/**
		 * Every type maps to a class that can carry a body, so setEntity in doInBackground works
		 * for all three; an unknown type falls back to GET.
		 */
		protected HttpEntityEnclosingRequestBase getRequestByType	(HttpClientRequestType inReqType, String inReqURL)	{
			
			HttpEntityEnclosingRequestBase	retReq;
			
			switch(inReqType)	{
			
				case POST_REQUESTTYPE:
					retReq	=	new HttpPost(inReqURL);
					break;
					
				case PUT_REQUESTTYPE:
					retReq	=	new HttpPut(inReqURL);
					break;
					
				case GET_REQUESTTYPE:
				default:
					// HttpGet cannot carry an entity, so the GET case uses HttpGetWithEntity to
					// send the JSON body.
					retReq	=	new HttpGetWithEntity(inReqURL);
					break;				
			}
			
			return retReq;
		}
		
		
		@Override
		protected void onPreExecute () {
			
		}

		@Override
		protected String doInBackground (String... params) {
			String requestURLStr	= params[0];
			String userAgentStr		= params[1];
			String jsonStr			= params[2];
			
			// A fresh client is built per request with the caller's user agent and closed in the
			// finally block below.
			AndroidHttpClient httpClient	= AndroidHttpClient.newInstance(userAgentStr);
	             
		       
		       HttpEntityEnclosingRequestBase request;
		       try {
		    		request	= getRequestByType(savedRequestType, requestURLStr);
		    		request.addHeader("Content-Type", "application/json");
					request.addHeader("Accept", "application/json");
					request.setEntity(new StringEntity(jsonStr));
					
					if (savedRespHandler != null) {
						httpClient.execute(request, savedRespHandler);
					} else {
						httpClient.execute(request);	
					}

				} catch (Exception e) {
					// Any failure, including a non-2xx-triggered exception from the handler, is
					// only printed; the caller is not told.
					e.printStackTrace();
				} finally {
					httpClient.close();
				}
		       
			// The result is always null and onPostExecute does nothing with it.
			return null;
		}
		
		@Override
		protected void onPostExecute (String result) {
			
		}
		
		@Override
		protected void onProgressUpdate (Void... values) {
			
		}
		
		
	}
	
 /**
  * Inherits HttpPost's ability to hold a body but reports "GET" as its method, so the request line
  * says GET while the JSON entity is still sent.
  */
 public static class HttpGetWithEntity extends HttpPost {
	    public static final String METHOD_NAME = "GET";
	    public HttpGetWithEntity(final URI url) {
	        super(url);
	    }

	    public HttpGetWithEntity(final String url) {
	        super(url);
	    }

	    @Override
	    public String getMethod() {
	        return METHOD_NAME;
	    }
	}
	
}// NotificationUtils
