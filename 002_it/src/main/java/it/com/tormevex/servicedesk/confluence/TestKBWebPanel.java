/*
 * Web driver test that checks the knowledge base web panel can be opened on a service desk issue
 * whose project is linked to a Confluence space. The class rules restore the Kudos data set and
 * create the space. Before each test, all Jira application links are replaced by one reciprocal
 * trusted-apps link to Confluence, and its id ties the KUDOS service desk to the space; the link
 * is deleted again after the test. The test has no assertion: it passes when logging in, opening
 * KUDOS-1 and binding the KB panel all finish without throwing.
 */
package it.com.tormevex.servicedesk.confluence;

import com.atlassian.Products;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.SpaceType;
import com.atlassian.confluence.test.ConfluenceInjectedBaseUrlSelector;
import com.atlassian.confluence.test.rpc.VersionedRpcBaseResolver;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.servicedesk.agent.ViewIssue;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;

import it.com.tormevex.servicedesk.backdoor.AppLinksBackdoorClient;
import it.com.tormevex.servicedesk.data.restore.EnabledKudosProjectDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.ConfluenceCreateSpaceRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category(CanAffectOtherTests.class)
public class TestKBWebPanel extends BaseServiceDeskWebDriverTest {
    /**
     * The key "HDKB" is shared by the space-creating rule and the service desk link, so both refer
     * to the same space.
     */
    private static Space KB_SPACE = Space.builder().name("Help Desk Knowledge Base").key("HDKB").type(SpaceType.GLOBAL).description(ContentRepresentation.PLAIN, "Help Desk KB space for testing KB web panel").build();
    private static final EnabledKudosProjectDataSet dataSet = EnabledKudosProjectDataSet.INSTANCE;
    private static final AppLinksBackdoorClient jiraAppLinksBackdoorClient = new AppLinksBackdoorClient(environmentData().getBaseUrl().toExternalForm());
    private static final ConfluenceTestedProduct confluenceProduct = Products.CONFLUENCE();
    private static final String confluenceUrl = confluenceProduct.getProductInstance().getBaseUrl();
    private static final ConfluenceRpcClient confluenceRpc = new ConfluenceRpcClient(new ConfluenceInjectedBaseUrlSelector(confluenceUrl), VersionedRpcBaseResolver.V2);

    /**
     * Outer rules wrap inner ones, so the base rule, the data restore and the space creation set
     * up in that order and tear down in reverse.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
        .outerRule(baseServiceDeskWebDriverClassRule)
        .around(new ServiceDeskDataRestoreRule(backdoor, dataSet))
        .around(new ConfluenceCreateSpaceRule(KB_SPACE, confluenceUrl));

    @Rule
    public TestRule testRule = baseServiceDeskWebDriverRule;

    @Before
    public void setUpTest() {
        // Deleting existing links first leaves the one created next as the only link.
        jiraAppLinksBackdoorClient.deleteAllAppLinks();
        String appLinkId = jiraAppLinksBackdoorClient.createReciprocalTrustedAppsLink(confluenceProduct, confluenceProduct.getProductInstance().getBaseUrl());

        // The link id from the previous step connects project "KUDOS" to the space key, so the
        // panel has a space to show.
        backdoor.kbBackdoorClient().linkServiceDeskToSpace(appLinkId, "KUDOS", KB_SPACE.getKey());
    }

    @After
    public void tearDownTest() {
        // Removes the link made in setUpTest so it does not outlast this test.
        jiraAppLinksBackdoorClient.deleteAllAppLinks();
    }


    @Test
    public void testViewKBWebPanel() {
        String issueKey = "KUDOS-1";

        ViewIssue issue = login("admin", "admin", ViewIssue.class, "KUDOS-1");
        // The return value is discarded; the call only has to find and bind the panel without
        // failing.
        issue.getKBWebPanel();
    }
}
