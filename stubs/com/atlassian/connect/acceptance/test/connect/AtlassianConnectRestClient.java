// Stand-in for the outside library com.atlassian.connect.acceptance: only the members this suite calls, working on Jersey 1.
package com.atlassian.connect.acceptance.test.connect;

import com.atlassian.connect.acceptance.test.TestUser;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.util.Collections;

/** Installs and removes add-ons on the server through its plugin manager REST API (/rest/plugins/1.0), as the given user. */
public class AtlassianConnectRestClient {
    private static final long INSTALL_TIMEOUT = 60000L;

    private final String baseUrl;
    private final Client client = Client.create();

    public AtlassianConnectRestClient(String baseUrl, TestUser user) {
        this.baseUrl = baseUrl;
        client.addFilter(new HTTPBasicAuthFilter(user.getUsername(), user.getPassword()));
    }

    private WebResource plugins() {
        return client.resource(baseUrl).path("rest/plugins/1.0/");
    }

    /** Installs the add-on whose descriptor is at the URL and waits until the server lists it. */
    public void install(String descriptorUrl) throws IOException {
        ClientResponse tokenResponse = plugins().queryParam("os_authType", "basic").get(ClientResponse.class);
        String token = tokenResponse.getHeaders().getFirst("upm-token");
        tokenResponse.close();
        if (token == null) {
            throw new IllegalStateException("The server gave no plugin manager token (HTTP " + tokenResponse.getStatus() + ")");
        }
        String body = new ObjectMapper().writeValueAsString(Collections.singletonMap("pluginUri", descriptorUrl));
        ClientResponse response = plugins().queryParam("token", token)
                .type("application/vnd.atl.plugins.install.uri+json").post(ClientResponse.class, body);
        String answer = response.getEntity(String.class);
        if (response.getStatus() >= 300) {
            throw new IllegalStateException("Installing " + descriptorUrl + " failed: HTTP " + response.getStatus() + " " + answer);
        }
        String taskUri = response.getLocation() != null ? response.getLocation().toString() : null;
        if (taskUri != null) {
            Poller.waitUntilTrue("installing " + descriptorUrl + " did not finish", Conditions.forSupplier(INSTALL_TIMEOUT, () -> {
                ClientResponse task = client.resource(taskUri).get(ClientResponse.class);
                String status = task.getEntity(String.class);
                return task.getStatus() == 303 || task.getStatus() == 200 && !status.contains("\"done\":false");
            }));
        }
    }

    /** Removes the add-on with the key. */
    public void uninstall(String addonKey) throws IOException {
        ClientResponse response = plugins().path(addonKey + "-key").delete(ClientResponse.class);
        response.close();
        if (response.getStatus() >= 300 && response.getStatus() != 404) {
            throw new IOException("Uninstalling " + addonKey + " failed: HTTP " + response.getStatus());
        }
    }
}
