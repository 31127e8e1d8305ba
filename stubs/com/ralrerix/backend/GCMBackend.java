/*
 * Stand-in for the game's back end: gcm_save_device.php and gcm_delete_device.php on 127.0.0.1,
 * with the devices held in memory. It prints each request and its answer.
 */
package com.ralrerix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GCMBackend implements HttpHandler {
	private final Map<String, Integer> devices = new HashMap<>();
	private int nextDeviceId = 0;
	public final HttpServer server;

	/** Starts serving at port, or at any free one for 0. */
	public GCMBackend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The server path the plug-in takes. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String regId = query != null && query.startsWith("reg_id=") ? query.substring(7) : "";
		int status = 200;
		String body;
		switch (exchange.getRequestURI().getPath()) {
			case "/gcm_save_device.php":
				body = "{\"device_id\":" + devices.computeIfAbsent(regId, id -> nextDeviceId++) + "}";
				break;
			case "/gcm_delete_device.php":
				body = "{\"success\":" + (devices.remove(regId) != null) + "}";
				break;
			default:
				status = 404;
				body = "not found";
		}
		System.out.println("back end: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + body);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
