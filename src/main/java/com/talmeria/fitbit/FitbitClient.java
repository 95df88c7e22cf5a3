/*
 * Wraps the Fitbit web API for the app's profile, body, glucose, blood pressure, heart rate and
 * subscription calls. Every public method builds a URL under apiHost and hands it to one of three
 * private senders: executeGet, sendPost or sendDelete. Each sender signs the request with OAuth
 * 1.0 through signpost, using the stored consumer and token pairs, and runs it on a new
 * DefaultHttpClient. GET and POST replies are parsed as JSON and passed through checkErrors, which
 * can only raise a quota toast. Failures come back as an empty JSONObject or false rather than as
 * exceptions.
 */
package com.talmeria.fitbit;

import android.annotation.TargetApi;
import android.content.Context;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(8)
public final class FitbitClient {
	
	// Base URLs of the API and of the OAuth authorize page; a test may point them at a local server.
	public static String apiHost = "https://api.fitbit.com";
	public static String authHost = "https://www.fitbit.com";
	
	/**
	 * Used by checkErrors for the quota message and the broadcast toast.
	 */
	private Context context;

	/**
	 * The consumer key and secret and the user's access token pair are set only by the
	 * constructor, and every request signs with all four.
	 */
	private String consumerKey;

	private String consumerSecret;

	private String token;

	private String tokenSecret;	
	
	/**
	 * Only stores its arguments; nothing is validated or sent until a request method runs.
	 */
	public FitbitClient(Context context, String consumerKey, String consumerSecret,
			String token, String tokenSecret) {
		
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.token = token;
		this.tokenSecret = tokenSecret;
		
		this.context = context;
	}
	
    /**
     * language selects the Accept-Language header: 1 sends en_US, 2 sends en_GB, and any other
     * value, such as the 0 passed by the blood pressure, heart rate and subscription calls, sends
     * none.
     */
    private JSONObject sendPost(String uri, String data, int language) {
    	
        JSONObject json = new JSONObject();
        try {
        	
            OAuthConsumer consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
            consumer.setTokenWithSecret(token, tokenSecret);

            HttpPost request = new HttpPost(uri);
            switch(language) {
            	
            	case 1:
            		request.addHeader("Accept-Language", "en_US");
            		break;
            		
            	case 2:
            		request.addHeader("Accept-Language", "en_GB");
            		break;
            }
            
            // data must already be a URL-encoded form string; null, as passed by addSubscription,
            // posts with no body.
            if (data != null) {

            	StringEntity params = new StringEntity(data);
            	params.setContentType("application/x-www-form-urlencoded");            	
            	request.setEntity(params);
            }
            
            // Signing comes after the entity is set because an OAuth signature of a form-encoded
            // POST covers its body parameters.
            consumer.sign(request);
            
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);

            BufferedReader bR = new BufferedReader(new InputStreamReader(response
                    .getEntity().getContent()));
            String line = "";
            String body = "";

            // Lines are joined without separators, which JSON parsing tolerates. An empty or
            // non-JSON body makes the JSONObject constructor throw, leaving the empty object to be
            // returned.
            while ((line = bR.readLine()) != null) {
                body += line;
            }

            json = new JSONObject(body);
                        
            // json is assigned before this call, so the parsed reply is still returned if anything
            // inside checkErrors throws.
            checkErrors(json);
        } catch (Exception e) {
            // On failure the empty object is returned
        }
        
        return json;
    }
    
    /**
     * Same signing, execution and parsing as sendPost, for a request the public getters have
     * already built; reads never set an Accept-Language header.
     */
    private JSONObject executeGet(HttpGet request) {
    	
        JSONObject json = new JSONObject();
        
        try {

            OAuthConsumer consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
            consumer.setTokenWithSecret(token, tokenSecret);

            consumer.sign(request);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);

            BufferedReader bR = new BufferedReader(new InputStreamReader(response
                    .getEntity().getContent()));
            String line = "";
            String body = "";

            while ((line = bR.readLine()) != null) {
                body += line;
            }

            json = new JSONObject(body);
            
            checkErrors(json);
        } catch (Exception e) {
            // On failure the empty object is returned
        }
        
        return json;
    }
    
    /**
     * Looks for an errors array and raises a toast for each error whose message contains quota
     * reached. The response is left unchanged, and other errors pass without notice.
     */
    private void checkErrors(JSONObject response) {
    	
        try {
        		
        	if (!response.isNull("errors")) {
        			
		        JSONArray errors = response.getJSONArray("errors");
		            
		        for (int i = 0; i < errors.length(); i++) {
		            
		            JSONObject error = errors.getJSONObject(i);
		            	
		            if (!error.isNull("message")) {
		            		
			            if (error.getString("message").contains("quota reached")) {
			            		
			            	AppUtil.broadcastToast(context, 
			            			this.context.getString(R.string.fitbit_quota_reached));
			            }
		            }
		        }
        	}
	    } catch (JSONException e) {
	        	
	        // Do nothing
	    }
    }
    
    /**
     * Only a 204 No Content status counts as success; any other status or any exception gives
     * false, and the response body is never read.
     */
    private boolean sendDelete(String url) {
    	
    	boolean success = false;
    	
        try {
            OAuthConsumer consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
            consumer.setTokenWithSecret(token, tokenSecret);
            HttpDelete request = new HttpDelete(url);

            consumer.sign(request);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);

            switch (response.getStatusLine().getStatusCode()) {
                case 204:
                    success = true;
                    break;
            }
        }  catch (Exception e) {
            // On failure false is returned
        }
        
        return success;
    }
	
    /** Gets user profile **/
    public JSONObject getProfile() {
    	
        // The dash in these paths stands for the user the token was issued to, as the Fitbit API
        // defines it.
        HttpGet httpGet = new HttpGet(apiHost + "/1/user/-/profile.json");	
	    return executeGet(httpGet);
    }
    
	/** Gets a list of body measurements **/
	public JSONObject getBodyMeasurements(String date) {
    	
		// date is inserted into the path as given, with no encoding or format check; the other
		// date-based getters do the same.
		String url = apiHost + "/1/user/-/body/date/" + date + ".json";
        HttpGet httpGet = new HttpGet(url);	
	    return executeGet(httpGet);
	}

    /** Adds a weight log entry **/
    public JSONObject logBodyMeasurement(String weight, String bodyFat, 
    		String waist, int system, String date) {

        // Weight, fat and waist are each sent only when they parse to a value above zero. For
        // weight 80.5, bodyFat 0 and waist 90 the form holds weight=80.5 and waist=90 followed by
        // the date pair, with fat left out.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        if (AppUtil.stringToDouble(weight) > 0) {
        	
            params.add(new BasicNameValuePair("weight", weight));
        }
        
        if (AppUtil.stringToDouble(bodyFat) > 0) {
        	
            params.add(new BasicNameValuePair("fat", bodyFat));
        }
        
        if (AppUtil.stringToDouble(waist) > 0) {
        	
            params.add(new BasicNameValuePair("waist", waist));
        }
        
        params.add(new BasicNameValuePair("date", date));
        
        String uri = apiHost + "/1/user/-/body.json";
        String data = URLEncodedUtils.format(params, "utf-8");
        
	    // system is passed on as sendPost's language choice, so 1 or 2 adds an Accept-Language
	    // header and other values add none.
	    return sendPost(uri, data, system);
    }
	
	/** Gets a list of blood glucose measurements **/
	public JSONObject getGlucose(String date) {
    	
		String url = apiHost + "/1/user/-/glucose/date/" + date + ".json";
        HttpGet httpGet = new HttpGet(url);	
	    return executeGet(httpGet);
	}
	
    /** Adds a blood glucose log entry **/
    public JSONObject logGlucose(String a1c, String tracker, String glucose, 
    		int system, String date, String time) {

        // hba1c and glucose are checked for null before parsing and sent only when above zero,
        // while tracker, date and time are always added, in that order around them.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        if (a1c != null) {
            if (AppUtil.stringToDouble(a1c) > 0) {
            	
                params.add(new BasicNameValuePair("hba1c", a1c));
            }
        }
        
        params.add(new BasicNameValuePair("tracker", tracker));
        
        if (glucose != null) {
            if (AppUtil.stringToDouble(glucose) > 0) {
            	
                params.add(new BasicNameValuePair("glucose", glucose));
            }
        }
        
        params.add(new BasicNameValuePair("date", date));
        params.add(new BasicNameValuePair("time", time));
        
        String uri = apiHost + "/1/user/-/glucose.json";
        String data = URLEncodedUtils.format(params, "utf-8");
        
	    return sendPost(uri, data, system);
    }

	/** Gets the blood pressure for the date passed in the parameter **/
	public JSONObject getBloodPressure(String date) {
		
		String url = apiHost + "/1/user/-/bp/date/" + date + ".json";
		HttpGet httpGet = new HttpGet(url);	
		return executeGet(httpGet);
	}
	
	/** Logs blood pressure to Fitbit **/
	public JSONObject logBloodPressure(String systolic, String diastolic, String date, String time) {

		// All four values are sent as given, without checks, and language 0 means no
		// Accept-Language header.
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("systolic", systolic));
		params.add(new BasicNameValuePair("diastolic", diastolic));
		params.add(new BasicNameValuePair("date", date));
		params.add(new BasicNameValuePair("time", time));

		String uri = apiHost + "/1/user/-/bp.json";
		String data = URLEncodedUtils.format(params, "utf-8");
		return sendPost(uri, data, 0);
	}
	
	/** Gets the heart rate for the date passed in the parameter **/
	public JSONObject getHeartRate(String date) {
		
		String url = apiHost + "/1/user/-/heart/date/" + date + ".json";
		HttpGet httpGet = new HttpGet(url);	
		return executeGet(httpGet);
	}
	
	/**
	 * Logs a heart rate with its tracker name, date and time; values are sent unchecked, and
	 * language 0 means no Accept-Language header.
	 */
	public JSONObject logHeartRate(String rate, String tracker, String date, String time) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        
        params.add(new BasicNameValuePair("heartRate", rate));       
        params.add(new BasicNameValuePair("tracker", tracker));
        params.add(new BasicNameValuePair("date", date));
        params.add(new BasicNameValuePair("time", time));
        
        String uri = apiHost + "/1/user/-/heart.json";
        String data = URLEncodedUtils.format(params, "utf-8");
        
	    return sendPost(uri, data, 0);
	}
	
    /** Add API subscription **/
    public JSONObject addSubscription(String subscriptionId) {

        // Subscribing is a POST with no body to the subscription id's path; removeSubscription
        // sends DELETE to the same path.
        String url = apiHost + "/1/user/-/apiSubscriptions/" + subscriptionId + ".json";
        return sendPost(url, null, 0);
    }
    
	/** Gets the API subscriptions for the authenticated user **/
	public JSONObject getApiSubscriptions() {
		
		// Lists the authenticated user's subscriptions; on any failure the result is the empty
		// object from executeGet.
		String url = apiHost + "/1/user/-/apiSubscriptions.json";
		HttpGet httpGet = new HttpGet(url);	
		return executeGet(httpGet);		
	}
	
    /** Remove API subscription **/
    public boolean removeSubscription(String subscriptionId) {
        String url = apiHost + "/1/user/-/apiSubscriptions/" + subscriptionId + ".json";
        // Returns true only for a 204 reply.
        return sendDelete(url);
    }
}
