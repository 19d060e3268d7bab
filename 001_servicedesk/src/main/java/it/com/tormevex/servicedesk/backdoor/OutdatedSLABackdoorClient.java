/*
 * Alters stored SLA data for one issue and metric through backdoor POSTs under
 * /rest/backdoor/1/sla/outdated. Each method targets its own sub-resource with the same issueKey
 * and metricName query parameters, sends no body and returns nothing.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class OutdatedSLABackdoorClient extends RestClient {
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/sla/outdated";

    public OutdatedSLABackdoorClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    /**
     * The query parameters are added to the resource before post(), so they travel in the URL. For
     * example, issue SD-1 and metric M yield breakMetricId?issueKey=SD-1&metricName=M.
     */
    public void breakMetricId(String issueKey, String metricName) {
        resource("breakMetricId")
                .queryParam("issueKey", issueKey)
                .queryParam("metricName", metricName)
                .post();
    }

    public void breakDefinitionChangeDate(String issueKey, String metricName) {
        resource("breakDefinitionChangeDate")
                .queryParam("issueKey", issueKey)
                .queryParam("metricName", metricName)
                .post();
    }

    public void breakGoalsChangeDate(String issueKey, String metricName) {
        resource("breakGoalsChangeDate")
                .queryParam("issueKey", issueKey)
                .queryParam("metricName", metricName)
                .post();
    }

    public void breakGoalTimeUpdated(String issueKey, String metricName) {
        resource("breakGoalTimeUpdated")
                .queryParam("issueKey", issueKey)
                .queryParam("metricName", metricName)
                .post();
    }

    /**
     * Follows the same call shape as the four methods above and differs only in the sub-resource
     * path.
     */
    public void breakThresholdConfigChange(String issueKey, String metricName) {
        resource("breakThresholdConfigChange")
                .queryParam("issueKey", issueKey)
                .queryParam("metricName", metricName)
                .post();
    }

}
