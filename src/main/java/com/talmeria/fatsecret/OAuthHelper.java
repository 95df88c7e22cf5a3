/*
 * Builds OAuth 1.0 HMAC-SHA1 signatures for POST requests and parses form-encoded token answers.
 * signRequest collects the oauth_ parameters, the optional ones and the url's query pairs,
 * percent-encodes and sorts them, and signs the base string with the consumer and token secrets.
 * It then writes timestamp, nonce, signature and the query-free URL into the caller's
 * OAuthRequest. The caller must send those same values, because the signature covers them. All
 * methods are static; the only shared state is the random source used for nonces.
 */
package com.talmeria.fatsecret;

import android.util.Base64;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 signing of the FatSecret form posts (HMAC-SHA1 over the posted parameters) and parsing
 * of the token answers.
 */
public final class OAuthHelper {

	/**
	 * One SecureRandom serves every nonce.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * The api argument is ignored; all behaviour is in static methods.
	 */
	public OAuthHelper(FatSecretApi api) {
	}

	/**
	 * Signs a POST to url. Token, callback, verifier and date are signed only when not null; the
	 * parameters of the url's query are signed too. The request URL is the url without its query.
	 */
	public static void signRequest(URL url, String consumerKey, String consumerSecret, String token,
			String tokenSecret, String callback, String verifier, String date, OAuthRequest request)
			throws Exception {
		// OAuth timestamps are whole seconds since the epoch, hence the division by 1000.
		String timestamp = Long.toString(System.currentTimeMillis() / 1000);
		// Masking with Long.MAX_VALUE clears the sign bit so the hex nonce never starts with a
		// minus sign.
		String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		// The authority keeps any explicit port, while the query and fragment are dropped because
		// query pairs are signed as parameters.
		String requestUrl = url.getProtocol() + "://" + url.getAuthority() + url.getPath();

		List<String> params = new ArrayList<String>();
		params.add(encode("oauth_consumer_key") + "=" + encode(consumerKey));
		params.add(encode("oauth_signature_method") + "=" + encode("HMAC-SHA1"));
		params.add(encode("oauth_timestamp") + "=" + encode(timestamp));
		params.add(encode("oauth_nonce") + "=" + encode(nonce));
		params.add(encode("oauth_version") + "=" + encode("1.0"));
		// Null optional values are left out entirely rather than signed as empty.
		if (token != null) params.add(encode("oauth_token") + "=" + encode(token));
		if (callback != null) params.add(encode("oauth_callback") + "=" + encode(callback));
		if (verifier != null) params.add(encode("oauth_verifier") + "=" + encode(verifier));
		if (date != null) params.add(encode("date") + "=" + encode(date));
		// Query pairs are decoded and then encoded again, so they use the same percent-encoding as
		// the other parameters; a pair without '=' is signed with an empty value.
		if (url.getQuery() != null) {
			for (String pair : url.getQuery().split("&")) {
				int i = pair.indexOf('=');
				String name = i < 0 ? pair : pair.substring(0, i);
				String value = i < 0 ? "" : pair.substring(i + 1);
				params.add(encode(URLDecoder.decode(name, "UTF-8")) + "=" + encode(URLDecoder.decode(value, "UTF-8")));
			}
		}
		// The already-encoded "name=value" strings are sorted as whole strings to give the
		// parameter order in the base string.
		Collections.sort(params);
		StringBuilder normalized = new StringBuilder();
		for (String param : params) {
			if (normalized.length() > 0) normalized.append('&');
			normalized.append(param);
		}

		String base = "POST&" + encode(requestUrl) + "&" + encode(normalized.toString());
		// With no token secret the key still ends in '&', as the consumer secret followed by an
		// empty token part.
		String key = encode(consumerSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		// NO_WRAP keeps line breaks out of the Base64 signature.
		String signature = Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);

		// These four values are the only output; nothing is sent from here.
		request.setTimestamp(timestamp);
		request.setNonce(nonce);
		request.setSignature(signature);
		request.setRequestUrl(requestUrl);
	}

	/**
	 * Adds the pairs of a "name=value&..." answer to map and returns it.
	 */
	public static Map<String, String> parseResponse(String response, Map<String, String> map) throws Exception {
		// A pair with no '=' or an empty name (i <= 0) is skipped; a repeated name keeps its last
		// value.
		for (String pair : response.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return map;
	}

	/**
	 * Turns form encoding into OAuth percent-encoding: for example "a b*~" becomes "a%20b%2A~".
	 * Null encodes as "".
	 */
	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
