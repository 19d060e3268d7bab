// Stand-in for the outside library com.atlassian.confluence.it: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.confluence.it.rpc;

import com.atlassian.confluence.it.Space;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.test.rest.ConfluenceJacksonClientBuilder;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.util.Arrays;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/** The wiki's JSON-RPC service as the logged-in user: each method is POSTed to {base}/{rpc path}/{method}. */
public class ConfluenceRpc {
    private final WebResource rpc;

    private ConfluenceRpc(WebResource rpc) {
        this.rpc = rpc;
    }

    public static ConfluenceRpc newInstance(String baseUrl, Version version) {
        return new ConfluenceRpc(ConfluenceJacksonClientBuilder.newClient().resource(baseUrl).path(version.path));
    }

    /** Checks the user's credentials with the service and sends them with every later call. */
    public void logIn(User user) {
        call("login", user.getUsername(), user.getPassword());
        rpc.addFilter(new HTTPBasicAuthFilter(user.getUsername(), user.getPassword()));
    }

    public void createSpace(Space space) {
        call("addSpace", Map.of("key", space.getKey(), "name", space.getName()));
    }

    public void removeSpace(String spaceKey) {
        call("removeSpace", spaceKey);
    }

    private Object call(String method, Object... args) {
        Object result = rpc.path(method).type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                .post(Object.class, Arrays.asList(args));
        if (result instanceof Map && ((Map<?, ?>) result).containsKey("error")) {
            throw new IllegalStateException("JSON-RPC " + method + " failed: " + ((Map<?, ?>) result).get("error"));
        }
        return result;
    }

    public enum Version {
        V2_WITH_WIKI_MARKUP("rpc/json-rpc/confluenceservice-v2");

        private final String path;

        Version(String path) {
            this.path = path;
        }
    }
}
