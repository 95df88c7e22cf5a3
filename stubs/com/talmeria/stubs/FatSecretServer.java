// Stand-in for the FatSecret REST API (platform.fatsecret.com/rest/server.api) and its OAuth 1.0
// pages (www.fatsecret.com/oauth/...): a local HTTP server that answers the form posts of
// com.talmeria.fatsecret.FatSecretApi from what it stores, in FatSecret's XML. Food and exercise
// entries posted to it come back from food_entries.get / exercise_entries.get of their day:
//   method=food_entry.create     date (days since 1970) and any of the food_entries.get fields
//                                (food_entry_name, food_entry_description, meal, calories, fat, ...)
//   method=exercise_entry.create date, exercise_id, exercise_name, calories, minutes
// The authorize page (oauth_callback "oob") goes on to /oauth/postVerify?oauth_token=..&oauth_verifier=..
// Signatures and verifiers are not checked; the *.get methods answer an error for an access token
// it did not issue or has expired (expireTokens()).
// Use: String url = new FatSecretServer().start(); FatSecretApi.apiHost = url; FatSecretApi.authHost = url;
package com.talmeria.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FatSecretServer extends LocalServer {

	private static final String[] FOOD_FIELDS = { "food_entry_id", "food_entry_description", "date_int", "meal", "food_id",
			"serving_id", "number_of_units", "food_entry_name", "calories", "carbohydrate", "protein", "fat",
			"saturated_fat", "trans_fat", "polyunsaturated_fat", "monounsaturated_fat", "cholesterol", "sodium",
			"potassium", "fiber", "vitamin_a", "vitamin_c", "calcium", "iron", "sugar" };

	private static final String[] TEXT_FIELDS = { "food_entry_description", "meal", "food_entry_name" };

	/** The profile that profile.get answers. */
	public String weightMeasure = "Kg";
	public String heightMeasure = "Cm";
	public String lastWeightKg = "75.0";
	public String lastWeightDateInt = "0";
	public String goalWeightKg = "70.0";
	public String heightCm = "175";

	private final Set<String> requestTokens = new HashSet<String>();
	private final Set<String> accessTokens = new HashSet<String>();
	private final List<Map<String, String>> foods = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> exercises = new ArrayList<Map<String, String>>();

	@Override
	protected void answer(HttpExchange exchange, String method, String path, Map<String, String> params, String text)
			throws Exception {
		if (path.equals("/oauth/request_token")) {
			String token = "rt" + next();
			requestTokens.add(token);
			send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=rs" + next()
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize")) {
			String token = params.get("oauth_token");
			if (!requestTokens.contains(token)) {
				send(exchange, 401, "text/plain", "unknown request token");
			} else {
				redirect(exchange, "/oauth/postVerify?oauth_token=" + token + "&oauth_verifier=v" + next());
			}
		} else if (path.equals("/oauth/postVerify")) {
			send(exchange, 200, "text/html", "<html><body>Verifier: " + xml(String.valueOf(params.get("oauth_verifier")))
					+ "</body></html>");
		} else if (path.equals("/oauth/access_token")) {
			if (!requestTokens.contains(params.get("oauth_token"))) {
				send(exchange, 401, "text/plain", "unknown request token");
			} else {
				String token = "at" + next();
				accessTokens.add(token);
				send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=as" + next());
			}
		} else if (path.equals("/rest/server.api")) {
			api(exchange, params);
		} else {
			send(exchange, 404, "text/plain", "not found");
		}
	}

	/** Makes every access token issued so far invalid. */
	public void expireTokens() {
		accessTokens.clear();
	}

	private void api(HttpExchange exchange, Map<String, String> params) throws Exception {
		String method = String.valueOf(params.get("method"));
		String date = params.get("date");
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		// Only methods ending in ".get" check the access token here, so food_entry.create and
		// exercise_entry.create store entries for any token or none; the FatSecret API refuses
		// changes to a user's diary without a valid access token.
		if (method.endsWith(".get") && !accessTokens.contains(params.get("oauth_token"))) {
			out.append("<error><code>9</code><message>Invalid or expired token</message></error>");
		} else if (method.equals("food_entries.get")) {
			out.append("<food_entries>");
			for (Map<String, String> food : foods) {
				if (food.get("date_int").equals(date)) {
					out.append("<food_entry>");
					for (String field : FOOD_FIELDS) {
						out.append('<').append(field).append('>').append(xml(food.get(field))).append("</").append(field).append('>');
					}
					out.append("</food_entry>");
				}
			}
			out.append("</food_entries>");
		} else if (method.equals("exercise_entries.get")) {
			out.append("<exercise_entries>");
			for (Map<String, String> exercise : exercises) {
				if (exercise.get("date").equals(date)) {
					out.append("<exercise_entry><exercise_id>").append(xml(exercise.get("exercise_id")))
							.append("</exercise_id><exercise_name>").append(xml(exercise.get("exercise_name")))
							.append("</exercise_name><minutes>").append(xml(exercise.get("minutes")))
							.append("</minutes><calories>").append(xml(exercise.get("calories")))
							.append("</calories></exercise_entry>");
				}
			}
			out.append("</exercise_entries>");
		} else if (method.equals("profile.get")) {
			out.append("<profile><weight_measure>").append(xml(weightMeasure)).append("</weight_measure><height_measure>")
					.append(xml(heightMeasure)).append("</height_measure><last_weight_kg>").append(xml(lastWeightKg))
					.append("</last_weight_kg><last_weight_date_int>").append(xml(lastWeightDateInt))
					.append("</last_weight_date_int><goal_weight_kg>").append(xml(goalWeightKg))
					.append("</goal_weight_kg><height_cm>").append(xml(heightCm)).append("</height_cm></profile>");
		} else if (method.equals("food_entry.create")) {
			// The entry keeps whatever nutrient values were posted, with "0" for those left out;
			// FatSecret itself does not take them from the caller but works them out from the
			// entry's food_id, serving_id and number_of_units.
			Map<String, String> food = new HashMap<String, String>();
			for (String field : FOOD_FIELDS) {
				food.put(field, params.containsKey(field) ? params.get(field) : "0");
			}
			for (String field : TEXT_FIELDS) {
				if (!params.containsKey(field)) food.put(field, "");
			}
			String id = Integer.toString(next());
			food.put("food_entry_id", id);
			food.put("date_int", date);
			foods.add(food);
			out.append("<food_entry_id>").append(id).append("</food_entry_id>");
		} else if (method.equals("exercise_entry.create")) {
			Map<String, String> exercise = new HashMap<String, String>();
			for (String field : new String[] { "date", "exercise_id", "exercise_name", "calories", "minutes" }) {
				exercise.put(field, params.containsKey(field) ? params.get(field) : "0");
			}
			exercises.add(exercise);
			out.append("<success>1</success>");
		} else {
			out.append("<error><code>3</code><message>Unknown method: ").append(xml(method)).append("</message></error>");
		}
		send(exchange, 200, "text/xml", out.toString());
	}
}
