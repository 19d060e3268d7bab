/*
 * Carries the values for one IT help request and exposes them through RequestCreateData. The
 * portal id always comes from the dataset constant, whatever is passed to the constructor.
 * getRequestParams builds the field map from the summary and description that were stored at
 * construction.
 */
package it.com.tormevex.servicedesk.customer.requests;

import it.com.tormevex.servicedesk.data.restore.RBPDataSet;

import java.util.HashMap;
import java.util.Map;

class GetITHelpRequestCreateData implements RequestCreateData {
    /**
     * These keys are the field ids the backdoor client receives in the request params map.
     */
    private final String SUMMARY_CF_ID = "summary";
    private final String DESC_CF_ID = "description";
    private int requestTypeId;
    private String reporter;
    private String summary;
    private String description;

    public GetITHelpRequestCreateData(int requestTypeId, String reporter, String summary, String description) {
        this.requestTypeId = requestTypeId;
        this.reporter = reporter;
        this.summary = summary;
        this.description = description;
    }

    @Override
    public int getPortalId() {
        return RBPDataSet.SIMPLEDESK_PORTAL_ID;
    }

    @Override
    public int getRequestTypeId() {
        return requestTypeId;
    }

    @Override
    public String getReporter() {
        return reporter;
    }

    @Override
    public Map<String, String> getRequestParams() {
        // A new map is built on each call, so a caller that changes the map does not affect later
        // calls.
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put(SUMMARY_CF_ID, summary);
        requestParams.put(DESC_CF_ID, description);
        return requestParams;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }
}
