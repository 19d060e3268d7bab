// Stand-in for the outside library com.atlassian.plugin.connect: only the members this suite calls.
package com.atlassian.plugin.connect.test.common.servlet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** Pages an add-on serves to the product; each loads the product's add-on script so its frame reports loaded. */
public final class ConnectAppServlets {
    private ConnectAppServlets() {
    }

    /** A page reading "Hello world" in #hello-world-message. */
    public static HttpHandler helloWorldServlet() {
        return page("<p id=\"hello-world-message\">Hello world</p>");
    }

    /** A page showing the message in #custom-message. */
    public static HttpHandler customMessageServlet(String message) {
        return page("<p id=\"custom-message\">" + message.replace("&", "&amp;").replace("<", "&lt;") + "</p>");
    }

    private static HttpHandler page(String content) {
        return exchange -> {
            String script = "";
            String query = exchange.getRequestURI().getRawQuery();
            String host = param(query, "xdm_e");
            if (host != null) {
                script = "<script src=\"" + host + nullToEmpty(param(query, "cp")) + "/atlassian-connect/all.js\"></script>";
            }
            respond(exchange, "<!DOCTYPE html><html><head>" + script + "</head><body>" + content + "</body></html>");
        };
    }

    static void respond(HttpExchange exchange, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
