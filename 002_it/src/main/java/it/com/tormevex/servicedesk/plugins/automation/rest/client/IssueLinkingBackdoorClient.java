// Own client: the automation backdoor switch for issue linking (bound to its issue-linking path).
package it.com.tormevex.servicedesk.plugins.automation.rest.client;

public class IssueLinkingBackdoorClient {
    private final RestClient restClient;

    public IssueLinkingBackdoorClient(RestClient restClient) {
        this.restClient = restClient;
    }

    public void activateIssueLinking() {
        restClient.postJSONNoContentNoResponse("/activate");
    }

    public void deactivateIssueLinking() {
        restClient.postJSONNoContentNoResponse("/deactivate");
    }
}
