// Product test framework (own code): client of the customer portal's page models.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.ModelsResponse;
import com.google.common.collect.ImmutableMap;
import io.atlassian.fugue.Option;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CustomerModelClientImpl extends RestClient {
    public CustomerModelClientImpl(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/customer/models");
    }

    /**
     * Returns this client itself typed as RestClient, giving callers its inherited request
     * methods.
     */
    public RestClient rest() {
        return this;
    }

    public ModelsResponse getUserModel() {
        return getModels("user", Collections.emptyMap());
    }

    /**
     * Because options is a HashMap, filter and searchText are always put, even when null. portalId
     * and requestTypeId are added only when present; Option.some(2) for portalId adds "portalId":
     * 2.
     */
    public ModelsResponse getApprovalsListModel(String filter, Option<Integer> portalId, Option<Integer> requestTypeId, String searchText) {
        Map<String, Object> options = new HashMap<>();
        options.put("filter", filter);
        options.put("searchText", searchText);
        portalId.forEach(id -> options.put("portalId", id));
        requestTypeId.forEach(id -> options.put("requestTypeId", id));
        return getModels("approvalListFilter", ImmutableMap.of("approvalListFilter", options));
    }

    /**
     * The body holds a one-element "models" list and the options. getUserModel, for example, sends
     * {"models":["user"],"options":{}}. ImmutableMap.of throws if model or options is null.
     */
    private ModelsResponse getModels(String model, Map<String, ?> options) {
        return postJSONOKResult("", ImmutableMap.of("models", Collections.singletonList(model), "options", options), ModelsResponse.class);
    }
}
