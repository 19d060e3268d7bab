/*
 * Carries the values for one new-account request and exposes them through RequestCreateData. It
 * differs from the IT help variant only in its extra components value. The portal id is fixed to
 * the dataset constant, and getRequestParams maps the summary, description and components under
 * their field ids.
 */
package it.com.tormevex.servicedesk.customer.requests;

import it.com.tormevex.servicedesk.data.restore.RBPDataSet;

import java.util.HashMap;
import java.util.Map;

class NewAccountRequestCreateData implements RequestCreateData {
    private final String SUMMARY_CF_ID = "summary";
    private final String DESC_CF_ID = "description";
    private final String COMPONENTS_CF_ID = "components";
    private int requestTypeId;
    private String reporter;
    private String summary;
    private String description;
    /**
     * A single string that is sent unchanged under the "components" key.
     */
    private String components;

    public NewAccountRequestCreateData(int requestTypeId, String reporter, String summary, String description, String components) {
        this.requestTypeId = requestTypeId;
        this.reporter = reporter;
        this.summary = summary;
        this.description = description;
        this.components = components;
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
        // Every call returns a new map with three entries, one of which is components, even when a
        // value is null.
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put(SUMMARY_CF_ID, summary);
        requestParams.put(DESC_CF_ID, description);
        requestParams.put(COMPONENTS_CF_ID, components);
        return requestParams;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }
}
