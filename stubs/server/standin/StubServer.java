// Stand-in for the outside servers the app calls (VK sign-in and API, the dialog and time
// services, the game server, the parcel servers). Not the real servers: each part answers from
// its own state and the request, in the form the app's code parses. Run by the tests and the start.
//
// Listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, key store stubs/stubs.p12 or the
// path in system property standin.keystore, password "standin") and routes by the Host header
// (port stripped) and the path. Paths that work on any host:
//   /__ping   answers "ok"
//   /__reset  restores every part's initial state, answers "ok"
//   /__captcha?sid=N  the key of captcha N (see Vk)
//   /__dialog?version=&type=&title=&text=  sets the dialog server's message (see Dialog)
//   /__player?uid=U&get=F  a field of player U; /__player?uid=U&F=V sets an int or String field
//   /prison/universal.php  the game server (see Game)
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	static final Object LOCK = new Object();

	public static void main(String[] args) throws Exception {
		// the captcha image is drawn without a display
		System.setProperty("java.awt.headless", "true");
		String keystore = System.getProperty("standin.keystore", "stubs/stubs.p12");
		char[] password = "standin".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		reset();

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", StubServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("standin: listening on 127.0.0.1:80 and 127.0.0.1:443");
	}

	/** Every part back to its initial state. */
	static void reset() {
		synchronized (LOCK) {
			Vk.reset();
			Dialog.reset();
			Game.reset();
			Parcels.reset();
		}
	}

	/** The clock shared by the time service and the game server: Unix seconds. */
	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req req = new Req(ex);
			synchronized (LOCK) {
				reply = route(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.text(500, "stand-in error: " + e);
		}
		reply.send(ex);
	}

	private static Reply route(Req req) throws Exception {
		switch (req.path) {
			case "/__ping":
				return Reply.text(200, "ok");
			case "/__reset":
				reset();
				return Reply.text(200, "ok");
			case "/__captcha":
				return Vk.captchaKeyReply(req);
			case "/__dialog":
				return Dialog.set(req);
			case "/__player":
				return Game.field(req);
			case "/prison/universal.php":
				return Game.handle(req);
		}
		switch (req.host) {
			case "m.vk.com":
			case "vk.com":
			case "login.vk.com":
			case "api.vk.com":
				return Vk.handle(req);
			case "dialog-server.example":
				return Dialog.handle(req);
			case "time100.ru":
				if (req.path.equals("/api.php")) {
					// the callers read the whole body with Integer.parseInt: digits only
					return Reply.text(200, String.valueOf(now()));
				}
				break;
			case "game-server.example":
			case "gifts-server.example":
				return Parcels.handle(req);
		}
		return Reply.text(404, "not found: " + req.host + req.path);
	}

	/** One request: host without port, path, and the query and form fields together. */
	static class Req {
		final String method;
		final String host;
		final String path;
		final String scheme;
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, String> cookies = new LinkedHashMap<>();

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			scheme = ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
			String h = ex.getRequestHeaders().getFirst("Host");
			if (h == null) {
				h = "";
			}
			int colon = h.lastIndexOf(':');
			if (colon != -1 && h.indexOf(']') < colon) {
				h = h.substring(0, colon);
			}
			host = h.toLowerCase();
			path = ex.getRequestURI().getRawPath();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				in.transferTo(body);
			}
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (body.size() > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
				parseForm(body.toString(StandardCharsets.UTF_8), params);
			}
			List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
			if (cookieHeaders != null) {
				for (String line : cookieHeaders) {
					for (String part : line.split(";")) {
						int eq = part.indexOf('=');
						if (eq > 0) {
							cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
						}
					}
				}
			}
		}

		String get(String name) {
			return params.get(name);
		}

		private static void parseForm(String s, Map<String, String> into) {
			if (s == null || s.isEmpty()) {
				return;
			}
			for (String pair : s.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String k = eq == -1 ? pair : pair.substring(0, eq);
				String v = eq == -1 ? "" : pair.substring(eq + 1);
				into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
	}

	/** One answer: status, content type, body and extra headers. */
	static class Reply {
		int status;
		String type;
		byte[] body;
		final List<String[]> headers = new ArrayList<>();

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply text(int status, String s) {
			return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Reply html(String s) {
			return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Reply json(int status, String s) {
			return new Reply(status, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Reply redirect(String location) {
			Reply r = new Reply(302, null, new byte[0]);
			r.header("Location", location);
			return r;
		}

		Reply header(String name, String value) {
			headers.add(new String[] { name, value });
			return this;
		}

		void send(HttpExchange ex) throws IOException {
			if (type != null) {
				ex.getResponseHeaders().add("Content-Type", type);
			}
			for (String[] h : headers) {
				ex.getResponseHeaders().add(h[0], h[1]);
			}
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Lower-case hex of a digest of the text. */
	static String hex(String algorithm, String text) {
		try {
			byte[] d = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Text made safe for HTML and XML element content and attribute values. */
	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A JSON string literal. */
	static String js(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.append('"').toString();
	}
}
