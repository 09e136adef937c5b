package com.dorvito.paycenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's pay server, which can't be had here. At the address that game.prop's
 * passporturl names (host:port) it answers POST /paycenter/google/notify4egls: 200 with the order id,
 * the developerPayload of the form's data, or 400 when data holds no order id.
 */
public class PayServer {
	public static HttpServer start(String address) throws IOException {
		int colon = address.lastIndexOf(':');
		HttpServer server = HttpServer.create(new InetSocketAddress(address.substring(0, colon),
				Integer.parseInt(address.substring(colon + 1))), 0);
		server.createContext("/paycenter/google/notify4egls", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String order = "";
				String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for (String field : form.split("&")) {
					try {
						if (field.startsWith("data=")) {
							order = new JSONObject(URLDecoder.decode(field.substring(5), "UTF-8")).optString("developerPayload");
						}
					} catch (JSONException e) {
					}
				}
				System.out.println("pay server: order " + order);
				byte[] body = (order.isEmpty() ? "no order id" : order).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(order.isEmpty() ? 400 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
