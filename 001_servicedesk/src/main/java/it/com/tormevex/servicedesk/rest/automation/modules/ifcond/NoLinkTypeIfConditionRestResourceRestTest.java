/*
 * Checks that the automation link-types endpoint returns an empty list when Jira has no issue link
 * types. A class rule restores a nearly empty data set once, and the test then deletes every
 * remaining link type through the Jira REST client before querying the endpoint as admin. Deleting
 * link types changes instance-wide state, which is why the class is marked as able to affect other
 * tests.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.jira.testkit.client.restclient.IssueLinkType;
import com.atlassian.jira.testkit.client.restclient.IssueLinkTypeClient;
import com.atlassian.jira.testkit.client.restclient.IssueLinkTypes;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.webtest.client.automation.AutomationLinkTypesClient;
import com.atlassian.servicedesk.webtest.json.models.automation.response.execution.LinkTypeIfConditionResponse;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import org.hamcrest.collection.IsEmptyCollection;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category(value = CanAffectOtherTests.class)
public class NoLinkTypeIfConditionRestResourceRestTest extends AutomationRestTest {

    private AutomationLinkTypesClient automationLinkTypesClient = new AutomationLinkTypesClient(environmentData());

    /**
     * The restore runs once before any test in the class, giving a known base that the deletions
     * below start from.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @Test
    public void get_all_link_types_directions_no_data() {
        final IssueLinkTypeClient issueLinkTypeClient = getIssueLinkTypeClient();
        final IssueLinkTypes issueLinkTypes = issueLinkTypeClient.getIssueLinkTypes();
        // Deletes each link type the instance reports, so none are left when the automation
        // endpoint is called.
        for (IssueLinkType issueLinkType : issueLinkTypes.issueLinkTypes) {
            issueLinkTypeClient.deleteIssueLinkType(issueLinkType.id.toString());
        }

        // The automation client must be switched to admin before the call; this test does not set
        // up a user any other way.
        automationLinkTypesClient.asAdmin();
        LinkTypeIfConditionResponse result = automationLinkTypesClient.getLinkTypes();

        // Passes only when the returned link-type collection has no entries.
        Assert.assertThat("Is false if response does not contain data", result.getLinkTypes(), IsEmptyCollection.empty());
    }
}
