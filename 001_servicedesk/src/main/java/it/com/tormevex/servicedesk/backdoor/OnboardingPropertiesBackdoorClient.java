/*
 * Marks the onboarding bubbles of a service desk as dismissed through a backdoor POST.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class OnboardingPropertiesBackdoorClient extends RestClient {
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/onboardingproperties";

    public OnboardingPropertiesBackdoorClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public void dismissAllBubbles(String serviceDeskKey) {
        // The key is appended as a path segment, so "SD" posts to "/setAll/SD", and the result is
        // dropped.
        postJSONNoContentNoResponse("/setAll/" + serviceDeskKey);
    }
}
