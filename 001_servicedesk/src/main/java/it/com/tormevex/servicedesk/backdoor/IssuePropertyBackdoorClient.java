/*
 * Reads and writes issue properties, the issue channel and the email address source through the
 * issue backdoor. Writes POST a JSON object built from an ImmutableMap of user, issue id and
 * values. Reads GET a path of user, issue id and, where needed, property name, and return the body
 * as a String or List.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public class IssuePropertyBackdoorClient extends RestClient {

    private static final String BACKDOOR_PATH = "/rest/backdoor/1/issue";

    public IssuePropertyBackdoorClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public void removeIssueProperty(final String userEmail, final long issueId, String propertyName) {
        // ImmutableMap.of rejects null keys and values, so a null email or property name fails
        // with NullPointerException before any request is sent; the post's response is not read.
        Map<String, Object> params = ImmutableMap.of("user", userEmail, "issueId", issueId, "propertyName", propertyName);
        resource("property/remove")
                .accept(new MediaType[]{MediaType.APPLICATION_JSON_TYPE})
                .entity((new JSONObject(params)).toString(), MediaType.APPLICATION_JSON_TYPE)
                .post();
    }

    public String setIssuePropertyDirectly(final String userEmail, final long issueId, String propertyName, String propertyValue) {
        // Same body as removal plus propertyValue; the response body comes back as an unparsed
        // String.
        Map<String, Object> params = ImmutableMap.of("user", userEmail, "issueId", issueId, "propertyName", propertyName, "propertyValue", propertyValue);
        return resource("property/setdirect")
                .accept(new MediaType[]{MediaType.APPLICATION_JSON_TYPE})
                .entity((new JSONObject(params)).toString(), MediaType.APPLICATION_JSON_TYPE)
                .post(String.class);
    }

    public String getIssuePropertyDirectly(final String userEmail, final long issueId, String propertyName) {
        // Segments are appended in order, e.g. issue 10001 and property foo give
        // property/getdirect/{userEmail}/10001/foo; the body is returned as is, quotes included.
        return resource("property/getdirect")
                .path(userEmail)
                .path(String.valueOf(issueId))
                .path(propertyName)
                .get(String.class);
    }

    public String setIssueChannel(final String userEmail, final long issueId, final String channel) {
        Map<String, Object> params = ImmutableMap.of("user", userEmail, "issueId", issueId, "channel", channel);
        return resource("channel/set")
                .accept(new MediaType[]{MediaType.APPLICATION_JSON_TYPE})
                .entity((new JSONObject(params)).toString(), MediaType.APPLICATION_JSON_TYPE)
                .post(String.class);

    }

    public String getIssueChannel(final String userEmail, final long issueId) {
        // The body arrives as a JSON string, so every double quote is stripped, e.g. "\"x\""
        // becomes x; quotes inside the value are removed too.
        return resource("channel/get")
                .path(userEmail)
                .path(String.valueOf(issueId))
                .get(String.class)
                .replace("\"", "");
    }

    public String setIssueEmailAddressSource(final String userEmail, final long issueId, final String emailSource) {
        Map<String, Object> params = ImmutableMap.of(
                "user", userEmail,
                "issueId", issueId,
                "emailAddressSource", emailSource
        );

        return resource("email/set")
                .accept(new MediaType[]{MediaType.APPLICATION_JSON_TYPE})
                .entity((new JSONObject(params)).toString(), MediaType.APPLICATION_JSON_TYPE)
                .post(String.class);

    }

    public String getIssueEmailAddressSource(final String userEmail, final long issueId) {
        // Same quote stripping as getIssueChannel.
        return resource("email/get")
                .path(userEmail)
                .path(String.valueOf(issueId))
                .get(String.class)
                .replace("\"", "");
    }

    public List<String> getAllIssuePropertyKeys(final String userName, final long issueId) {
        // Unlike the other reads, this one takes a user name rather than an email and asks for
        // JSON; the array is read as a raw List and returned as List<String> without checking its
        // elements.
        return resource("keys/getall")
                .path(userName)
                .path(String.valueOf(issueId))
                .accept(new MediaType[]{MediaType.APPLICATION_JSON_TYPE})
                .get(List.class);
    }
}
