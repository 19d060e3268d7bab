// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import java.util.List;

/** The answer of GET rest/api/2/issueLinkType. */
public class IssueLinkTypes {
    public List<IssueLinkType> issueLinkTypes;
}
