// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/** The body of POST rest/api/2/search. */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SearchRequest {
    @JsonProperty private String jql;
    @JsonProperty private Boolean validateQuery;

    public SearchRequest jql(String jql) {
        this.jql = jql;
        return this;
    }

    public SearchRequest validateQuery(boolean validateQuery) {
        this.validateQuery = validateQuery;
        return this;
    }

    public String jql() {
        return jql;
    }
}
