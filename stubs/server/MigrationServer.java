package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's migration server (not rebuilt here). It answers /link_account and
 * /migrate_account from the JSON it is sent, keeps the links it made in memory and leaves the
 * apiLog header unchecked. On its own: java stubs/server/MigrationServer.java [port]
 */
public class MigrationServer {

	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

	/** Linked accounts: access token to uuid. */
	private final Map<String, String> links = new ConcurrentHashMap<String, String>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new MigrationServer()::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> body = new HashMap<String, String>();
		Scanner text = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		Matcher m = FIELD.matcher(text.hasNext() ? text.next() : "");
		while (m.find())
			body.put(m.group(1), m.group(2));
		String token = body.get("accessToken");
		String uuid = body.get("uuid");
		String path = exchange.getRequestURI().getPath();
		String status = null;
		int code = 200;
		if (!"POST".equals(exchange.getRequestMethod())) {
			code = 404;
		} else if ("/link_account".equals(path)) {
			if (token == null || token.isEmpty() || uuid == null || uuid.isEmpty())
				status = "AuthenticationFailed";
			else
				links.put(token, uuid);
		} else if ("/migrate_account".equals(path)) {
			if (token == null || !links.containsKey(token))
				status = "NoLinkedAccountFound";
			else
				links.put(token, uuid);
		} else {
			code = 404;
		}
		if (status == null) {
			exchange.sendResponseHeaders(code, -1);
		} else {
			byte[] reply = ("{\"status\":\"" + status + "\"}").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(403, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
	}
}
