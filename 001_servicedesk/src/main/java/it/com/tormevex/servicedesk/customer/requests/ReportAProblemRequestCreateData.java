/*
 * Describes a problem report request with only a reporter and a summary. It targets portal 18 and
 * request type 80, unlike the two portal 15 request types.
 */
package it.com.tormevex.servicedesk.customer.requests;

import java.util.HashMap;
import java.util.Map;

public class ReportAProblemRequestCreateData implements RequestCreateData {

    private final String SUMMARY_CF_ID = "summary";

    private String reporter;
    private String summary;

    public ReportAProblemRequestCreateData(String reporter, String summary) {
        this.reporter = reporter;
        this.summary = summary;
    }

    @Override
    public int getPortalId() {
        return 18;
    }

    @Override
    public int getRequestTypeId() {
        return 80;
    }

    @Override
    public String getReporter() {
        return reporter;
    }

    /**
     * The map holds just the summary key, so no description entry is sent.
     */
    @Override
    public Map<String, String> getRequestParams() {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put(SUMMARY_CF_ID, summary);
        return requestParams;
    }
}
