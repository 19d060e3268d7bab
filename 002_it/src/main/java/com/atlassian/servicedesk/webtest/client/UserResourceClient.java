// Product test framework (own code): client of the signed-in user's profile (update, mail notification type).
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.ProfileUpdateRequest;
import com.atlassian.servicedesk.webtest.json.models.ProfileUpdateResponse;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

public class UserResourceClient extends RestClient {
    public UserResourceClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/customer/user");
    }

    public Either<ClientResponse, ProfileUpdateResponse> updateUserProfile(ProfileUpdateRequest request) {
        return putJSON("profile", request, ProfileUpdateResponse.class);
    }

    /** The user's mail notification type ("text" or "html"); none when the server does not answer it. */
    public Option<String> getNotificationType() {
        return getJSON("notification-type", NotificationType.class).fold(error -> Option.none(), type -> Option.option(type.notificationType));
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NotificationType {
        @JsonProperty public String notificationType;
    }
}
