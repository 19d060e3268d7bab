// Page object support (own code): an approval set on a workflow status: the approvers field and the transitions on approve and decline.
package com.atlassian.servicedesk.admin.workflow;

/**
 * Immutable value read by WorkflowStatusPanel.configureApproval, where fieldId is matched against
 * option values and both transitions against visible option text. The private constructor means
 * instances come only from builder().
 */
public class ApprovalConfiguration {
    private final String fieldId;
    private final String approvedTransition;
    private final String declinedTransition;

    private ApprovalConfiguration(String fieldId, String approvedTransition, String declinedTransition) {
        this.fieldId = fieldId;
        this.approvedTransition = approvedTransition;
        this.declinedTransition = declinedTransition;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getApprovedTransition() {
        return approvedTransition;
    }

    public String getDeclinedTransition() {
        return declinedTransition;
    }

    /**
     * Mutable builder; a field never set stays null and build() passes it on unchecked. Each
     * build() makes a new instance from the current values, so one builder can yield several
     * configurations.
     */
    public static class Builder {
        private String fieldId;
        private String approvedTransition;
        private String declinedTransition;

        public Builder fieldId(String fieldId) {
            this.fieldId = fieldId;
            return this;
        }

        public Builder approvedTransition(String transition) {
            this.approvedTransition = transition;
            return this;
        }

        public Builder declinedTransition(String transition) {
            this.declinedTransition = transition;
            return this;
        }

        public ApprovalConfiguration build() {
            return new ApprovalConfiguration(fieldId, approvedTransition, declinedTransition);
        }
    }
}
