/*
 * Receives a list of outgoing email rules together with a flag for whether outgoing email is on,
 * with each list element read as an OutgoingEmailRuleResponse.
 */
package it.com.tormevex.servicedesk.client.outgoingemail.response;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class OutgoingEmailRuleListResponse {
    private boolean outgoingEmailEnabled;
    private List<OutgoingEmailRuleResponse> outgoingEmailRules;

    public void setOutgoingEmailRules(List<OutgoingEmailRuleResponse> outgoingEmailRules) {
        this.outgoingEmailRules = outgoingEmailRules;
    }


    public List<OutgoingEmailRuleResponse> getOutgoingEmailRules() {
        return outgoingEmailRules;
    }


    public boolean isOutgoingEmailEnabled() {
        return outgoingEmailEnabled;
    }
}
