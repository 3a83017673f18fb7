/*
 * Stand-in for the two servers that the app talks to and that can't be had here: the club's
 * access server (app_acceso.php) and the statistics server (app_guardar_datos.php). It is not
 * part of the app. Both paths are served for both host names, over HTTPS with the key store that
 * the Maven build makes (target/server.p12); the hosts file that the build makes points both
 * names at this machine.
 *
 *   java stubs/server/ServerStandIn.java stubs/server/accounts.txt
 *
 * The accounts file has one line an account: user key interval_seconds.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerStandIn {

	/** user -> {key, interval} */
	private final Map<String, String[]> accounts = new HashMap<>();
	/** session id -> user */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final List<String> readings = Collections.synchronizedList(new ArrayList<>());

	public static void main(String[] args) throws Exception {
		start(443, args[0], System.getProperty("server.keystore", "target/server.p12"),
				System.getProperty("server.password", "telnedor"));
	}

	public static ServerStandIn start(int port, String accountsFile, String keyStore, String password) throws Exception {
		ServerStandIn stand = new ServerStandIn();
		for (String line : Files.readAllLines(Paths.get(accountsFile))) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 3) stand.accounts.put(f[0], new String[] {f[1], f[2]});
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer http = HttpsServer.create(new InetSocketAddress(port), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/app_acceso.php", stand::access);
		http.createContext("/app_guardar_datos.php", stand::data);
		http.start();
		System.out.println("ServerStandIn listening on " + port + " with " + stand.accounts.size() + " accounts");
		return stand;
	}

	/** The readings stored so far, one "user vel=... cad=..." a reading (either may be missing). */
	public List<String> readings() {
		return new ArrayList<>(readings);
	}

	private void access(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		String[] account = check(form);
		if (account == null) {
			answer(ex, 403, "{\"men\":\"Unknown user or wrong key\"}");
		} else {
			answer(ex, 200, "{\"app_int_sub\":\"" + account[1] + "\",\"men\":\"\"}");
		}
	}

	private void data(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		if (form.containsKey("cor")) {
			String[] account = check(form);
			if (account == null) {
				answer(ex, 403, "{\"men\":\"Unknown user or wrong key\"}");
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, form.get("cor"));
			System.out.println("login " + form.get("cor"));
			ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
			answer(ex, 200, "{\"app_int_sub\":\"" + account[1] + "\",\"men\":\"\"}");
			return;
		}
		String user = null;
		for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : cookie.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("SESSION")) user = sessions.get(kv[1]);
			}
		}
		if (user == null) {
			answer(ex, 401, "{\"men\":\"No session: log in first\"}");
			return;
		}
		String reading = user + (form.containsKey("vel") ? " vel=" + form.get("vel") : "") + (form.containsKey("cad") ? " cad=" + form.get("cad") : "");
		readings.add(reading);
		System.out.println(reading);
		answer(ex, 200, "{\"men\":\"\"}");
	}

	/** The account of a known user whose key matches, else null. */
	private String[] check(Map<String, String> form) {
		String[] account = accounts.get(form.get("cor"));
		return account != null && account[0].equals(form.get("con")) ? account : null;
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void answer(HttpExchange ex, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
