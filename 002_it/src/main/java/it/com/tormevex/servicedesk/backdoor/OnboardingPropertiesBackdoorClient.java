/*
 * Posts an empty JSON request to /setAll/{projectKey} under the onboarding properties backdoor,
 * setting all of that project's onboarding properties in one call.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;

public class OnboardingPropertiesBackdoorClient extends RestClient {

    private static final String BACKDOOR_PATH = "/rest/backdoor/1/onboardingproperties";

    public OnboardingPropertiesBackdoorClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public void dismissAllBubbles(String projectKey) {
        postJSONNoContentNoResponse("/setAll/" + projectKey);
    }
}
