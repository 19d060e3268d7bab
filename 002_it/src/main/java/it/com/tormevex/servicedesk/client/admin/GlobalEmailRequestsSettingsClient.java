/*
 * Sends JSON PUT requests that change the global email-request settings: each public setter wraps
 * its argument in a small request object, puts it to a sub-path of the admin email-requests REST
 * path, and returns an Either holding the ClientResponse on the left or the body read into the
 * matching response type on the right.
 */
package it.com.tormevex.servicedesk.client.admin;

import com.atlassian.fugue.Either;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import org.codehaus.jackson.annotate.JsonProperty;

public class GlobalEmailRequestsSettingsClient extends RestClient
{
    private static String REST_PATH = "/rest/servicedesk/admin/1/email-requests";

    public GlobalEmailRequestsSettingsClient(JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public class SetTrimmingModeRequest
    {
        /**
         * Serialized under the JSON key "mode", the field name, while the response type reads the
         * value back from emailTrimmingMode.
         */
        @JsonProperty
        public String mode;

        public SetTrimmingModeRequest(String emailTrimmingMode)
        {
            this.mode = emailTrimmingMode;
        }
    }

    public class SetFormattingEnabledRequest
    {
        @JsonProperty
        public boolean formattingEnabled;

        public SetFormattingEnabledRequest(boolean isFormattingEnabled)
        {
            formattingEnabled = isFormattingEnabled;
        }
    }

    public Either<ClientResponse, SetTrimmingModeResponse> setEmailTrimmingMode(String emailTrimmingMode)
    {
        return putJSON("/trimming", new SetTrimmingModeRequest(emailTrimmingMode), SetTrimmingModeResponse.class);
    }

    public Either<ClientResponse, SetFormattingEnabledResponse> setEmailFormattingEnabled(boolean enabled)
    {
        return putJSON("/formatting", new SetFormattingEnabledRequest(enabled), SetFormattingEnabledResponse.class);
    }
}
