// Product test framework (own code): the customer models answer: the user model and the approval list model, each present when asked for.
package com.atlassian.servicedesk.webtest.json.models;

import io.atlassian.fugue.Option;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ModelsResponse {
    @JsonProperty
    private UserModel user;
    @JsonProperty
    private ApprovalListResponse approvalListFilter;

    public Option<UserModel> user() { return Option.option(user); }
    public Option<ApprovalListResponse> approvalListFilter() { return Option.option(approvalListFilter); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserModel {
        @JsonProperty
        private long pendingApprovalsCount;
        @JsonProperty
        private long approvalsCount;

        public long pendingApprovalsCount() { return pendingApprovalsCount; }
        public long approvalsCount() { return approvalsCount; }
    }
}
