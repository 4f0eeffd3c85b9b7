/*
 * Stand-in, on loopback, for the servers that the app talks to and that can't be had here:
 * - the owner's content host (App.host): GET /<username>/<appId>/ lists the app's files one per
 *   line, GET /<username>/<appId>/<name> serves one; the files are those of contentRoot/<username>/<appId>/.
 * - the owner's member server (its URLs come from app.xml): POST /member/login, /member/fblogin,
 *   /member/register, /member/forgot, /member/upload, /member/update?userid=..., and the member's
 *   data as JSON from /member/profile?userid=...; members are kept in memory.
 * - the builder's sign-in, https /auth.ashx?username=...&password=..., answered "ok" for an account
 *   it is given, and its my-apps page /myapps.aspx?username=..., linking app://open/<appId> for each
 *   folder of contentRoot/<username>/.
 */
package com.wellario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements HttpHandler {

	public static class Member {
		public String id, username, password, email, firstName, lastName, fbid;
	}

	private final File contentRoot;
	private final Map<String, Member> members = new HashMap<String, Member>();
	private final Map<String, String> accounts = new HashMap<String, String>();
	private final List<byte[]> uploads = new ArrayList<byte[]>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private HttpServer http;
	private HttpsServer https;

	public StandInServer(File contentRoot) {
		this.contentRoot = contentRoot;
	}

	public synchronized Member addMember(String username, String password, String email, String firstName, String lastName) {
		Member member = new Member();
		member.id = String.valueOf(1000 + members.size());
		member.username = username;
		member.password = password;
		member.email = email;
		member.firstName = firstName;
		member.lastName = lastName;
		members.put(member.id, member);
		return member;
	}

	public synchronized Member findMember(String field, String value) {
		for (Member member : members.values()) {
			String own = field.equals("username") ? member.username : field.equals("email") ? member.email : member.fbid;
			if (value != null && value.equals(own)) {
				return member;
			}
		}
		return null;
	}

	public synchronized void addAccount(String username, String password) {
		accounts.put(username, password);
	}

	public synchronized List<byte[]> getUploads() {
		return new ArrayList<byte[]>(uploads);
	}

	/** Serves http on httpPort and, with a key store, https on httpsPort, on loopback. */
	public void start(int httpPort, int httpsPort, File keyStore, String keyStorePassword) throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
		http.createContext("/", this);
		http.setExecutor(executor);
		http.start();
		if (keyStore != null) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new FileInputStream(keyStore), keyStorePassword.toCharArray());
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, keyStorePassword.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", this);
			https.setExecutor(executor);
			https.start();
		}
	}

	public void stop() {
		http.stop(0);
		if (https != null) {
			https.stop(0);
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(parse(new String(body, "UTF-8")));
			}
			if (path.startsWith("/member/")) {
				member(exchange, path.substring(8), params, body);
			} else if (path.equals("/auth.ashx")) {
				String password = params.get("password");
				synchronized (this) {
					password = password != null && password.equals(accounts.get(params.get("username"))) ? "ok" : "Wrong username or password.";
				}
				send(exchange, 200, "text/plain", password);
			} else if (path.equals("/myapps.aspx")) {
				StringBuilder page = new StringBuilder("<html><body><h1>My apps</h1>");
				String[] apps = new File(contentRoot, params.get("username")).list();
				if (apps != null) {
					Arrays.sort(apps);
					for (String app : apps) {
						page.append("<p><a href=\"app://open/").append(app).append("\">").append(app).append("</a></p>");
					}
				}
				send(exchange, 200, "text/html", page.append("</body></html>").toString());
			} else {
				content(exchange, path);
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", e.toString());
		}
	}

	private void content(HttpExchange exchange, String path) throws IOException {
		File file = new File(contentRoot, path);
		if (path.endsWith("/") && file.isDirectory()) {
			StringBuilder listing = new StringBuilder();
			String[] names = file.list();
			Arrays.sort(names);
			for (String name : names) {
				if (new File(file, name).isFile()) {
					listing.append(name).append("\n");
				}
			}
			send(exchange, 200, "text/plain", listing.toString());
		} else if (file.isFile()) {
			byte[] data = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		} else {
			send(exchange, 404, "text/plain", "Not found: " + path);
		}
	}

	private synchronized void member(HttpExchange exchange, String action, Map<String, String> params, byte[] body) throws IOException {
		Member member;
		if (action.equals("login")) {
			member = findMember("username", params.get("username"));
			boolean right = member != null && member.password.equals(params.get("password"));
			send(exchange, 200, "text/plain", right ? "ok - " + member.id : "Wrong username or password.");
		} else if (action.equals("fblogin")) {
			member = findMember("fbid", params.get("fbid"));
			if (member == null) {
				member = addMember(null, null, null, params.get("firstName"), params.get("lastName"));
				member.fbid = params.get("fbid");
			}
			send(exchange, 200, "text/plain", "ok - " + member.id);
		} else if (action.equals("register")) {
			if (findMember("username", params.get("username")) != null) {
				send(exchange, 200, "text/plain", "That username is taken.");
			} else {
				member = addMember(params.get("username"), params.get("password"), params.get("email"), params.get("firstName"), params.get("lastName"));
				send(exchange, 200, "text/plain", "ok - " + member.id);
			}
		} else if (action.equals("forgot")) {
			member = findMember("email", params.get("email"));
			// No mail is sent here; only the reply text tells of it.
			send(exchange, 200, "text/plain", member != null ? "Your password has been sent to " + member.email + "." : "No member has that e-mail address.");
		} else if (action.equals("upload")) {
			uploads.add(body);
			send(exchange, 200, "text/plain", "ok");
		} else if ((member = members.get(params.get("userid"))) == null) {
			send(exchange, 404, "text/plain", "No such member.");
		} else if (action.equals("profile")) {
			send(exchange, 200, "application/json", "{\"username\":" + quote(member.username) + ",\"email\":" + quote(member.email)
					+ ",\"firstName\":" + quote(member.firstName) + ",\"lastName\":" + quote(member.lastName) + "}");
		} else if (action.equals("update")) {
			if (params.containsKey("email")) {
				member.email = params.get("email");
			}
			if (params.containsKey("firstName")) {
				member.firstName = params.get("firstName");
			}
			if (params.containsKey("lastName")) {
				member.lastName = params.get("lastName");
			}
			send(exchange, 200, "text/plain", "Profile saved.");
		} else {
			send(exchange, 404, "text/plain", "Not found: " + action);
		}
	}

	private static String quote(String value) {
		return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && query.length() > 0) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8");
				params.put(name, eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] data = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		exchange.close();
	}
}
