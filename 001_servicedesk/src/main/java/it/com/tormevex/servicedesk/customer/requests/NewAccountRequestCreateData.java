/*
 * Describes a new account request. It uses the same portal 15 as the IT help request but request
 * type 63, and sends a components value alongside summary and description.
 */
package it.com.tormevex.servicedesk.customer.requests;

import java.util.HashMap;
import java.util.Map;

public class NewAccountRequestCreateData implements RequestCreateData {

    private final String SUMMARY_CF_ID = "summary";
    private final String DESC_CF_ID = "description";
    private final String COMPONENTS_CF_ID = "components";

    private String reporter;
    private String summary;
    private String description;
    /**
     * Kept as the raw string given, with no parsing. AllRequestDataHelper's value reaches the
     * request parameters unchanged.
     */
    private String components;

    public NewAccountRequestCreateData(String reporter, String summary, String description, String components) {
        this.reporter = reporter;
        this.summary = summary;
        this.description = description;
        this.components = components;
    }

    @Override
    public int getPortalId() {
        return 15;
    }

    @Override
    public int getRequestTypeId() {
        return 63;
    }

    @Override
    public String getReporter() {
        return reporter;
    }

    /**
     * Yields three entries in a fresh HashMap per call. A null passed to the constructor is stored
     * as a null value, not rejected.
     */
    @Override
    public Map<String, String> getRequestParams() {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put(SUMMARY_CF_ID, summary);
        requestParams.put(DESC_CF_ID, description);
        requestParams.put(COMPONENTS_CF_ID, components);
        return requestParams;
    }

    public String getSummary(){
        return summary;
    }

    public String getDescription(){
        return description;
    }
}
