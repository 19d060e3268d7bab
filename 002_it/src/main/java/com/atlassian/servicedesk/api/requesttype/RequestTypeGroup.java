// Product test framework (own code): a request type group as the service desk API describes it.
package com.atlassian.servicedesk.api.requesttype;

public interface RequestTypeGroup {
    Integer getId();

    String getName();
}
