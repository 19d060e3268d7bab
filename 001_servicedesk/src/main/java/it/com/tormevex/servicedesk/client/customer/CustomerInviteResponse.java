// Own model: the outcome of inviting customers, per invitee.
package it.com.tormevex.servicedesk.client.customer;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerInviteResponse {
    /**
     * Both lists start empty, so a response missing either key still reads as empty.
     */
    private List<CustomerSuccessInviteResponse> success = new ArrayList<>();
    /**
     * Failures stay raw maps because their shape is not modelled here.
     */
    private List<Map<String, Object>> failure = new ArrayList<>();

    public List<CustomerSuccessInviteResponse> getSuccess() { return success; }
    public List<Map<String, Object>> getFailure() { return failure; }
    public void setSuccess(List<CustomerSuccessInviteResponse> success) { this.success = success; }
    public void setFailure(List<Map<String, Object>> failure) { this.failure = failure; }

    /**
     * True as soon as the failure list holds at least one entry, even if successes exist.
     */
    public boolean hasFailure() { return !failure.isEmpty(); }
}
