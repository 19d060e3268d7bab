// Product test framework (own code): request types every new service desk project comes with.
package com.atlassian.servicedesk.test.data.model.request;

public enum RequestType {
    GET_IT_HELP("Get IT help");

    private final String name;

    RequestType(String name) { this.name = name; }

    public String getName() { return name; }
}
