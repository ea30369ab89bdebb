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

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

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
			parse(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parse(new String(body, StandardCharsets.ISO_8859_1));
		}

		private void parse(String form) throws Exception
		{
			if (form == null)
				return;
			for (String pair : form.split("&"))
			{
				int at = pair.indexOf('=');
				if (at > 0)
					fields.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
			}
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
	final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();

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

		for (int i = 0; i < seed.getJSONArray("users").length(); i ++)
			users.put(new JSONObject(seed.getJSONArray("users").getJSONObject(i).toString()));
		for (int i = 0; i < seed.getJSONArray("customers").length(); i ++)
			customers.put(new JSONObject(seed.getJSONArray("customers").getJSONObject(i).toString()));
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
			Route route = routes.get(request.method + " " + request.path);
			Reply reply;

			synchronized (this)
			{ reply = route == null ? Reply.status(404) : route.answer(request); }

			exchange.getResponseHeaders().set("Content-Type", reply.type);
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

	/**
	 * The user whose session token the request carries (as "token" or "Token"), or null.
	 */
	JSONObject user(Request request)
	{
		String token = request.fields.containsKey("token") ? request.get("token") : request.get("Token");
		return sessions.get(token);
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

	public synchronized JSONObject user(String email) throws Exception
	{
		return userByEmail(email);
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

			if (user == null)
				return Reply.status(403);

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

			if (user == null)
				return Reply.status(403);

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

			if (user == null)
				return Reply.status(403);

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
	}
}
