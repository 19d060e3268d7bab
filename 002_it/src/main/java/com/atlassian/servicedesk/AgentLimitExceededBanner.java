// Page object (own code): the banner a service desk page shows when the licence's agent limit is exceeded.
package com.atlassian.servicedesk;

public class AgentLimitExceededBanner extends SDErrorMessage {
    public AgentLimitExceededBanner(String url) {
        super(url, ".sd-agent-limit-exceeded");
    }
}
