// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The server's error collection: general messages and per-field errors. */
public class Errors {
    public List<String> errorMessages = new ArrayList<>();
    public Map<String, String> errors = new HashMap<>();

    @Override
    public String toString() {
        return "Errors{errorMessages=" + errorMessages + ", errors=" + errors + "}";
    }
}
