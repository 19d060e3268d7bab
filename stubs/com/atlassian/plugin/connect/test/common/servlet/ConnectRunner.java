// Stand-in for the outside library com.atlassian.plugin.connect: only the members this suite calls.
package com.atlassian.plugin.connect.test.common.servlet;

import com.atlassian.connect.acceptance.test.TestUser;
import com.atlassian.connect.acceptance.test.connect.AtlassianConnectRestClient;
import com.atlassian.plugin.connect.modules.beans.ModuleBean;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An add-on served from this JVM: an HTTP server on a free loopback port answers the descriptor
 * (/atlassian-connect.json, built from the added modules) and the added routes; start() installs the add-on
 * into the product as admin, stopAndUninstall() removes it and stops the server.
 */
public class ConnectRunner {
    private final String productBaseUrl;
    private final Addon addon;
    private final Map<String, Object> descriptor = new LinkedHashMap<>();
    private final Map<String, Object> modules = new LinkedHashMap<>();
    private final Map<String, HttpHandler> routes = new LinkedHashMap<>();
    private final AtlassianConnectRestClient installer;
    private HttpServer server;

    public ConnectRunner(String productBaseUrl, String addonKey) {
        this.productBaseUrl = productBaseUrl;
        this.addon = new Addon(addonKey);
        this.installer = new AtlassianConnectRestClient(productBaseUrl, new TestUser("admin"));
        descriptor.put("key", addonKey);
        descriptor.put("name", addonKey);
        descriptor.put("apiVersion", 1);
        descriptor.put("modules", modules);
    }

    public Addon getAddon() {
        return addon;
    }

    /** Has the product call /installed-lifecycle when the add-on is installed. */
    public ConnectRunner addInstallLifecycle() {
        descriptor.put("lifecycle", Collections.singletonMap("installed", "/installed-lifecycle"));
        return this;
    }

    public ConnectRunner setAuthenticationToNone() {
        descriptor.put("authentication", Collections.singletonMap("type", "none"));
        return this;
    }

    public ConnectRunner addRoute(String path, HttpHandler handler) {
        routes.put(path, handler);
        return this;
    }

    /** Adds the modules under the descriptor's modules entry of that name (webItems, webPanels ...). */
    public ConnectRunner addModules(String type, ModuleBean... beans) {
        modules.put(type, beans);
        return this;
    }

    public ConnectRunner start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String baseUrl = "http://localhost:" + server.getAddress().getPort();
        descriptor.put("baseUrl", baseUrl);
        ObjectMapper mapper = new ObjectMapper()
                .setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY)
                .setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        String json = mapper.writeValueAsString(descriptor);
        server.createContext("/atlassian-connect.json", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            ConnectAppServlets.respond(exchange, json);
        });
        routes.forEach(server::createContext);
        server.start();
        try {
            installer.install(baseUrl + "/atlassian-connect.json");
        } catch (IOException | RuntimeException e) {
            server.stop(0);
            throw e;
        }
        return this;
    }

    public void stopAndUninstall() throws IOException {
        try {
            installer.uninstall(addon.getKey());
        } finally {
            if (server != null) {
                server.stop(0);
            }
        }
    }

    public static class Addon {
        private final String key;

        Addon(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
