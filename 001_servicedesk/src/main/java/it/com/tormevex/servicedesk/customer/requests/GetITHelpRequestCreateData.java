/*
 * Describes one IT help request to create: a reporter, a summary and a description. The portal id
 * is fixed at 15 and the request type at 62 for every instance.
 */
package it.com.tormevex.servicedesk.customer.requests;

import java.util.HashMap;
import java.util.Map;

public class GetITHelpRequestCreateData implements RequestCreateData {

    private final String SUMMARY_CF_ID = "summary";
    private final String DESC_CF_ID = "description";

    private String reporter;
    private String summary;
    private String description;

    public GetITHelpRequestCreateData(String reporter, String summary, String description) {
        this.reporter = reporter;
        this.summary = summary;
        this.description = description;
    }

    @Override
    public int getPortalId() {
        return 15;
    }

    @Override
    public int getRequestTypeId() {
        return 62;
    }

    @Override
    public String getReporter() {
        return reporter;
    }

    /**
     * Builds a new map on each call, keyed by "summary" and "description", so a caller that
     * changes the returned map leaves this object untouched.
     */
    @Override
    public Map<String, String> getRequestParams() {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put(SUMMARY_CF_ID, summary);
        requestParams.put(DESC_CF_ID, description);
        return requestParams;
    }

    public String getSummary(){
        return summary;
    }

    public String getDescription(){
        return description;
    }
}
