/*
 * REST tests for the endpoint that lists link types and directions for the link type if condition:
 * an admin gets a non-empty list, and an anonymous caller goes through the client's unauthorized
 * path.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.servicedesk.webtest.client.automation.AutomationLinkTypesClient;
import com.atlassian.servicedesk.webtest.json.models.automation.response.execution.LinkTypeIfConditionResponse;

import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;

import org.hamcrest.CoreMatchers;
import org.hamcrest.collection.IsEmptyCollection;
import org.junit.Assert;
import org.junit.Test;

public class LinkTypeIfConditionRestResourceRestTest extends AutomationRestTest {

    private AutomationLinkTypesClient automationLinkTypesClient = new AutomationLinkTypesClient(environmentData());

    @Test
    public void get_all_link_types_directions_with_data()
    {
        automationLinkTypesClient.asAdmin();
        LinkTypeIfConditionResponse result = automationLinkTypesClient.getLinkTypes();
        Assert.assertThat("Is true if response contains data", result.getLinkTypes(), CoreMatchers.not(IsEmptyCollection.empty()));
    }

    @Test
    public void get_all_link_types_directions_with_no_login_permission()
    {
        automationLinkTypesClient.asAnonymous();
        // No assertion here; any check on the anonymous response is made inside
        // unauthorizedLinkTypes.
        automationLinkTypesClient.unauthorizedLinkTypes();
    }

}
