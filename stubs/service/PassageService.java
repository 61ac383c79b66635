/*
 * Stand-in for the passage service that AppState.getHtmlUrl names, which can't be had here.
 * Run it as it is: java stubs/service/PassageService.java [port [passages file]]
 * It listens on 127.0.0.1 (port 0 picks a free one), prints its address, and answers
 * /html?...&q=REF with the HTML of that passage from passages.txt beside it, or 404 for a
 * passage that the file doesn't hold.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PassageService {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		String file = args.length > 1 ? args[1] : "stubs/service/passages.txt";
		Map<String, String> passages = load(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/html", exchange -> {
			String passage = query(exchange.getRequestURI().getRawQuery()).get("q");
			String html = passage == null ? null : passages.get(passage.trim());
			byte[] body = (html != null ? html : "No passage " + passage).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(html != null ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("PassageService listening on http://127.0.0.1:" + server.getAddress().getPort());
		System.out.flush();
	}

	/**
	 * A passage's reference on a line of its own, then its verses, one a line, "number text"; a
	 * blank line ends it.
	 */
	static Map<String, String> load(List<String> lines) {
		Map<String, String> passages = new HashMap<>();
		String ref = null;
		StringBuilder html = new StringBuilder();
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				if (ref != null) {
					passages.put(ref, html.append("</p>\n").toString());
					ref = null;
				}
			} else if (ref == null) {
				ref = line;
				html.setLength(0);
				html.append("<h3>").append(ref).append("</h3>\n<p>");
			} else {
				int space = line.indexOf(' ');
				html.append("<sup>").append(line, 0, space).append("</sup>")
						.append(line.substring(space)).append(' ');
			}
		}
		if (ref != null) {
			passages.put(ref, html.append("</p>\n").toString());
		}
		return passages;
	}

	static Map<String, String> query(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}
}
