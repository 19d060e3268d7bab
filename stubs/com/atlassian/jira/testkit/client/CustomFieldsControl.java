// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.beans.CustomFieldResponse;
import com.sun.jersey.api.client.GenericType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Custom fields: {backdoor}/customFields. */
public class CustomFieldsControl extends BackdoorControl<CustomFieldsControl> {
    public CustomFieldsControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    /** Creates a field and gives its id, customfield_{number}. */
    public String createCustomField(String name, String description, String type, String searcherKey) {
        Map<String, String> body = new HashMap<>();
        body.put("name", name);
        body.put("description", description);
        body.put("type", type);
        body.put("searcherKey", searcherKey);
        return json(createResource().path("customFields").path("create")).post(CustomFieldResponse.class, body).id;
    }

    public void deleteCustomField(String customFieldId) {
        createResource().path("customFields").path("delete").path(customFieldId).delete();
    }

    public List<CustomFieldResponse> getCustomFields() {
        return json(createResource().path("customFields").path("get"))
                .get(new GenericType<List<CustomFieldResponse>>() { });
    }
}
