/*
 * Builds GET URLs for Withings endpoints (notify subscribe, revoke and list; measurements; user;
 * activity) and sends them OAuth-signed with this instance's consumer key, consumer secret, token
 * and token secret. Each public method formats a query on the static apiHost and hands it to
 * sendRequest. sendRequest signs and executes the request, reads the body into a JSONObject, and
 * passes that object to handleErrors, which toasts any error messages. Network or parse failures
 * are only logged, and the caller gets an empty JSONObject instead of an exception.
 */
package com.talmeria.withings;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;

import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(8)
public final class WithingsApi {

    private Context context;
    // consumer key and secret used to instantiate the OAuth consumer
    private String consumerKey;    // consumer_key
    private String consumerSecret; // consumer_secret
    /**
     * Sent URL-encoded as the callbackurl parameter by both addSubscription and
     * revokeSubscription.
     */
    private final String baseUrl = "http://sync.example/rest/withings";
    // Base URLs of the API and of the OAuth pages; a test may point them at a local server.
    public static String apiHost = "https://wbsapi.withings.net";
    public static String authHost = "https://oauth.withings.com";

    // user token and user secret
    private String token;
    private String tokenSecret;
    private String userId;
    
    public WithingsApi(
    		Context context,
    		String consumerKey,
    		String consumerSecret,
    		String token,
    		String tokenSecret,
    		String userId
    		) 
    {
    	this.context = context;
    	this.consumerKey = consumerKey;    	    	
    	this.consumerSecret = consumerSecret;
    	this.token = token;
    	this.tokenSecret = tokenSecret;
    	this.userId = userId;
    } 

	/**
	 * Shows one toast for each entry in an "errors" array that has a message. A message containing
	 * "601" is replaced by the localized quota text. A malformed array ends the loop silently
	 * through the ignored JSONException.
	 */
	private void handleErrors(JSONObject json) {
    	// 601: subscription quota reached
        try {
        	if (!json.isNull("errors")) {
        		JSONArray errors = json.getJSONArray("errors");
        		for (int k = 0; k < errors.length(); k++) {
        			JSONObject error = errors.getJSONObject(k);
        			if (!error.isNull("message")) { 
		        			String returnText = error.getString("message");
		        			// Add context-specific texts
		        			if (returnText.contains("601")) returnText = context.getString(R.string.withings_quota_reached);
		        			AppUtil.broadcastToast(context, returnText);
		        	}
        		}
        	}
        } catch (JSONException e) {
        }	
	}
	
	
	
	// signed request to the Withings API
	private JSONObject sendRequest(String hrefStr) {
		
		// Starts empty, so callers receive an empty object, never null, when any step below fails.
		JSONObject json = new JSONObject(); 		
	        
	    try {
	    	
           HttpClient httpclient = new DefaultHttpClient();
           
           OAuthConsumer consumer = new CommonsHttpOAuthConsumer(this.consumerKey, this.consumerSecret); //sets consumer key and a secret
           consumer.setTokenWithSecret(this.token, this.tokenSecret);// sets user tokens
           // sign returns a new URL with the OAuth parameters appended, and the request must use
           // that returned string.
           hrefStr = consumer.sign(hrefStr); // signs URL with consumer info and user tokens
           	           	           
           HttpGet httpget = new HttpGet(hrefStr);
           HttpResponse response = httpclient.execute(httpget);
           if(AppConfig.DEBUG) Log.d("MFC","Withings API: Response: "+response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());        
           HttpEntity entity = response.getEntity();
           BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
           
           String line = "";
           String data = "";
           // readLine strips line breaks, so the body is joined without them, which JSON parsing
           // tolerates.
           while ((line = reader.readLine()) != null) {
           	data += line;
           } 	            	            
       	if(AppConfig.DEBUG) Log.d("MFC","Withings API: Response: "+data);
           // A body that is not JSON throws here and falls to the catch, leaving json as the empty
           // object.
           json = new JSONObject(data);
           // check for error from server
           handleErrors(json);
           
	    } catch (Exception e) {
	    	// Network, signing and parsing errors all end here, and nothing is rethrown.
	    	Log.e("MFC", "Withings API: ",e);
	    }
	    return json;
	}
	
	
	/**
	 * Uses the user id as the comment. The callback and the comment are UTF-8 URL-encoded, but
	 * userid is inserted as is.
	 */
	public JSONObject addSubscription() throws UnsupportedEncodingException {
           String path = apiHost + "/notify";
           String action = "subscribe";
           String userId = this.userId;
           String comment = this.userId;
           String callbackUrl = URLEncoder.encode(this.baseUrl, "utf-8");		   
		   String uriStr = String.format("%s?action=%s&userid=%s&callbackurl=%s&comment=%s", path, action, userId, callbackUrl, URLEncoder.encode(comment, "utf-8"));
		   if(AppConfig.DEBUG) Log.d("MFC","addSubscription: "+uriStr);
		   JSONObject json = sendRequest(uriStr);

		   return json;
	}
	
	public JSONObject getMeasurements(long start, long end) {
		// apiHost is concatenated into the format string, so any '%' in it would be read as a
		// format specifier.
		String uriStr = String.format(apiHost + "/measure?action=getmeas&userid=%s&startdate=%d&enddate=%d", this.userId, start, end);
		return sendRequest(uriStr);
	}

	/**
	 * Uses the argument, not this.userId, and appends it without encoding.
	 */
	public JSONObject getUser(String userId) {
		String uriStr= apiHost + "/user?action=getbyuserid&userid="+userId;
		return sendRequest(uriStr);
	}
	
	public JSONObject listSubscriptions() {
		String uriStr= String.format(apiHost + "/notify?action=list&userid=%s", this.userId);
		if(AppConfig.DEBUG) Log.d("MFC","WithingsAPI: notifyList: "+uriStr);
		return sendRequest(uriStr);
	}
	
	/**
	 * date is inserted verbatim, so it must already be in the form the v2 endpoint accepts.
	 */
	public JSONObject getActivity(String date) {
		String uriStr = String.format(apiHost + "/v2/measure?action=getactivity&userid=%s&date=%s", this.userId, date);
		return sendRequest(uriStr);
	}
	
	/**
	 * Sends the same encoded callback URL as addSubscription, with action revoke and no comment.
	 */
	public JSONObject revokeSubscription() throws UnsupportedEncodingException {
		// Revoke subscription			
        String path = apiHost + "/notify";
        String action = "revoke";
        String callbackUrl = URLEncoder.encode(this.baseUrl, "utf-8");		   
		String uriStr = String.format("%s?action=%s&userid=%s&callbackurl=%s", path, action, this.userId, callbackUrl);
		if(AppConfig.DEBUG) Log.d("MFC","notifyRevoke: "+uriStr);
		
		JSONObject json = sendRequest(uriStr);

		return json;
	}

	
}
