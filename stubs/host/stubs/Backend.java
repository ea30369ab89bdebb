// Stand-in for the app's backend server (api.service.example and the other names in stubs/hosts),
// which can't be had here. It serves HTTPS on 127.0.0.1:443 with the keystore the build makes,
// keeps its data in memory, seeded from stubs/data.json, and computes every answer from what it
// stores. Field names are the ones the app's callers send and read.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@DoNotInstrument
public class Backend
{
	/** An answer: status, content type and body. */
	public static class Reply
	{
		final int status;
		final String type;
		final byte[] body;
		String etag;

		Reply(int status, String type, byte[] body)
		{
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(Object json)
		{
			return new Reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Reply status(int status)
		{
			return new Reply(status, "text/plain", ("" + status).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A request: its form or query fields, its body and headers. */
	public static class Request
	{
		final String method;
		final String host;
		final String path;
		final Map<String, String> fields = new HashMap<String, String>();
		final byte[] body;
		final HttpExchange exchange;

		Request(HttpExchange exchange) throws Exception
		{
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			path = exchange.getRequestURI().getRawPath();
			body = exchange.getRequestBody().readAllBytes();
			parse(exchange.getRequestURI().getRawQuery(), null);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parse(new String(body, StandardCharsets.ISO_8859_1), type.contains("charset=") ? type.replaceAll(".*charset=\"?([^;\"]+).*", "$1").trim() : null);
		}

		/**
		 * Decodes the fields with the charset that the form declares. When it declares none, as the
		 * app's HTTP client (ISO-8859-1) and the pages' scripts (UTF-8) do, a field that isn't valid
		 * UTF-8 is read as ISO-8859-1.
		 */
		private void parse(String form, String charset) throws Exception
		{
			if (form == null)
				return;
			for (String pair : form.split("&"))
			{
				int at = pair.indexOf('=');
				if (at > 0)
					fields.put(decode(pair.substring(0, at), charset), decode(pair.substring(at + 1), charset));
			}
		}

		private static String decode(String text, String charset) throws Exception
		{
			if (charset != null)
				return URLDecoder.decode(text, charset);
			String utf8 = URLDecoder.decode(text, "UTF-8");
			return utf8.contains("\uFFFD") ? URLDecoder.decode(text, "ISO-8859-1") : utf8;
		}

		String header(String name)
		{
			String value = exchange.getRequestHeaders().getFirst(name);
			return value == null ? "" : value;
		}

		String get(String name)
		{
			String value = fields.get(name);
			return value == null ? "" : value;
		}
	}

	interface Route
	{
		Reply answer(Request request) throws Exception;
	}

	private static Backend running;

	private final HttpsServer server;
	private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
	private final String base = "https://api.service.example";

	/* State */
	final JSONArray users = new JSONArray();
	final JSONArray customers = new JSONArray();
	final JSONArray checkins = new JSONArray();
	final JSONArray surveys = new JSONArray();
	final Map<String, byte[]> objects = new HashMap<String, byte[]>();
	static final String BUCKET = "checkin-media";

	/** While false, the S3 stand-in refuses every upload, as S3 does a request it denies. */
	public volatile boolean uploads = true;

	/** The object S3 holds under this key of the media bucket, or null. */
	public synchronized byte[] object(String key)
	{
		return objects.get(BUCKET + "/" + key);
	}

	/** How the media upload of this check-in stands: pending, success or failed. */
	public synchronized String upload(int id)
	{
		for (int i = 0; i < checkins.length(); i ++)
			if (checkins.optJSONObject(i).optInt("id") == id)
				return checkins.optJSONObject(i).optString("upload");
		return "";
	}
	final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();

	/** Thrown by a route whose request carries no known session: the answer is 403. */
	static class Forbidden extends Exception { }

	/**
	 * Starts the stand-in once per process, or answers the one already running.
	 */
	public static synchronized Backend start() throws Exception
	{
		if (running == null)
			running = new Backend();

		return running;
	}

	public static synchronized void stop()
	{
		if (running != null)
			running.server.stop(0);

		running = null;
	}

	private Backend() throws Exception
	{
		reset();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		char[] password = "changeit".toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore")))
		{ keys.load(in, password); }
		KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
		factory.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		routes();
		server.start();
	}

	/**
	 * Forgets everything stored and loads the seed data again.
	 */
	public synchronized void reset() throws Exception
	{
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.data"))), StandardCharsets.UTF_8));
		sessions.clear();
		empty(users);
		empty(customers);
		empty(checkins);
		empty(surveys);
		objects.clear();
		uploads = true;

		for (int i = 0; i < seed.getJSONArray("users").length(); i ++)
			users.put(new JSONObject(seed.getJSONArray("users").getJSONObject(i).toString()));
		long now = System.currentTimeMillis();
		for (int i = 0; i < seed.getJSONArray("customers").length(); i ++)
		{
			// Each conversation started a day before the next; its messages an hour apart after.
			JSONObject customer = new JSONObject(seed.getJSONArray("customers").getJSONObject(i).toString());
			customer.put("token", UUID.nameUUIDFromBytes(customer.getString("name").getBytes(StandardCharsets.UTF_8)).toString());
			customer.put("established", now - (i + 2) * DAY);
			JSONArray messages = customer.getJSONArray("messages");
			for (int m = 0; m < messages.length(); m ++)
				messages.getJSONObject(m).put("time", customer.getLong("established") + m * HOUR);
			customers.put(customer);
		}
	}

	private static void empty(JSONArray array)
	{
		while (array.length() > 0)
			array.remove(0);
	}

	private void handle(HttpExchange exchange)
	{
		try
		{
			Request request = new Request(exchange);
			// S3 and Cognito by their host names; else an exact path, else a route for everything
			// under the path's first folder.
			Route route = routes.get(request.host.endsWith(".s3.amazonaws.com") ? "S3 " + request.method
				: request.host.startsWith("cognito-identity.") ? "COGNITO " + request.method
				: request.method + " " + request.path);
			if (route == null)
				route = routes.get(request.method + " " + request.path.replaceAll("^(/[^/]+/).*", "$1"));
			Reply reply;

			synchronized (this)
			{
				try { reply = route == null ? Reply.status(404) : route.answer(request); }
				catch (Forbidden e) { reply = Reply.status(403); }
			}

			exchange.getResponseHeaders().set("Content-Type", reply.type);
			if (reply.etag != null)
				exchange.getResponseHeaders().set("ETag", "\"" + reply.etag + "\"");
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			exchange.getResponseBody().write(reply.body);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try { exchange.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
		}
		finally
		{
			exchange.close();
		}
	}

	static final long HOUR = 3600000L, DAY = 24 * HOUR;

	/**
	 * The user whose session token the request carries (as "token" or "Token"); none is refused.
	 */
	JSONObject user(Request request) throws Forbidden
	{
		String token = request.fields.containsKey("token") ? request.get("token") : request.get("Token");
		JSONObject user = sessions.get(token);

		if (user == null)
			throw new Forbidden();

		return user;
	}

	/** Great-circle distance in miles. */
	static double miles(double lat1, double lon1, double lat2, double lon2)
	{
		double dlat = Math.toRadians(lat2 - lat1), dlon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dlat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dlon / 2), 2);
		return Math.round(3958.8 * 2 * Math.asin(Math.sqrt(a)) * 100) / 100.0;
	}

	static double number(String text)
	{
		try { return Double.parseDouble(text); }
		catch (NumberFormatException e) { return 0; }
	}

	/** "Just now", "5 minutes ago", "3 hours ago" or "2 days ago". */
	static String relative(long time)
	{
		long minutes = (System.currentTimeMillis() - time) / 60000;
		if (minutes < 1)
			return "Just now";
		if (minutes < 60)
			return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
		if (minutes < 24 * 60)
			return minutes / 60 + (minutes / 60 == 1 ? " hour ago" : " hours ago");
		return minutes / (24 * 60) + (minutes / (24 * 60) == 1 ? " day ago" : " days ago");
	}

	String image(String color)
	{
		return base + "/images/" + color.substring(1) + ".png";
	}

	static Object orNull(JSONObject object, String name) throws Exception
	{
		return object.has(name) ? object.get(name) : JSONObject.NULL;
	}

	JSONObject find(JSONArray array, String field, Object value) throws Exception
	{
		for (int i = 0; i < array.length(); i ++)
			if (array.getJSONObject(i).get(field).toString().equals(value.toString()))
				return array.getJSONObject(i);

		return null;
	}

	/** The open conversation of this user that the request names. */
	JSONObject conversation(Request request) throws Exception
	{
		JSONObject customer = find(customers, "token", request.get("conversationtoken"));

		if (customer == null || !customer.getString("user").equals(user(request).getString("email")))
			throw new Forbidden();

		return customer;
	}

	JSONObject userByEmail(String email) throws Exception
	{
		for (int i = 0; i < users.length(); i ++)
			if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email))
				return users.getJSONObject(i);

		return null;
	}

	/** Who holds this session token, for tests that check what the stand-in stored. */
	public synchronized JSONObject userOfSession(String token)
	{
		return sessions.get(token);
	}

	private void routes()
	{
		routes.put("POST /app/authenticate", request ->
		{
			JSONObject user = userByEmail(request.get("username"));
			JSONObject answer = new JSONObject();

			if (user == null || !user.getString("password").equals(request.get("password")))
				return Reply.json(answer.put("SessionInfo", JSONObject.NULL));

			String token = UUID.randomUUID().toString();
			sessions.put(token, user);
			return Reply.json(answer.put("SessionInfo", new JSONObject().put("Token", token).put("StorefrontName", user.getString("storefront"))));
		});

		routes.put("POST /app/authenticatetoken", request ->
		{
			JSONObject user = user(request);

			return Reply.json(new JSONObject()
				.put("Token", request.get("token"))
				.put("StorefrontName", user.getString("storefront"))
				.put("AWSCognitoCredentialsProvider", "us-east-1:" + UUID.nameUUIDFromBytes(user.getString("storefront").getBytes(StandardCharsets.UTF_8)))
				.put("VideoCheckins", user.getBoolean("videoCheckins"))
				.put("VideoMaxCaptureDuration", user.getInt("videoMaxCaptureDuration"))
				.put("SupressReviews", user.getBoolean("supressReviews")));
		});

		routes.put("POST /app/registerdevice", request ->
		{
			JSONObject user = user(request);

			user.put("device", new JSONObject()
				.put("NotificationToken", request.get("NotificationToken"))
				.put("Model", request.get("Model"))
				.put("OsVersion", request.get("OsVersion"))
				.put("AppVersion", request.get("AppVersion")));
			return Reply.json(new JSONObject().put("Success", true));
		});

		routes.put("POST /app/deregisterdevice", request ->
		{
			JSONObject user = user(request);

			JSONObject device = user.optJSONObject("device");
			if (device != null && device.getString("NotificationToken").equals(request.get("NotificationToken")))
				user.remove("device");

			return Reply.json(new JSONObject().put("Success", true));
		});

		routes.put("GET /app/forgotpassword", request -> new Reply(200, "text/html", (
			"<html><body><h3>Reset your password</h3>"
			+ "<form id='reset' onsubmit='send(); return false;'><input id='email' type='email' placeholder='E-mail address'>"
			+ "<button type='submit'>Send reset link</button></form><p id='done'></p>"
			+ "<script>function send() { var r = new XMLHttpRequest(); r.open('POST', '" + base + "/app/forgotpassword');"
			+ " r.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');"
			+ " r.onload = function() { document.getElementById('done').textContent = 'A reset link was sent.'; setTimeout(function() { app.closeActivity(); }, 1500); };"
			+ " r.send('email=' + encodeURIComponent(document.getElementById('email').value)); }</script></body></html>")
			.getBytes(StandardCharsets.UTF_8)));

		routes.put("POST /app/forgotpassword", request ->
		{
			JSONObject user = userByEmail(request.get("email"));
			if (user != null)
				user.put("resetRequested", true);

			return Reply.json(new JSONObject().put("Success", true));
		});
		routes.put("POST /app/usercheckin", request ->
		{
			JSONObject user = user(request);
			double lat = number(request.get("latitude")), lon = number(request.get("longitude"));
			JSONObject checkin = new JSONObject()
				.put("id", checkins.length() + 1)
				.put("user", user.getString("email"))
				.put("lat", lat)
				.put("lon", lon)
				.put("message", request.get("reference"))
				.put("time", System.currentTimeMillis());
			checkins.put(checkin);

			return Reply.json(new JSONArray().put(new JSONObject()
				.put("UserCheckin_id", checkin.getInt("id"))
				.put("Lat", lat)
				.put("Long", lon)
				.put("Distance", miles(lat, lon, lat, lon))));
		});

		routes.put("POST /app/userrecentactivity", request ->
		{
			JSONObject user = user(request);
			double lat = number(request.get("lat")), lon = number(request.get("long"));
			ArrayList<JSONObject> items = new ArrayList<JSONObject>();

			for (int i = 0; i < checkins.length(); i ++)
			{
				JSONObject checkin = checkins.getJSONObject(i);
				if (!checkin.getString("user").equals(user.getString("email")))
					continue;

				items.add(activity(checkin, lat, lon).put("Id", checkin.getInt("id")).put("Type", "Checkin")
					.put("Summary", checkin.getString("message")).put("Detail", "").put("Rating", JSONObject.NULL).put("Author", "")
					.put("TimestampFriendly", relative(checkin.getLong("time"))).put("time", checkin.getLong("time")));
			}

			for (int i = 0; i < surveys.length(); i ++)
			{
				JSONObject survey = surveys.getJSONObject(i);
				if (!survey.getString("user").equals(user.getString("email")) || !survey.getString("status").equals("Complete"))
					continue;

				items.add(activity(find(checkins, "id", survey.getInt("checkin")), lat, lon).put("Id", survey.getInt("id")).put("Type", "Review")
					.put("Summary", "Rated " + survey.getInt("rating") + " of 5").put("Detail", survey.getString("text"))
					.put("Rating", survey.getInt("rating")).put("Author", survey.getString("name"))
					.put("TimestampFriendly", relative(survey.getLong("last"))).put("time", survey.getLong("last")));
			}

			items.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
			JSONArray answer = new JSONArray();
			for (int i = 0; i < items.size() && i < number(request.get("recentcount")); i ++)
				answer.put(items.get(i));

			return Reply.json(new JSONObject().put("ActivityItems", answer));
		});

		routes.put("POST /app/customersatisfactionsurveyrequest", request ->
		{
			JSONObject user = user(request);
			JSONObject checkin = find(checkins, "id", request.get("usercheckin_id"));

			if (checkin == null || !checkin.getString("user").equals(user.getString("email")))
				return Reply.status(404);

			long now = System.currentTimeMillis();
			JSONObject survey = new JSONObject()
				.put("id", surveys.length() + 1)
				.put("token", UUID.randomUUID().toString())
				.put("user", user.getString("email"))
				.put("checkin", checkin.getInt("id"))
				.put("name", request.get("name"))
				.put("status", "Sent")
				.put("requested", now)
				.put("last", now);
			if (request.fields.containsKey("phonenumber"))
				survey.put("phone", request.get("phonenumber"));
			else
				survey.put("email", request.get("email"));
			surveys.put(survey);

			return Reply.json(new JSONObject().put("Success", true).put("SurveyUrl", base + "/survey/" + survey.getString("token")));
		});

		routes.put("GET /app/userrecentsurveys", request ->
		{
			JSONObject user = user(request);
			JSONArray answer = new JSONArray();

			for (int i = surveys.length() - 1; i >= 0 && answer.length() < number(request.get("recentcount")); i --)
			{
				JSONObject survey = surveys.getJSONObject(i);
				if (!survey.getString("user").equals(user.getString("email")))
					continue;

				JSONObject checkin = find(checkins, "id", survey.getInt("checkin"));
				answer.put(new JSONObject()
					.put("UserCheckin_id", survey.getInt("checkin"))
					.put("FullName", survey.getString("name"))
					.put("SurveyStatus", survey.getString("status"))
					.put("LastActivity", relative(survey.getLong("last")))
					.put("PhoneNumber", orNull(survey, "phone"))
					.put("Email", orNull(survey, "email"))
					.put("Summary", checkin.getString("message"))
					.put("OverallRating", orNull(survey, "rating"))
					.put("Detail", orNull(survey, "text"))
					.put("RequestDate", "/Date(" + survey.getLong("requested") + ")/")
					.put("CheckinImageUrl", checkin.optString("image"))
					.put("StorefrontName", user.getString("storefront")));
			}

			return Reply.json(answer);
		});

		routes.put("GET /reviewsnow/surveyleaderboard", request ->
		{
			JSONObject user = user(request);
			long since = System.currentTimeMillis() - new long[] { DAY, 7 * DAY, 30 * DAY }[(int) number(request.get("DayWeekMonth"))];
			JSONArray answer = new JSONArray();

			for (int u = 0; u < users.length(); u ++)
			{
				JSONObject member = users.getJSONObject(u);
				if (!member.getString("storefront").equals(user.getString("storefront")))
					continue;

				int requested = 0, opened = 0, viewed = 0, completed = 0, bounced = 0, total = 0;
				for (int i = 0; i < surveys.length(); i ++)
				{
					JSONObject survey = surveys.getJSONObject(i);
					if (!survey.getString("user").equals(member.getString("email")) || survey.getLong("requested") < since)
						continue;

					String status = survey.getString("status");
					requested ++;
					bounced += status.equals("Bounced") ? 1 : 0;
					opened += status.matches("Opened|Viewed|Complete") ? 1 : 0;
					viewed += status.matches("Viewed|Complete") ? 1 : 0;
					completed += status.equals("Complete") ? 1 : 0;
					total += survey.optInt("rating");
				}

				answer.put(new JSONObject()
					.put("User_id", u + 1)
					.put("TotalRequested", requested)
					.put("Sent", requested - bounced)
					.put("Opened", opened)
					.put("Viewed", viewed)
					.put("Clicked", viewed)
					.put("Completed", completed)
					.put("Bounced", bounced)
					.put("UserName", member.getString("name"))
					.put("AvatarUrl", image(member.getString("avatar")))
					.put("TotalRating", total)
					.put("AverageRating", completed == 0 ? 0 : Math.round(10.0 * total / completed) / 10.0));
			}

			return Reply.json(answer);
		});

		// The customer's side of a survey: the link opens it, the form is viewed, then answered.
		routes.put("GET /survey/", request ->
		{
			String[] parts = request.path.split("/");
			JSONObject survey = find(surveys, "token", parts[2]);
			if (survey == null)
				return Reply.status(404);

			boolean form = parts.length > 3 && parts[3].equals("form");
			String next = form ? "Viewed" : "Opened";
			if (survey.getString("status").matches(form ? "Sent|Opened" : "Sent"))
				survey.put("status", next).put("last", System.currentTimeMillis());

			String user = userByEmail(survey.getString("user")).getString("name");
			return new Reply(200, "text/html", (form
				? "<html><body><form method='post' action='/survey/" + parts[2] + "'><p>Your rating of the visit with " + user + ":</p>"
					+ "<select name='rating'><option>5</option><option>4</option><option>3</option><option>2</option><option>1</option></select>"
					+ "<p><textarea name='text' placeholder='Tell us more'></textarea></p><button type='submit'>Send</button></form></body></html>"
				: "<html><body><p>Hello " + survey.getString("name") + ", how was your visit with " + user + "?</p>"
					+ "<a href='/survey/" + parts[2] + "/form'>Answer the survey</a></body></html>").getBytes(StandardCharsets.UTF_8));
		});

		routes.put("POST /survey/", request ->
		{
			JSONObject survey = find(surveys, "token", request.path.split("/")[2]);
			int rating = (int) number(request.get("rating"));
			if (survey == null || rating < 1 || rating > 5)
				return Reply.status(400);

			survey.put("status", "Complete").put("rating", rating).put("text", request.get("text")).put("last", System.currentTimeMillis());
			return new Reply(200, "text/html", "<html><body><p>Thank you!</p></body></html>".getBytes(StandardCharsets.UTF_8));
		});

		routes.put("GET /app/conversations", request ->
		{
			JSONObject user = user(request);
			JSONArray answer = new JSONArray();

			for (int i = 0; i < customers.length(); i ++)
			{
				JSONObject customer = customers.getJSONObject(i);
				JSONArray messages = customer.getJSONArray("messages");
				if (!customer.getString("user").equals(user.getString("email")) || customer.optBoolean("closed"))
					continue;

				answer.put(new JSONObject()
					.put("customerName", customer.getString("name"))
					.put("lastMessage", messages.length() == 0 ? "" : messages.getJSONObject(messages.length() - 1).getString("body"))
					.put("muted", customer.optBoolean("muted") ? (Object) true : JSONObject.NULL)
					.put("establishedRelative", relative(customer.getLong("established")))
					.put("customerAvatar", image(customer.getString("avatar")))
					.put("conversationToken", customer.getString("token")));
			}

			return Reply.json(answer);
		});

		routes.put("GET /app/conversationmessages", request ->
		{
			JSONObject customer = conversation(request);
			JSONArray messages = customer.getJSONArray("messages"), answer = new JSONArray();

			for (int i = 0; i < messages.length(); i ++)
			{
				JSONObject message = messages.getJSONObject(i);
				String from = message.getString("from");
				JSONObject item = new JSONObject()
					.put("createdAtRelative", relative(message.getLong("time")))
					.put("body", message.getString("body"))
					.put("isCustomerMessage", from.equals("customer"))
					.put("isUserMessage", from.equals("user"))
					.put("isSystemMessage", from.equals("system"));
				if (from.equals("user"))
					item.put("userAvatar", image(userByEmail(customer.getString("user")).getString("avatar")));
				answer.put(item);
			}

			return Reply.json(answer);
		});

		routes.put("POST /app/conversationMessageCreate", request ->
		{
			JSONObject customer = conversation(request);
			customer.getJSONArray("messages").put(new JSONObject().put("from", "user").put("body", request.get("body")).put("time", System.currentTimeMillis()));
			if (request.get("close").equals("true"))
				customer.put("closed", true);

			return Reply.json(new JSONObject().put("Success", true));
		});

		routes.put("POST /app/conversationMute", request ->
		{
			JSONObject customer = conversation(request);
			customer.put("muted", !customer.optBoolean("muted"));
			return Reply.json(new JSONObject().put("Success", true).put("muted", customer.getBoolean("muted")));
		});

		routes.put("POST /app/conversationClose", request ->
		{
			conversation(request).put("closed", true);
			return Reply.json(new JSONObject().put("Success", true));
		});

		// A check-in whose photo (and video) the app then uploads to S3 under the keys it gets.
		routes.put("POST /app/checkinphoto", request -> Reply.json(mediaCheckin(request, false)));
		routes.put("POST /app/checkinvideo", request -> Reply.json(mediaCheckin(request, true)));

		routes.put("POST /app/CheckinMediaUploadStatusUpdate", request ->
		{
			JSONObject user = user(request);
			JSONObject checkin = find(checkins, "id", request.get("userCheckin_id"));
			if (checkin == null || !checkin.getString("user").equals(user.getString("email")))
				return Reply.status(404);

			boolean failed = request.get("failure").equals("true");
			checkin.put("upload", failed ? "failed" : "success");
			if (!failed)
				checkin.put("image", "https://" + BUCKET + ".s3.amazonaws.com/" + checkin.getString("photoKey"));

			return Reply.json(new JSONObject().put("Success", true));
		});

		// S3: a PUT stores the object (decoding the signed chunks of aws-chunked bodies) and
		// answers the hex MD5 of its bytes as the ETag; a GET answers the stored bytes.
		routes.put("S3 PUT", request ->
		{
			// A single flag decides for every PUT in this stub, whatever the bucket, key or
			// credentials, while S3 refuses a PUT only when the bucket's policy or the caller's
			// permissions deny it.
			if (!uploads)
				return new Reply(403, "application/xml", "<Error><Code>AccessDenied</Code><Message>Access Denied</Message></Error>".getBytes(StandardCharsets.UTF_8));

			// The request signature and each chunk's chunk-signature go unchecked in this stub,
			// unlike S3, which answers 403 when a signature does not match.
			byte[] data = request.header("x-amz-content-sha256").startsWith("STREAMING-") ? unchunk(request.body) : request.body;
			// Any bucket name in the host is accepted and the object is kept only in memory, where
			// reset drops it. S3 answers NoSuchBucket for a bucket that does not exist and keeps
			// stored objects.
			objects.put(request.host.replace(".s3.amazonaws.com", "") + request.path, data);
			Reply reply = new Reply(200, "application/xml", new byte[0]);
			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				md5.append(String.format("%02x", b));
			reply.etag = md5.toString();
			return reply;
		});

		// A GET needs no signature here, unlike S3, which refuses an unsigned read of a private
		// object.
		routes.put("S3 GET", request ->
		{
			byte[] data = objects.get(request.host.replace(".s3.amazonaws.com", "") + request.path);
			// The content type comes from the key's extension in this stub. S3 answers the
			// Content-Type given when the object was stored and also sends its ETag, which this
			// GET omits.
			return data == null ? Reply.status(404) : new Reply(200, request.path.endsWith(".mp4") ? "video/mp4" : "image/jpeg", data);
		});

		// Cognito, a sign-in service: an identity for the pool, then temporary keys for it.
		routes.put("COGNITO POST", request ->
		{
			JSONObject body = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
			String target = request.header("X-Amz-Target");
			Reply reply;

			// The IdentityId is derived from the pool id alone, so every GetId for one pool gets
			// the same identity. Cognito creates a new identity for a GetId call that carries no
			// logins.
			if (target.endsWith(".GetId"))
				reply = Reply.json(new JSONObject().put("IdentityId", "us-east-1:" + UUID.nameUUIDFromBytes(body.getString("IdentityPoolId").getBytes(StandardCharsets.UTF_8))));
			else if (target.endsWith(".GetCredentialsForIdentity"))
				reply = Reply.json(new JSONObject().put("IdentityId", body.getString("IdentityId")).put("Credentials", new JSONObject()
					.put("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase())
					.put("SecretKey", UUID.randomUUID().toString())
					.put("SessionToken", UUID.randomUUID().toString())
					.put("Expiration", System.currentTimeMillis() / 1000 + 3600)));
			else
				return Reply.status(400);

			return new Reply(200, "application/x-amz-json-1.1", reply.body);
		});

		// A solid square in the colour the file is named after, e.g. /images/2E7D32.png.
		routes.put("GET /images/", request ->
		{
			if (!request.path.matches("/images/[0-9A-Fa-f]{6}\\.png"))
				return Reply.status(404);

			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			int rgb = Integer.parseInt(request.path.substring(8, 14), 16);
			for (int y = 0; y < 64; y ++)
				for (int x = 0; x < 64; x ++)
					image.setRGB(x, y, rgb);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return new Reply(200, "image/png", png.toByteArray());
		});
	}

	/** Stores a check-in with media still to come and answers where to upload it. */
	JSONObject mediaCheckin(Request request, boolean video) throws Exception
	{
		JSONObject user = user(request);
		double lat = number(request.get("latitude")), lon = number(request.get("longitude"));
		int id = checkins.length() + 1;
		JSONObject checkin = new JSONObject()
			.put("id", id)
			.put("user", user.getString("email"))
			.put("lat", lat)
			.put("lon", lon)
			.put("message", request.get("reference"))
			.put("time", System.currentTimeMillis())
			.put("upload", "pending")
			.put("photoKey", "checkins/" + id + ".jpg");
		if (video)
			checkin.put("videoKey", "checkins/" + id + ".mp4");
		checkins.put(checkin);

		JSONObject media = new JSONObject().put("bucket", BUCKET);
		if (video)
			media.put("photoKey", checkin.getString("photoKey")).put("videoKey", checkin.getString("videoKey"));
		else
			media.put("key", checkin.getString("photoKey"));

		return new JSONObject()
			.put("userCheckin_id", id)
			.put("latitude", lat)
			.put("longitude", lon)
			.put("distance", miles(lat, lon, lat, lon))
			.put(video ? "media" : "photo", media);
	}

	/** The data of an aws-chunked body: each chunk is "size-in-hex;chunk-signature=...\r\n" bytes "\r\n". */
	static byte[] unchunk(byte[] body)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int at = 0;
		while (at < body.length)
		{
			int end = at;
			while (body[end] != '\r')
				end ++;
			int size = Integer.parseInt(new String(body, at, end - at, StandardCharsets.US_ASCII).split(";")[0], 16);
			if (size == 0)
				break;
			data.write(body, end + 2, size);
			at = end + 2 + size + 2;
		}
		return data.toByteArray();
	}

	/** Where an item of the recent activity list stands, and how far from the given point. */
	JSONObject activity(JSONObject checkin, double lat, double lon) throws Exception
	{
		return new JSONObject()
			.put("Latitude", checkin.getDouble("lat"))
			.put("Longitude", checkin.getDouble("lon"))
			.put("Distance", miles(lat, lon, checkin.getDouble("lat"), checkin.getDouble("lon")))
			.put("Location", String.format(Locale.US, "%.4f, %.4f", checkin.getDouble("lat"), checkin.getDouble("lon")))
			.put("CheckinImageUrl", checkin.optString("image"));
	}
}
