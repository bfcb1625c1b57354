/*
 * Stand-in for the Twitter API, for tests and runs on this machine: the real service can't be had
 * here. It serves only the endpoints twitter4j calls for the OAuth 1.0a sign-in and a status update,
 * issues its own tokens and verifiers, and keeps the texts of the posted statuses. It checks no
 * signatures.
 */
package twitterstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterApiStub
{
	public final String url;
	public final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();

	final HttpServer server;
	// request token -> its callback; request token -> the verifier the authorize page gave out
	final Map<String, String> callbacks = new ConcurrentHashMap<>();
	final Map<String, String> verifiers = new ConcurrentHashMap<>();

	public TwitterApiStub() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/oauth/request_token", x -> {
			String token = UUID.randomUUID().toString();
			callbacks.put(token, params(x).get("oauth_callback"));
			reply(x, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
		});
		// What the browser gets once the user has signed in and allowed the app
		server.createContext("/oauth/authorize", x -> {
			String token = params(x).get("oauth_token");
			String callback = token == null ? null : callbacks.get(token);
			if (callback == null)
			{
				reply(x, 404, "unknown request token");
				return;
			}
			String verifier = UUID.randomUUID().toString();
			verifiers.put(token, verifier);
			x.getResponseHeaders().add("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			reply(x, 302, "");
		});
		server.createContext("/oauth/access_token", x -> {
			Map<String, String> p = params(x);
			String verifier = p.get("oauth_token") == null ? null : verifiers.remove(p.get("oauth_token"));
			if (verifier == null || !verifier.equals(p.get("oauth_verifier")))
			{
				reply(x, 401, "wrong request token or verifier");
				return;
			}
			reply(x, 200, "oauth_token=" + UUID.randomUUID() + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=1&screen_name=plantsim");
		});
		server.createContext("/1.1/statuses/update.json", x -> {
			String text = params(x).get("status");
			statuses.add(text);
			reply(x, 200, "{\"id\":" + statuses.size() + ",\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
		});
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	// The query, the form body and the OAuth Authorization header, all decoded
	static Map<String, String> params(HttpExchange x) throws IOException
	{
		Map<String, String> p = new HashMap<>();
		String form = x.getRequestURI().getRawQuery() + "&" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : form.split("&"))
		{
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				p.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String auth = x.getRequestHeaders().getFirst("Authorization");
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
		while (m.find())
			p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		return p;
	}

	static void reply(HttpExchange x, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}
}
