/**
 * Stand-in for Pushbullet's push server, which cannot be reached here. It serves only what
 * IpMonitor calls: POST /v2/pushes with "Authorization: Bearer TOKEN" and a JSON note. Each push it
 * takes is numbered and printed, title and body, so a person sees it arrive.
 *
 * Start: java stubs/PushbulletStub.java PORT TOKEN (listens on 127.0.0.1 only).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushbulletStub {

	private static int pushes = 0;

	public static void main(String[] args) throws IOException {
		final String token = args[1];
		HttpServer server = HttpServer.create(
				new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/v2/pushes", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					reply(ex, 401, error("Access token is missing or invalid"));
				} else {
					String type = field(body, "type");
					String title = field(body, "title");
					String text = field(body, "body");
					if (!"note".equals(type) || title == null || text == null) {
						reply(ex, 400, error("A note with a title and a body is required"));
					} else {
						String push;
						synchronized (PushbulletStub.class) {
							push = String.format(
									"{\"iden\":\"stub%d\",\"type\":\"note\",\"title\":\"%s\",\"body\":\"%s\",\"created\":%d}",
									++pushes, escape(title), escape(text),
									System.currentTimeMillis() / 1000);
						}
						System.out.println("push: " + title + ": " + text);
						reply(ex, 200, push);
					}
				}
			}
		});
		server.start();
		System.out.println("Pushbullet stand-in listening on 127.0.0.1:" + args[0]);
	}

	private static String error(String message) {
		return "{\"error\":{\"message\":\"" + escape(message) + "\"}}";
	}

	/**
	 * Returns the unescaped value of a string member of a JSON object, or null where it is missing.
	 */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		if (!m.find()) {
			return null;
		}
		String value = m.group(1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\') {
				c = value.charAt(++i);
				switch (c) {
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'u':
					c = (char) Integer.parseInt(value.substring(i + 1, i + 5), 16);
					i += 4;
					break;
				default: // '"', '\\' and '/' stand for themselves
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void reply(HttpExchange ex, int code, String json) throws IOException {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
