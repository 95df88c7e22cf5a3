// Stand-in for the Fitbit web API (api.fitbit.com, OAuth 1.0a pages of www.fitbit.com): a local
// HTTP server that answers the requests of com.talmeria.fitbit.FitbitClient and of signpost's
// token calls (OauthRequestTask, FitBitAuthTask) from what it stores. Blood pressure, glucose,
// HbA1c, heart rate and body logs posted to it come back from the matching GET of their day.
// Weights are kept in kg (a post with Accept-Language en_US is in lb, en_GB in stone) and
// glucose in mmol/L (en_US posts mg/dL). Signatures and verifiers are not checked.
// Use: String url = new FitbitServer().start(); FitbitClient.apiHost = url; FitbitClient.authHost = url;
package com.talmeria.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FitbitServer extends LocalServer {

	/** The profile that profile.json answers; encodedId is also the user id of the token answer. */
	public String encodedId = "22FITB";
	public String fullName = "Fitbit User";
	public String displayName = "Fitbit";
	public String dateOfBirth = "1970-01-01";
	public String memberSince = "2012-01-01";

	private final Map<String, String> requestTokens = new HashMap<String, String>();
	private final Map<String, List<String>> bloodPressure = new HashMap<String, List<String>>();
	private final Map<String, List<String>> glucose = new HashMap<String, List<String>>();
	private final Map<String, Double> hba1c = new HashMap<String, Double>();
	private final Map<String, List<String>> heart = new HashMap<String, List<String>>();
	private final Map<String, Map<String, Double>> body = new HashMap<String, Map<String, Double>>();
	private final List<String> subscriptions = new ArrayList<String>();

	@Override
	protected void answer(HttpExchange exchange, String method, String path, Map<String, String> params, String text)
			throws Exception {
		String language = exchange.getRequestHeaders().getFirst("Accept-Language");
		boolean us = "en_US".equals(language);
		boolean gb = "en_GB".equals(language);

		// OAuth 1.0a
		if (path.equals("/oauth/request_token")) {
			String token = "rt" + next();
			requestTokens.put(token, params.containsKey("oauth_callback") ? params.get("oauth_callback") : "oob");
			send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=rs" + next()
					+ "&oauth_callback_confirmed=true");
			return;
		}
		if (path.equals("/oauth/authorize")) {
			String token = params.get("oauth_token");
			String callback = requestTokens.get(token);
			if (callback == null) {
				send(exchange, 401, "text/plain", "unknown request token");
			} else {
				redirect(exchange, callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
						+ "&oauth_verifier=v" + next());
			}
			return;
		}
		if (path.equals("/oauth/access_token")) {
			if (!requestTokens.containsKey(params.get("oauth_token"))) {
				send(exchange, 401, "text/plain", "unknown request token");
			} else {
				send(exchange, 200, "text/plain", "oauth_token=at" + next() + "&oauth_token_secret=as" + next()
						+ "&encoded_user_id=" + encodedId);
			}
			return;
		}

		String prefix = "/1/user/-/";
		if (!path.startsWith(prefix)) {
			notFound(exchange);
			return;
		}
		String resource = path.substring(prefix.length());

		if (method.equals("GET") && resource.equals("profile.json")) {
			json(exchange, 200, "{\"user\":{\"encodedId\":" + q(encodedId) + ",\"fullName\":" + q(fullName)
					+ ",\"displayName\":" + q(displayName) + ",\"dateOfBirth\":" + q(dateOfBirth)
					+ ",\"memberSince\":" + q(memberSince) + "}}");
		} else if (method.equals("GET") && resource.startsWith("bp/date/")) {
			json(exchange, 200, "{\"bp\":" + list(bloodPressure, day(resource)) + "}");
		} else if (method.equals("POST") && resource.equals("bp.json")) {
			String entry = "{\"logId\":" + next() + ",\"systolic\":" + num(params.get("systolic")) + ",\"diastolic\":"
					+ num(params.get("diastolic")) + ",\"time\":" + q(params.get("time")) + "}";
			add(bloodPressure, params.get("date"), entry);
			json(exchange, 201, "{\"bpLog\":" + entry + "}");
		} else if (method.equals("GET") && resource.startsWith("glucose/date/")) {
			// Glucose always comes back in mmol/L here, whatever the Accept-Language; Fitbit
			// answers in mg/dL for en_US on reading as on writing.
			String date = day(resource);
			json(exchange, 200, "{\"glucose\":" + list(glucose, date) + ",\"hba1c\":"
					+ (hba1c.containsKey(date) ? num(hba1c.get(date)) : "null") + "}");
		} else if (method.equals("POST") && resource.equals("glucose.json")) {
			String date = params.get("date");
			String entry = "{\"tracker\":" + q(params.get("tracker")) + ",\"time\":" + q(params.get("time"));
			if (params.containsKey("glucose")) {
				double value = Double.parseDouble(params.get("glucose"));
				entry += ",\"glucose\":" + num(us ? Math.round(value / 18.0182 * 10) / 10.0 : value);
			}
			if (params.containsKey("hba1c")) {
				hba1c.put(date, Double.parseDouble(params.get("hba1c")));
				entry += ",\"hba1c\":" + num(params.get("hba1c"));
			}
			entry += "}";
			if (params.containsKey("glucose")) {
				add(glucose, date, entry);
			}
			json(exchange, 201, "{\"glucose\":[" + entry + "]}");
		} else if (method.equals("GET") && resource.startsWith("heart/date/")) {
			json(exchange, 200, "{\"heart\":" + list(heart, day(resource)) + "}");
		} else if (method.equals("POST") && resource.equals("heart.json")) {
			int logId = next();
			add(heart, params.get("date"), "{\"logId\":" + logId + ",\"heartRate\":" + num(params.get("heartRate"))
					+ ",\"tracker\":" + q(params.get("tracker")) + ",\"time\":" + q(params.get("time")) + "}");
			json(exchange, 201, "{\"heartLog\":{\"logId\":" + logId + ",\"heartRate\":" + q(params.get("heartRate"))
					+ ",\"tracker\":" + q(params.get("tracker")) + ",\"time\":" + q(params.get("time")) + "}}");
		} else if (method.equals("GET") && resource.startsWith("body/date/")) {
			// Body values always come back as stored, with weight in kg, whatever the
			// Accept-Language; Fitbit gives weight in lb for en_US and in stone for en_GB on
			// reading as on writing.
			Map<String, Double> values = body.get(day(resource));
			StringBuilder out = new StringBuilder("{\"body\":{");
			if (values != null) {
				for (Map.Entry<String, Double> value : values.entrySet()) {
					if (out.charAt(out.length() - 1) != '{') out.append(',');
					out.append(q(value.getKey())).append(':').append(num(value.getValue()));
				}
			}
			json(exchange, 200, out.append("}}").toString());
		} else if (method.equals("POST") && resource.equals("body.json")) {
			String date = params.get("date");
			Map<String, Double> values = body.get(date);
			if (values == null) {
				values = new LinkedHashMap<String, Double>();
				body.put(date, values);
			}
			StringBuilder echo = new StringBuilder("{\"body\":{");
			for (String name : new String[] { "weight", "fat", "waist" }) {
				if (params.containsKey(name)) {
					double value = Double.parseDouble(params.get(name));
					if (name.equals("weight")) {
						value = Math.round((us ? value * 0.45359237 : gb ? value * 6.35029318 : value) * 100) / 100.0;
					}
					values.put(name, value);
					if (echo.charAt(echo.length() - 1) != '{') echo.append(',');
					// The value comes back as it was sent.
					echo.append(q(name)).append(':').append(q(params.get(name)));
				}
			}
			json(exchange, 201, echo.append("}}").toString());
		} else if (resource.startsWith("apiSubscriptions/")) {
			String id = resource.substring("apiSubscriptions/".length()).replace(".json", "");
			if (method.equals("POST")) {
				// A repeated POST of the same id answers 201 again; Fitbit answers 200 when the
				// user already has that subscription.
				if (!subscriptions.contains(id)) subscriptions.add(id);
				json(exchange, 201, subscription(id));
			} else if (method.equals("DELETE") && subscriptions.remove(id)) {
				send(exchange, 204, "application/json", "");
			} else {
				notFound(exchange);
			}
		} else if (method.equals("GET") && resource.equals("apiSubscriptions.json")) {
			StringBuilder out = new StringBuilder("{\"apiSubscriptions\":[");
			for (int i = 0; i < subscriptions.size(); i++) {
				out.append(i > 0 ? "," : "").append(subscription(subscriptions.get(i)));
			}
			json(exchange, 200, out.append("]}").toString());
		} else {
			notFound(exchange);
		}
	}

	/** The ids of the subscriptions made and not removed. */
	public synchronized List<String> getSubscriptions() {
		return new ArrayList<String>(subscriptions);
	}

	private String subscription(String id) {
		return "{\"collectionType\":\"user\",\"ownerId\":" + q(encodedId) + ",\"ownerType\":\"user\",\"subscriberId\":\"1\",\"subscriptionId\":"
				+ q(id) + "}";
	}

	private static String day(String resource) {
		return resource.substring(resource.lastIndexOf('/') + 1).replace(".json", "");
	}

	private static void add(Map<String, List<String>> store, String date, String entry) {
		List<String> entries = store.get(date);
		if (entries == null) {
			entries = new ArrayList<String>();
			store.put(date, entries);
		}
		entries.add(entry);
	}

	private static String list(Map<String, List<String>> store, String date) {
		StringBuilder out = new StringBuilder("[");
		List<String> entries = store.get(date);
		if (entries != null) {
			for (int i = 0; i < entries.size(); i++) {
				out.append(i > 0 ? "," : "").append(entries.get(i));
			}
		}
		return out.append(']').toString();
	}

	private static void json(HttpExchange exchange, int status, String body) throws Exception {
		send(exchange, status, "application/json", body);
	}

	private static void notFound(HttpExchange exchange) throws Exception {
		json(exchange, 404, "{\"errors\":[{\"errorType\":\"not_found\",\"message\":\"The API you are requesting could not be found.\"}]}");
	}

	private static String num(String text) {
		return num(Double.parseDouble(text));
	}

	private static String num(double value) {
		return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
	}

	private static String q(String text) {
		if (text == null) return "null";
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
