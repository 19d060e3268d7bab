/*
 * Posts customer sign-up forms to the web endpoints under /servicedesk/customer, either the
 * help-center-wide one or the one scoped to a single portal.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.backdoor.model.SignupRequest;

public class CustomerWebClient extends RestClient {

    private static final String HELP_CENTER_USER_SIGNUP_URL = "/user/signup";
    /**
     * Builds the portal-scoped path, e.g. portal 12 gives "/portal/12/user/signup" under the
     * client's base path.
     */
    private static String PORTAL_USER_SIGNUP_URL(long portalId){
        return "/portal/" + portalId + "/user/signup";
    }

    public CustomerWebClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/servicedesk/customer");
    }

    /**
     * An empty honeypot Option becomes null in the SignupRequest; the result is the client's
     * Either, with the failing ClientResponse on the left.
     */
    public Either<ClientResponse, Unit> signupUserHelpCenter(String email, String fullName, String password, Option<String> honeypot) {
        return postJSONNoResponse(HELP_CENTER_USER_SIGNUP_URL,
                new SignupRequest(email, fullName, password, honeypot.getOrNull()));
    }

    public Either<ClientResponse, Unit> signupUserPortal(long portalId, String email, String fullName, String password, Option<String> honeypot) {
        return postJSONNoResponse(PORTAL_USER_SIGNUP_URL(portalId),
                new SignupRequest(email, fullName, password, honeypot.getOrNull()));
    }
}
