/*
 * Integration tests for the automation modules REST endpoint "/if/linktypes". An admin call must
 * return a non-empty list of link types, and an anonymous call must be refused with 401. Each call
 * goes through RestClient.getJSON, whose Either result holds the parsed
 * LinkTypeIfConditionResponse on the right and the raw ClientResponse on the left.
 */
package it.com.tormevex.servicedesk.rest.automation.modules;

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

    /**
     * Restores SuperEmptyDataSet through the backdoor once for the whole class, so every test here
     * starts from that same data.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Test
    public void get_all_link_types_directions_with_data() {
        final RestClient restClient = getAutomationModulesClient().asAdmin();
        final Either<ClientResponse, LinkTypeIfConditionResponse> result = restClient.
                getJSON("/if/linktypes", LinkTypeIfConditionResponse.class);
        // right().get() is read without checking which side is set, so a failed call ends the test
        // with an exception from get() and never reaches this assertion message.
        Assert.assertTrue("Is true if response contains data", result.right().get().getLinkTypes().size() > 0);
    }

    @Test
    @Ignore
    public void get_all_link_types_directions_no_data() {
        final RestClient restClient = getAutomationModulesClient().asAdmin();
        final Either<ClientResponse, LinkTypeIfConditionResponse> result = restClient.
                getJSON("/if/linktypes", LinkTypeIfConditionResponse.class);
        Assert.assertTrue("Is false if response does not contain data",
                result.right().get().getLinkTypes().size() == 0);
    }

    @Test
    public void get_all_link_types_directions_with_no_login_permission() {
        final RestClient restClient = getAutomationModulesClient().asAnonymous();
        final Either<ClientResponse, LinkTypeIfConditionResponse> result = restClient.
                getJSON("/if/linktypes", LinkTypeIfConditionResponse.class);
        // The anonymous client's refused call lands on the left side, and its ClientResponse gives
        // the HTTP status checked here.
        Assert.assertEquals("Will return 401 Unauthorized if don't have link permission",
                401, result.left().get().getStatus());
    }

}
