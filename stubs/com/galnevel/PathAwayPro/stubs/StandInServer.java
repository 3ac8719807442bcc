/*
 * Stand-in for the servers the app talks to and that can't be had here: the location-sharing
 * tracker (getcurrentlocation.php?op=..., and updatelocation.php, where each account's last
 * location is kept), the address search (geocode) and the newsletter sign-up (mobilesubscribe.php,
 * which keeps each valid address). One small HTTP server
 * on 127.0.0.1 (the JDK's com.sun.net.httpserver) with its state in memory; the address search
 * looks names up in places.txt, which ships beside this file. Runs and tests start it and point
 * the app's own settings at it (RemoteDB's retrieveaddress and sendaddress, the engine stand-in's
 * address URL, the "newsletterServer" setting).
 */
package com.galnevel.PathAwayPro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	public static final String TRACKER_PATH = "/gpstracker/getcurrentlocation.php";
	public static final String SEND_PATH = "/gpstracker/updatelocation.php";
	public static final String GEOCODE_PATH = "/geocode";
	public static final String NEWSLETTER_PATH = "/mobilesubscribe.php";

	/** One share: the owner (accountID) shares its location with shareEmail. */
	public static class Share {
		public String ownerID, ownerEmail, shareUserID, shareEmail, displayName;
		public int inviteState, state = 1, invitesSent;
		public String expiryDate = "2099-12-31 23:59:59";
	}

	/** An account's last location as it sent it: degrees, metres, epoch seconds. */
	public static class Location {
		public double latitude, longitude, elevation;
		public long time;
	}

	public final List<Share> shares = new ArrayList<>();
	/** newsletter subscribers: email to name */
	public final Map<String, String> subscribers = new HashMap<>();
	public final Map<String, Location> locations = new HashMap<>();
	private final Map<String, String> emailsByAccount = new HashMap<>();
	private final List<String[]> places = new ArrayList<>();
	private HttpServer server;

	public StandInServer() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				StandInServer.class.getResourceAsStream("places.txt"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;)
			if (line.contains("|")) places.add(line.split("\\|"));
		in.close();
	}

	/** Starts on a free loopback port and returns the base address, e.g. http://127.0.0.1:4711 */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(TRACKER_PATH, ex -> reply(ex, tracker(query(ex))));
		server.createContext(SEND_PATH, ex -> reply(ex, updateLocation(query(ex))));
		server.createContext(GEOCODE_PATH, ex -> reply(ex, geocode(query(ex))));
		server.createContext(NEWSLETTER_PATH, ex -> reply(ex, subscribe(query(ex)), "text/plain"));
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The id the sign-in stand-in gives a user. */
	static String userID(String email) {
		return String.valueOf(SignInStandIn.userIDFor(email));
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static void reply(HttpExchange ex, JSONObject body) throws IOException {
		reply(ex, body.toString(), "application/json");
	}

	private static void reply(HttpExchange ex, String body, String type) throws IOException {
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private synchronized JSONObject tracker(Map<String, String> q) {
		String op = q.getOrDefault("op", ""), account = q.getOrDefault("accountid", "");
		JSONObject r = new JSONObject();
		try {
			switch (op) {
			case "getsharingusers":
			case "getsharingwithmeusers":
				emailsByAccount.put(account, q.getOrDefault("email", ""));
				JSONArray data = new JSONArray();
				for (Share s : shares) {
					if (op.equals("getsharingusers") && s.ownerID.equals(account))
						data.put(new JSONObject().put("shareUserID", s.shareUserID).put("shareEmail", s.shareEmail)
								.put("inviteState", s.inviteState).put("state", s.state).put("expiryDate", s.expiryDate));
					else if (op.equals("getsharingwithmeusers") && s.shareUserID.equals(account))
						data.put(withLocation(new JSONObject().put("userID", s.ownerID).put("shareUserEmail", ownerEmail(s))
								.put("state", s.state).put("expiryDate", s.expiryDate), s.ownerID));
				}
				if (data.length() == 0)
					return r.put("status", "EMPTY");
				return r.put("status", "SUCCESS").put("format", "PWGPSTracker").put("data", data);
			case "addshare":
				Share s = find(account, q.get("email"), null);
				if (s == null) {
					s = new Share();
					s.ownerID = account;
					s.shareEmail = q.getOrDefault("email", "");
					s.shareUserID = userID(s.shareEmail);
					shares.add(s);
				}
				s.displayName = q.get("displayname");
				if ("1".equals(q.get("sendInvitation"))) {
					s.inviteState = 1;
					s.invitesSent++;
				}
				return done(r, s);
			case "updatesharebyemail":
			case "updatesharebyuserid":
				s = find(account, q.get("email"), q.get("userid"));
				if (s != null)
					s.displayName = q.get("displayname");
				return done(r, s);
			case "deletesharebyemail":
			case "deletesharebyuserid":
				s = find(account, q.get("email"), q.get("userid"));
				shares.remove(s);
				return done(r, s);
			case "setsharinguserstate":
				s = find(account, q.get("shareemail"), q.get("shareaccountid"));
				if (s != null)
					s.state = Integer.parseInt(q.getOrDefault("state", "0"));
				return done(r, s);
			case "acceptShare":
				emailsByAccount.put(account, q.getOrDefault("email", ""));
				s = find(q.get("shareUserID"), null, account);
				if (s != null)
					s.inviteState = 2;
				return done(r, s);
			case "resendinvite":
				s = find(account, q.get("email"), q.get("userID"));
				if (s != null) {
					s.inviteState = 1;
					s.invitesSent++;
				}
				return done(r, s);
			default:
				return r.put("status", "ERROR").put("msg", "unknown op " + op);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Keeps the location an account sends; the account id and a position are needed. */
	private synchronized JSONObject updateLocation(Map<String, String> q) {
		JSONObject r = new JSONObject();
		try {
			String account = q.getOrDefault("accountid", "");
			if (account.isEmpty())
				return r.put("status", "ERROR").put("msg", "no accountid");
			Location l = new Location();
			try {
				l.latitude = Double.parseDouble(q.get("latitude"));
				l.longitude = Double.parseDouble(q.get("longitude"));
				l.elevation = Double.parseDouble(q.getOrDefault("elevation", "0"));
				l.time = Long.parseLong(q.getOrDefault("time", "0"));
			} catch (NumberFormatException | NullPointerException e) {
				return r.put("status", "ERROR").put("msg", "no location");
			}
			locations.put(account, l);
			return r.put("status", "SUCCESS").put("format", "PWGPSTracker").put("userid", account);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds the account's last location to a users-sharing-with-me entry, when it sent one. */
	private JSONObject withLocation(JSONObject o, String account) throws JSONException {
		Location l = locations.get(account);
		if (l != null)
			o.put("latitude", l.latitude).put("longitude", l.longitude).put("elevation", l.elevation).put("time", l.time);
		return o;
	}

	private String ownerEmail(Share s) {
		return s.ownerEmail != null ? s.ownerEmail : emailsByAccount.getOrDefault(s.ownerID, "");
	}

	/** The share of owner with the given email or user id. */
	private Share find(String owner, String email, String userID) {
		for (Share s : shares)
			if (s.ownerID.equals(owner) && ((email != null && email.equalsIgnoreCase(s.shareEmail))
					|| (userID != null && userID.equals(s.shareUserID))))
				return s;
		return null;
	}

	private static JSONObject done(JSONObject r, Share s) throws JSONException {
		if (s == null)
			return r.put("status", "NOTFOUND");
		return r.put("status", "SUCCESS").put("format", "PWGPSTracker").put("userid", s.shareUserID).put("email", s.shareEmail);
	}

	/** Keeps a valid address (a second sign-up renames it); refuses an empty or malformed one. */
	private synchronized String subscribe(Map<String, String> q) {
		String email = q.getOrDefault("email", "").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return "Please enter a valid email address.";
		subscribers.put(email.toLowerCase(), q.getOrDefault("name", ""));
		return email + " is subscribed to the newsletter.";
	}

	private JSONObject geocode(Map<String, String> q) {
		String wanted = q.getOrDefault("address", "").trim().toLowerCase();
		try {
			JSONArray results = new JSONArray();
			for (String[] p : places)
				if (!wanted.isEmpty() && p[0].toLowerCase().contains(wanted))
					results.put(new JSONObject().put("formatted_address", p[0]).put("geometry", new JSONObject()
							.put("location", new JSONObject().put("lat", Double.parseDouble(p[1])).put("lng", Double.parseDouble(p[2])))));
			return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
