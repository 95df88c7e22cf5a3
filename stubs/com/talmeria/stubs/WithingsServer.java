// Stand-in for the Withings web API (wbsapi.withings.net, OAuth 1.0 pages of oauth.withings.com):
// a local HTTP server that answers the requests of com.talmeria.withings.WithingsApi and of
// signpost's token calls (OauthRequestTask, AccountAuthTask) from what it stores. Measure groups
// and day activities posted to it come back from getmeas (by date range) and getactivity (by day):
//   POST /measure?action=store           form: date (seconds), category (default 1),
//                                        measures = "type:value:unit,..." e.g. "1:72500:-3,9:80:0"
//   POST /v2/measure?action=setactivity form: date (yyyy-MM-dd), steps, distance, calories, elevation
// Signatures and verifiers are not checked.
// Use: String url = new WithingsServer().start(); WithingsApi.apiHost = url; WithingsApi.authHost = url;
package com.talmeria.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WithingsServer extends LocalServer {

	/** The user that getbyuserid answers and that the authorize page returns. */
	public String userId = "4711";
	public String firstName = "Withings";
	public String lastName = "User";
	public long birthDate = 0;

	private final Map<String, String> requestTokens = new HashMap<String, String>();
	private final List<Long> groupDates = new ArrayList<Long>();
	private final List<String> groups = new ArrayList<String>();
	private final Map<String, String> activities = new HashMap<String, String>();
	private final List<String> subscriptions = new ArrayList<String>();

	@Override
	protected void answer(HttpExchange exchange, String method, String path, Map<String, String> params, String text)
			throws Exception {
		String action = params.get("action");

		// OAuth 1.0
		if (path.equals("/account/request_token")) {
			String token = "rt" + next();
			requestTokens.put(token, params.containsKey("oauth_callback") ? params.get("oauth_callback") : "oob");
			send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=rs" + next()
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/account/authorize")) {
			String token = params.get("oauth_token");
			String callback = requestTokens.get(token);
			if (callback == null) {
				send(exchange, 401, "text/plain", "unknown request token");
			} else {
				redirect(exchange, callback + (callback.contains("?") ? "&" : "?") + "userid=" + userId + "&oauth_token="
						+ token + "&oauth_verifier=v" + next());
			}
		} else if (path.equals("/account/access_token")) {
			if (!requestTokens.containsKey(params.get("oauth_token"))) {
				send(exchange, 401, "text/plain", "unknown request token");
			} else {
				send(exchange, 200, "text/plain", "oauth_token=at" + next() + "&oauth_token_secret=as" + next() + "&userid=" + userId);
			}

		// measures
		} else if (path.equals("/measure") && "getmeas".equals(action)) {
			// startdate and enddate are required here, and a missing one ends in a 500 from
			// handle. meastype, category, lastupdate, limit and offset are ignored, while Withings
			// treats all of these as optional filters.
			long start = Long.parseLong(params.get("startdate"));
			long end = Long.parseLong(params.get("enddate"));
			StringBuilder out = new StringBuilder("{\"status\":0,\"body\":{\"updatetime\":" + System.currentTimeMillis() / 1000
					+ ",\"measuregrps\":[");
			boolean first = true;
			for (int i = 0; i < groups.size(); i++) {
				long date = groupDates.get(i);
				if (date >= start && date <= end) {
					out.append(first ? "" : ",").append(groups.get(i));
					first = false;
				}
			}
			json(exchange, out.append("]}}").toString());
		} else if (path.equals("/measure") && "store".equals(action)) {
			long date = Long.parseLong(params.get("date"));
			int grpid = next();
			StringBuilder group = new StringBuilder("{\"grpid\":" + grpid + ",\"attrib\":0,\"date\":" + date + ",\"category\":"
					+ (params.containsKey("category") ? Integer.parseInt(params.get("category")) : 1) + ",\"measures\":[");
			String[] measures = params.get("measures").split(",");
			for (int i = 0; i < measures.length; i++) {
				String[] part = measures[i].trim().split(":");
				group.append(i > 0 ? "," : "").append("{\"value\":" + Long.parseLong(part[1]) + ",\"type\":" + Integer.parseInt(part[0])
						+ ",\"unit\":" + Integer.parseInt(part[2]) + "}");
			}
			groups.add(group.append("]}").toString());
			groupDates.add(date);
			json(exchange, "{\"status\":0,\"body\":{\"grpid\":" + grpid + "}}");

		// activity
		} else if (path.equals("/v2/measure") && "getactivity".equals(action)) {
			String activity = activities.get(params.get("date"));
			json(exchange, "{\"status\":0,\"body\":" + (activity != null ? activity : "{\"date\":\"\"}") + "}");
		} else if (path.equals("/v2/measure") && "setactivity".equals(action)) {
			String date = params.get("date");
			activities.put(date, "{\"date\":\"" + date + "\",\"steps\":" + Integer.parseInt(params.get("steps")) + ",\"distance\":"
					+ Double.parseDouble(params.get("distance")) + ",\"calories\":" + Double.parseDouble(params.get("calories"))
					+ ",\"elevation\":" + Double.parseDouble(params.get("elevation")) + "}");
			json(exchange, "{\"status\":0}");

		// user
		} else if (path.equals("/user") && "getbyuserid".equals(action)) {
			if (!userId.equals(params.get("userid"))) {
				json(exchange, "{\"status\":247}");
			} else {
				json(exchange, "{\"status\":0,\"body\":{\"users\":[{\"id\":" + userId + ",\"firstname\":\"" + firstName
						+ "\",\"lastname\":\"" + lastName + "\",\"shortname\":\"" + firstName.substring(0, Math.min(3, firstName.length())).toUpperCase()
						+ "\",\"gender\":0,\"fatmethod\":0,\"birthdate\":" + birthDate + ",\"ispublic\":0}]}}");
			}

		// notifications
		} else if (path.equals("/notify") && "subscribe".equals(action)) {
			if (!subscriptions.contains(params.get("callbackurl"))) subscriptions.add(params.get("callbackurl"));
			json(exchange, "{\"status\":0}");
		} else if (path.equals("/notify") && "revoke".equals(action)) {
			json(exchange, subscriptions.remove(params.get("callbackurl")) ? "{\"status\":0}" : "{\"status\":294}");
		} else if (path.equals("/notify") && "list".equals(action)) {
			StringBuilder out = new StringBuilder("{\"status\":0,\"body\":{\"profiles\":[");
			for (int i = 0; i < subscriptions.size(); i++) {
				// Each profile carries userId as its comment and a fixed expiry, whatever comment
				// was sent at subscribe, whereas Withings lists the comment given with each
				// subscription.
				out.append(i > 0 ? "," : "").append("{\"expires\":2147483647,\"comment\":\"" + userId + "\"}");
			}
			json(exchange, out.append("]}}").toString());
		} else {
			json(exchange, "{\"status\":2555}");
		}
	}

	/** The callback URLs of the subscriptions made and not revoked. */
	public synchronized List<String> getSubscriptions() {
		return new ArrayList<String>(subscriptions);
	}

	private static void json(HttpExchange exchange, String body) throws Exception {
		send(exchange, 200, "application/json", body);
	}
}
