/*
 * Stand-in for the game's server, which this machine lacks: HTTPS on 127.0.0.1:443 with the
 * self-signed certificate stubs/game.p12 for both of Common's host names (stubs/hosts points them
 * here). MyCard's queryAuthCode answers an AuthCode made from FacTradeSeq and Amount; pay accepts
 * a Google Play purchase; a request with no order id gets HTTP 400.
 * Start it from the project's root as root: java stubs/GameServer.java
 */
package stubs;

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
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {

	/** Each form that the server accepted, in order. */
	public static final List<Map<String, String>> Received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private static HttpsServer _server;

	public static void main(String[] args) throws Exception {
		Start();
	}

	public static synchronized void Start() throws Exception {
		if (null != _server) {
			return;
		}
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/game.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		_server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		_server.createContext("/", GameServer::Answer);
		_server.start();
	}

	public static synchronized void Stop() {
		if (null != _server) {
			_server.stop(0);
			_server = null;
		}
	}

	/** The MyCard AuthCode for an order and amount. */
	public static String AuthCode(String order, String amount) {
		return UUID.nameUUIDFromBytes((order + "/" + amount).getBytes(StandardCharsets.UTF_8)).toString();
	}

	private static void Answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		byte[] request = exchange.getRequestBody().readAllBytes();
		for (String pair : new String(request, StandardCharsets.UTF_8).split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
			}
		}
		boolean myCard = exchange.getRequestURI().getPath().endsWith("/queryAuthCode/");
		String order = form.get(myCard ? "FacTradeSeq" : "order_id");
		String body = "";
		int status = 400;
		if (null != order && !order.isEmpty() && !"null".equals(order)) {
			Received.add(form);
			status = 200;
			body = myCard ? "{\"msg\":{\"AuthCode\":\"" + AuthCode(order, form.get("Amount")) + "\"}}" : "{\"msg\":\"ok\"}";
		}
		byte[] response = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, response.length > 0 ? response.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response);
		}
	}
}
