/*
 * Exercises the REST resource that lists issue link types for the link type if condition, at
 * "/if/linktypes". The admin call expects a non-empty list, the anonymous call expects a 401
 * status, and a test expecting an empty list is ignored. The class rule restores an empty data set
 * once for the class.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.fugue.Either;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RestClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.execution.LinkTypeIfConditionResponse;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.rules.TestRule;

public class LinkTypeIfConditionRestResourceRestTest extends AutomationRestTest {

    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Test
    public void get_all_link_types_directions_with_data() {
        RestClient restClient = getAutomationModulesClient().asAdmin();
        // getJSON yields an Either: the left side holds the raw ClientResponse and the right side
        // the parsed body, and this test reads the right side.
        Either<ClientResponse, LinkTypeIfConditionResponse> result = restClient.getJSON("/if/linktypes", LinkTypeIfConditionResponse.class);

        Assert.assertTrue("Is true if response contains data", result.right().get().getLinkTypes().size() > 0);
    }

    @Test
    @Ignore
    public void get_all_link_types_directions_no_data() {
        RestClient restClient = getAutomationModulesClient().asAdmin();
        Either<ClientResponse, LinkTypeIfConditionResponse> result = restClient.getJSON("/if/linktypes", LinkTypeIfConditionResponse.class);

        // Expects an empty list of link types.
        Assert.assertTrue("Is false if response does not contain data", result.right().get().getLinkTypes().size() == 0);
    }

    @Test
    public void get_all_link_types_directions_with_no_login_permission() {
        RestClient restClient = getAutomationModulesClient().asAnonymous();
        // The anonymous client's call is read from the left side, where the raw response and its
        // status code are held.
        Either<ClientResponse, LinkTypeIfConditionResponse> result = restClient.getJSON("/if/linktypes", LinkTypeIfConditionResponse.class);

        Assert.assertEquals("Will return 401 Unauthorized if don't have link permission", 401L, result.left().get().getStatus());
    }
}
