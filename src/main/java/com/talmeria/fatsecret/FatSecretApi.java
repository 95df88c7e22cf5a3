/*
 * Fetches a user's food diary, exercise entries and profile, and runs the OAuth request-token and
 * access-token steps, by sending OAuth 1.0 HMAC-SHA1 signed form POSTs and reading the replies.
 * Each public method builds a URL from apiHost or authHost and lets OAuthHelper.signRequest fill
 * an OAuthRequest with timestamp, nonce, signature and target URL. It then sends those values with
 * its own form parameters through the synchronized postRequest. Data calls run the reply through
 * parseXml and checkError before reading elements, while token calls hand the raw reply to
 * OAuthHelper.parseResponse. One shared instance holds the credentials, and its token and secret
 * can be replaced through the setters.
 */
package com.talmeria.fatsecret;

import android.util.Log;

import com.talmeria.util.AppUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

final public class FatSecretApi {
	// Base URLs of the API and of the OAuth pages; a test may point them at a local server.
	public static String apiHost = "https://platform.fatsecret.com";
	public static String authHost = "https://www.fatsecret.com";
	/**
	 * Created by the first getInstance call and reused by every later call.
	 */
	private static FatSecretApi instance = null;
	/**
	 * Consumer and token credentials; every request is signed with them, and each is set once in
	 * the constructor and only the token pair can change later.
	 */
	private String consumerKey = "";
	private String consumerSecret = "";
	private String token = "";
	private String tokenSecret = "";

	 private FatSecretApi(String consumerKey, String consumerSecret,
	        String token, String tokenSecret) {
	    this.consumerKey = consumerKey;
	    this.consumerSecret = consumerSecret;
	    this.token = token;
	    this.tokenSecret = tokenSecret;
	 }

	/**
	 * getInstance ignores its arguments once the instance exists, so a new token, such as the
	 * result of getAccessToken, has to be installed here.
	 */
	public void setToken(final String tk) {
		token = tk;
	}
	
	public void setTokenSecret(final String ts) {
		tokenSecret = ts;
	}
	
	/**
	 * Only the first call's credentials take effect; later calls return the same object whatever
	 * they pass.
	 */
	public static FatSecretApi getInstance(String ck, String cs, String tk, String ts) {
		if(instance == null)
			instance = new FatSecretApi(ck, cs, tk, ts);
		return instance;
	}

	/**
	 * Sends nvp as a UTF-8 form body and returns the whole reply, or an empty string when any
	 * exception occurs. Because the method holds the instance lock, requests from this object run
	 * one at a time.
	 */
	private synchronized String postRequest(String url, List<NameValuePair> nvp) {
		String response = "";
		try {
			// The pause happens while the lock is held, so request starts on this object are at
			// least 750 ms apart; an interrupt here lands in the catch and yields an empty reply.
			Thread.sleep(750);
			HttpClient hc = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(nvp, "UTF-8"));
			HttpResponse hr = hc.execute(post);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					hr.getEntity().getContent()));
			String line = null;
			// Line terminators are dropped, so a reply of "a\nb" comes back as "ab".
			while ((line = reader.readLine()) != null)
				response += line;
		} catch (Exception e) {
			Log.e("MFC", "FatSecretAPI: doHttpReq: ", e);
			// An empty reply has no XML root, so data calls turn it into ApiException code 1 in
			// parseXml.
			response = "";
		}
		return response;
	}

	/**
	 * Returns the text of the i-th element with that tag, counted over the whole document, or ""
	 * when there is no such element, because item returns null and the resulting exception is
	 * swallowed.
	 */
	private static String getElementText(Document doc, String eName, int i) {
		String s = "";
		try {
			s = doc.getElementsByTagName(eName).item(i).getTextContent();
		} catch (Exception ex) {
		}
		return s;
	}

	/**
	 * Looks only at whether any error element exists, then reports the first code and message
	 * elements as an ApiException.
	 */
	private static void checkError(Document doc) throws ApiException {
		if (doc.getElementsByTagName("error").getLength() > 0) {
			int code = Integer.parseInt(doc.getElementsByTagName("code").item(0)
					.getTextContent());
			String msg = doc.getElementsByTagName("message").item(0)
					.getTextContent();
			throw new ApiException(code, msg);
		}
	}

	/**
	 * Any parse failure, including the empty string that postRequest returns on failure, becomes
	 * ApiException code 1 with a fixed message.
	 */
	private static Document parseXml(String response) throws ApiException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(response));
			Document doc = db.parse(is);
			return doc;
		} catch (Exception ex2) {
			throw new ApiException(1,
					"An unknown error occurred: 'please try again later'");
		}
	}

	/*
	 * Food Functions
	 ************************************************************************************************************************************/

	public final List<FoodEntry> getFoodEntries(int date) {
		// Returns an empty list when the day has no entries, and null when the request, parsing or
		// a server error fails.
		List<FoodEntry> result = new ArrayList<FoodEntry>();
		try {
			URL url = new URL(
					apiHost + "/rest/server.api?method=food_entries.get");
			new OAuthHelper(this);
			OAuthRequest request = new OAuthRequest(this);
			// The same string is signed and sent as the date parameter, so the signed value and
			// the posted value always match.
			final String adate = AppUtil.safeIntToString(date);
			OAuthHelper.signRequest(url, consumerKey, consumerSecret, token, tokenSecret, null, null
					, adate, request);
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("oauth_consumer_key", consumerKey));
			nvp.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
			nvp.add(new BasicNameValuePair("oauth_timestamp", request.getTimestamp()));
			nvp.add(new BasicNameValuePair("oauth_nonce", request.getNonce()));
			nvp.add(new BasicNameValuePair("oauth_version", "1.0"));
			nvp.add(new BasicNameValuePair("oauth_signature", request.getSignature()));
			nvp.add(new BasicNameValuePair("method", "food_entries.get"));
			nvp.add(new BasicNameValuePair("oauth_token", token));
			nvp.add(new BasicNameValuePair("date", adate));
			// Posts to the URL the signer produced, not to url, so any query built during signing
			// is what the server sees.
			String response = postRequest(request.getRequestUrl(), nvp);
			Document doc = parseXml(response);
			checkError(doc);
			// A failure while reading entries only logs, so the caller gets the entries built so
			// far rather than null.
			try {
				// The number of entries is taken from the count of food_entry_id tags, and every
				// other field is read at the same index i.
				int count = doc.getElementsByTagName("food_entry_id").getLength();
				for (int i = 0; i < count; i++) {
					FoodEntry entry = new FoodEntry();
					entry.setFoodEntryId(getElementText(doc, "food_entry_id", i));
					entry.setFoodEntryDescription(getElementText(doc, "food_entry_description", i));
					// AppUtil.stringToInt receives "" for a missing tag, since getElementText
					// never returns null.
					entry.setDate(AppUtil.stringToInt(getElementText(doc, "date_int", i)));
					entry.setMeal(getElementText(doc, "meal", i));
					entry.setFoodId(AppUtil.stringToInt(getElementText(doc, "food_id", i)));
					entry.setServingId(AppUtil.stringToInt(getElementText(doc, "serving_id", i)));
					entry.setNumberOfUnits(AppUtil.stringToDouble(getElementText(doc, "number_of_units", i)));
					entry.setFoodEntryName(getElementText(doc, "food_entry_name", i));
					entry.setCalories(AppUtil.stringToDouble(getElementText(doc, "calories", i)));
					entry.setCarbohydrate(AppUtil.stringToDouble(getElementText(doc, "carbohydrate", i)));
					entry.setProtein(AppUtil.stringToDouble(getElementText(doc, "protein", i)));
					entry.setFat(AppUtil.stringToDouble(getElementText(doc, "fat", i)));
					entry.setSaturatedFat(AppUtil.stringToDouble(getElementText(doc, "saturated_fat", i)));
					entry.setTransFat(AppUtil.stringToDouble(getElementText(doc, "trans_fat", i)));
					entry.setPolyunsaturatedFat(AppUtil.stringToDouble(getElementText(doc, "polyunsaturated_fat", i)));
					entry.setMonounsaturatedFat(AppUtil.stringToDouble(getElementText(doc, "monounsaturated_fat", i)));
					entry.setCholesterol(AppUtil.stringToDouble(getElementText(doc, "cholesterol", i)));
					entry.setSodium(AppUtil.stringToDouble(getElementText(doc, "sodium", i)));
					entry.setPotassium(AppUtil.stringToDouble(getElementText(doc, "potassium", i)));
					entry.setFiber(AppUtil.stringToDouble(getElementText(doc, "fiber", i)));
					entry.setVitaminA(AppUtil.stringToDouble(getElementText(doc, "vitamin_a", i)));
					entry.setVitaminC(AppUtil.stringToDouble(getElementText(doc, "vitamin_c", i)));
					entry.setCalcium(AppUtil.stringToDouble(getElementText(doc, "calcium", i)));
					entry.setIron(AppUtil.stringToDouble(getElementText(doc, "iron", i)));
					entry.setSugar(AppUtil.stringToDouble(getElementText(doc, "sugar", i)));
					result.add(entry);
				}
			} catch (Exception e) {
				Log.e("MFC", "FatSecretAPI: foodEntriesGet1", e);
			}
		} catch (Exception e) {
			Log.e("MFC", "FatSecretAPI: foodEntriesGet: " + e.getMessage());
			// A failed request or a server error returns null, so the import stops before it
			// saves the sync time and the day is fetched again next time.
			result = null;
		}
		return result;
	}

	/*
	 * Oauth Functions
	 ************************************************************************************************************************************/

	public final Map<String, String> getRequestToken() {
		Map<String, String> ht = new HashMap<String, String>();
		try {
			URL url = new URL(authHost + "/oauth/request_token");
			new OAuthHelper(this);
			OAuthRequest request = new OAuthRequest(this);
			// No token or secret exists yet at this step, so both are passed as null.
			OAuthHelper.signRequest(url, consumerKey, consumerSecret, null, null, "oob", null, null, request);
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("oauth_signature", request.getSignature()));
			nvp.add(new BasicNameValuePair("oauth_consumer_key", consumerKey));
			nvp.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
			nvp.add(new BasicNameValuePair("oauth_timestamp", request.getTimestamp()));
			nvp.add(new BasicNameValuePair("oauth_nonce", request.getNonce()));
			nvp.add(new BasicNameValuePair("oauth_version", "1.0"));
			nvp.add(new BasicNameValuePair("oauth_callback", "oob"));
			String response = postRequest(request.getRequestUrl(), nvp);
			// The returned map replaces ht; if parsing throws, the empty map made above is
			// returned.
			ht = OAuthHelper.parseResponse(response, ht);
		} catch (Exception e) {
			Log.e("MFC", "FatSecretAPI: getRequestToken\n", e);
		}
		return ht;
	}

	/**
	 * Signs with the request token and secret passed in, not the stored fields. The caller must
	 * move the returned token into setToken and setTokenSecret before data calls use it.
	 */
	public final Map<String, String> getAccessToken(String tk, String ts, String verifier) {
		Map<String, String> ht = new HashMap<String, String>();
		try {
			URL url = new URL(authHost + "/oauth/access_token");
			new OAuthHelper(this);
			OAuthRequest request = new OAuthRequest(this);
			OAuthHelper.signRequest(url, consumerKey, consumerSecret, tk, ts, null, verifier, null
					, request);
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("oauth_consumer_key", consumerKey));
			nvp.add(new BasicNameValuePair("oauth_nonce", request.getNonce()));
			nvp.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
			nvp.add(new BasicNameValuePair("oauth_signature", request.getSignature()));
			nvp.add(new BasicNameValuePair("oauth_timestamp", request.getTimestamp()));
			nvp.add(new BasicNameValuePair("oauth_token", tk));
			// The verifier is both signed above and sent here; leaving either out would change the
			// signature base.
			nvp.add(new BasicNameValuePair("oauth_verifier", verifier));
			nvp.add(new BasicNameValuePair("oauth_version", "1.0"));
			String response = postRequest(request.getRequestUrl(), nvp);
			// Empty map on any exception, never null.
			ht = OAuthHelper.parseResponse(response, ht);
		} catch (Exception e) {
			Log.e("MFC", "FatSecretAPI: getAccessToken\n", e);
		}
		return ht;
	}
	
	/*
	 * Exercise Functions
	 ************************************************************************************************************************************/

	public final List<ExerciseEntry> getExerciseEntries(int date) {
		List<ExerciseEntry> result = new ArrayList<ExerciseEntry>();
		try {
			URL url = new URL(
					apiHost + "/rest/server.api?method=exercise_entries.get");
			new OAuthHelper(this);
			OAuthRequest request = new OAuthRequest(this);
			final String adate = AppUtil.safeIntToString(date);
			OAuthHelper.signRequest(url, consumerKey, consumerSecret, token, tokenSecret, null, null
					, adate, request);
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("oauth_consumer_key", consumerKey));
			nvp.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
			nvp.add(new BasicNameValuePair("oauth_timestamp", request.getTimestamp()));
			nvp.add(new BasicNameValuePair("oauth_nonce", request.getNonce()));
			nvp.add(new BasicNameValuePair("oauth_version", "1.0"));
			nvp.add(new BasicNameValuePair("oauth_signature", request.getSignature()));
			nvp.add(new BasicNameValuePair("method", "exercise_entries.get"));
			nvp.add(new BasicNameValuePair("oauth_token", token));
			nvp.add(new BasicNameValuePair("date", adate));
			String response = postRequest(request.getRequestUrl(), nvp);
			Document doc = parseXml(response);
			checkError(doc);
			try {
				// Entries are counted by exercise_entry elements, while fields are read by index
				// from their own tags across the document.
				int count = doc.getElementsByTagName("exercise_entry").getLength();
				for (int i = 0; i < count; i++) {
					ExerciseEntry entry = new ExerciseEntry();
					// The date comes from the argument, not from the reply.
					entry.setDate(date);
					// The id is the date digits followed by the exercise id, so date 15000 and
					// exercise_id "7" give "150007".
					entry.setId(date + getElementText(doc, "exercise_id", i));
					entry.setName(getElementText(doc, "exercise_name", i));
					entry.setCalories(AppUtil.stringToDouble(getElementText(doc, "calories", i)));
					entry.setMinutes(AppUtil.stringToInt(getElementText(doc, "minutes", i)));
					result.add(entry);
				}
			} catch (Exception e) {
				Log.e("MFC", "FatSecretAPI: exerciseEntriesGet1", e);
			}
		} catch (Exception e) {
			Log.e("MFC", "FatSecretAPI: exerciseEntriesGet: " + e.getMessage());
			// A failed request or a server error returns null, so the import stops before it
			// saves the sync time and the day is fetched again next time.
			result = null;
		}
		return result;
	}

	/*
	 * Profile Functions
	 ************************************************************************************************************************************/

	public final Map<String, String> getProfile() {
		Map<String, String> ht = new HashMap<String, String>();
		try {
			URL url = new URL(apiHost + "/rest/server.api?method=profile.get");
			new OAuthHelper(this);
			OAuthRequest request = new OAuthRequest(this);
			OAuthHelper.signRequest(url, consumerKey, consumerSecret, token, tokenSecret, null, null, null, request);
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("oauth_consumer_key", consumerKey));
			nvp.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
			nvp.add(new BasicNameValuePair("oauth_timestamp", request.getTimestamp()));
			nvp.add(new BasicNameValuePair("oauth_nonce", request.getNonce()));
			nvp.add(new BasicNameValuePair("oauth_version", "1.0"));
			nvp.add(new BasicNameValuePair("oauth_signature", request.getSignature()));
			nvp.add(new BasicNameValuePair("method", "profile.get"));
			nvp.add(new BasicNameValuePair("oauth_token", token));
			String response = postRequest(request.getRequestUrl(), nvp);
			Document doc = parseXml(response);
			checkError(doc);
			// Only a reply with weight_measure fills the six keys. If a later tag is missing, the
			// exception is logged and the keys already put stay in the map.
			if (doc.getElementsByTagName("weight_measure").getLength() > 0) {
				ht.put("weight_measure", doc.getElementsByTagName("weight_measure").item(0).getTextContent());
				ht.put("height_measure", doc.getElementsByTagName("height_measure").item(0).getTextContent());
				ht.put("last_weight_kg", doc.getElementsByTagName("last_weight_kg").item(0).getTextContent());
				ht.put("last_weight_date_int", doc.getElementsByTagName("last_weight_date_int").item(0).getTextContent());
				ht.put("goal_weight_kg", doc.getElementsByTagName("goal_weight_kg").item(0).getTextContent());
				ht.put("height_cm", doc.getElementsByTagName("height_cm").item(0).getTextContent());
			}
		} catch (Exception e) {
			// Only the message is logged, and the map is returned with whatever it held at that
			// point.
			Log.e("MFC", "FatSecretAPI: profileGet: " + e.getMessage());
		}
		return ht;
	}
	
}
