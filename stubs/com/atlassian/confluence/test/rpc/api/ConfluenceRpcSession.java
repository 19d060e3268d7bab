// Stand-in for the outside library com.atlassian.confluence.test: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.confluence.test.rpc.api;

import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.sun.jersey.api.client.WebResource;

import java.util.Arrays;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/** The system and user methods of the wiki's JSON-RPC service, as one logged-in user. */
public class ConfluenceRpcSession {
    private final WebResource rpc;

    ConfluenceRpcSession(WebResource rpc) {
        this.rpc = rpc;
    }

    public SystemComponent getSystemComponent() {
        return new SystemComponent();
    }

    public UserComponent getUserComponent() {
        return new UserComponent();
    }

    private Object call(String method, Object... args) {
        Object result = rpc.path(method).type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                .post(Object.class, Arrays.asList(args));
        if (result instanceof Map && ((Map<?, ?>) result).containsKey("error")) {
            throw new IllegalStateException("JSON-RPC " + method + " failed: " + ((Map<?, ?>) result).get("error"));
        }
        return result;
    }

    public class SystemComponent {
        public void flushIndexQueue() {
            call("flushIndexQueue");
        }

        public void enableAnonymousAccess() {
            call("setEnableAnonymousAccess", true);
        }

        public void disableAnonymousAccess() {
            call("setEnableAnonymousAccess", false);
        }

        public Map<?, ?> getServerInfo() {
            return (Map<?, ?>) call("getServerInfo");
        }
    }

    public class UserComponent {
        public boolean hasUser(String username) {
            return Boolean.TRUE.equals(call("hasUser", username));
        }

        public void createUser(UserWithDetails user) {
            call("addUser", Map.of("name", user.getUsername(), "fullname", user.getFullName(), "email", user.getEmail()), user.getPassword());
        }

        public void removeUserFromGroup(String username, String groupName) {
            call("removeUserFromGroup", username, groupName);
        }
    }
}
