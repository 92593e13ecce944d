/*
 * Stand-in for the restaurant server (not available here): GET orderImage?orderNumber=N answers
 * <folder>/N.png, GET log?msg=... prints the line. Run: RestaurantServer PORT FOLDER
 */
package server;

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

public class RestaurantServer {

	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/orderImage", exchange -> {
			File image = new File(folder, query(exchange).get("orderNumber") + ".png");
			answer(exchange, image.isFile() ? 200 : 404, image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0]);
		});
		server.createContext("/log", exchange -> {
			System.out.println("log: " + query(exchange).get("msg"));
			answer(exchange, 200, new byte[0]);
		});
		server.start();
		return server;
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return params;
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("restaurant server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
