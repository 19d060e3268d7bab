/*
 * Wraps the admin email-requests REST resource for tests. Each public setter puts its argument
 * into a small request object whose @JsonProperty field becomes a one-key JSON body, then sends it
 * with putJSON to a sub-path under REST_PATH. The result is an Either that holds the raw
 * ClientResponse on one side and the matching Set…Response class on the other. The client keeps no
 * state beyond the base URL and path it hands to the superclass.
 */
package it.com.tormevex.servicedesk.client.admin;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import org.codehaus.jackson.annotate.JsonProperty;

public class GlobalEmailRequestsSettingsClient extends RestClient
{
    /**
     * Resource root, appended to the server base URL; each setter adds its own sub-path such as
     * "/trimming".
     */
    private static String REST_PATH = "/rest/servicedesk/admin/1/email-requests";

    /**
     * Serialised as {"outsiderCommentsEnabled": true} or false, with the field name as the JSON
     * key.
     */
    public class SetOutsiderCommentsEnabledRequest
    {
        @JsonProperty
        public boolean outsiderCommentsEnabled;

        public SetOutsiderCommentsEnabledRequest(boolean enabled)
        {
            this.outsiderCommentsEnabled = enabled;
        }
    }

    public class SetFormattingEnabledRequest
    {
        @JsonProperty
        public boolean formattingEnabled;

        public SetFormattingEnabledRequest(boolean isFormattingEnabled)
        {
            this.formattingEnabled = isFormattingEnabled;
        }
    }

    /**
     * The trimming and customer-creation requests both use the key "mode", so only the endpoint
     * path tells them apart.
     */
    public class SetTrimmingModeRequest
    {
        @JsonProperty
        public String mode;

        public SetTrimmingModeRequest(String emailTrimmingMode)
        {
            this.mode = emailTrimmingMode;
        }
    }

    public class SetCustomerCreateModeRequest
    {
        @JsonProperty
        public String mode;

        public SetCustomerCreateModeRequest(String emailCustomerCreateMode)
        {
            this.mode = emailCustomerCreateMode;
        }
    }

    public GlobalEmailRequestsSettingsClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, SetTrimmingModeResponse> setEmailTrimmingMode(String emailTrimmingMode)
    {
        return putJSON("/trimming", new SetTrimmingModeRequest(emailTrimmingMode), SetTrimmingModeResponse.class);
    }

    public Either<ClientResponse, SetFormattingEnabledResponse> setEmailFormattingEnabled(boolean enabled)
    {
        return putJSON("/formatting", new SetFormattingEnabledRequest(enabled), SetFormattingEnabledResponse.class);
    }

    public Either<ClientResponse, SetOutsiderCommentsEnabledResponse> setOutsiderCommentsEnabled(boolean enabled)
    {
        return putJSON("/outsider-comments", new SetOutsiderCommentsEnabledRequest(enabled), SetOutsiderCommentsEnabledResponse.class);
    }

    public Either<ClientResponse, SetCustomerCreateModeResponse> setEmailCustomerCreateMode(String emailCustomerCreateMode)
    {
        return putJSON("/customer-creation", new SetCustomerCreateModeRequest(emailCustomerCreateMode), SetCustomerCreateModeResponse.class);
    }
}
