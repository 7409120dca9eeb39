// Plain stand-in for the game's server and image host, on 127.0.0.1 (port 0 picks one):
// a POST of _function=External_PushToken stores the token with its deviceKey and answers the id kept
// for that token; a GET serves the file of that name from the given folder.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class GameServer {

	public final Map<String, String> deviceKeys = new HashMap<>();
	private final Map<String, String> ids = new HashMap<>();
	private final HttpServer server;

	public GameServer(int port, File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			if ("POST".equals(exchange.getRequestMethod())) {
				Map<String, String> form = new HashMap<>();
				for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
					String[] kv = pair.split("=", 2);
					form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
				if ("External_PushToken".equals(form.get("_function")))
					reply(exchange, 200, idFor(form.get("token"), form.get("deviceKey")).getBytes("UTF-8"));
				else
					reply(exchange, 400, new byte[0]);
			} else {
				File file = new File(folder, exchange.getRequestURI().getPath());
				if (file.isFile())
					reply(exchange, 200, Files.readAllBytes(file.toPath()));
				else
					reply(exchange, 404, new byte[0]);
			}
		});
		server.start();
	}

	private synchronized String idFor(String token, String deviceKey) {
		deviceKeys.put(token, deviceKey);
		return ids.computeIfAbsent(token, t -> "push-" + (ids.size() + 1));
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}
}
