/*
 * Checks that a search on the customer portal returns a page from the Confluence space linked to
 * the project, and that opening the result shows the page. The fixtures create a project admin who
 * is tied to a Confluence user and a page owned by that user. setUpTest links the project to the
 * page's space using the primary app link set up by the class rule chain. The test flushes
 * Confluence's index queue before searching, then logs in, searches by the page title, opens the
 * matching result and checks the rendered title and iframe URL.
 */
package it.com.tormevex.servicedesk.confluence;

import com.atlassian.pageobjects.TestedProduct;
import com.atlassian.servicedesk.pageobjects.customer.CustomerSharedPortalPage;
import com.atlassian.servicedesk.pageobjects.knowledge.ConfluenceArticle;
import com.atlassian.servicedesk.pageobjects.knowledge.SearchResult;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.ConfluencePageFixture;
import com.atlassian.servicedesk.test.runner.fixtures.ConfluenceSpaceFixture;
import com.atlassian.servicedesk.test.runner.fixtures.ConfluenceUserFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.test.utils.ConfluenceConfiguration;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.CreateReciprocalAppLinkRuleOld;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
@Category (CanAffectOtherTests.class)
public class TestPortalSearch extends BaseServiceDeskWebDriverTest
{
    @Fixture
    private ConfluenceUserFixture confluenceUser = new ConfluenceUserFixture();

    @Fixture
    UserFixture projectAdmin = UserFixture.createUser()
            .confluenceUser(confluenceUser)
            .build();

    @Fixture
    UserFixture customer = UserFixture.createUser().build();

    // projectAdmin gets both admin and agent roles, and customer is added with the customer role.
    @Fixture
    private SDProjectFixture project = SDProjectFixture.createProject(projectAdmin)
            .withUser(projectAdmin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();

    @Fixture
    private ConfluenceSpaceFixture space = ConfluenceSpaceFixture.builder().build();

    // The page is owned by confluenceUser, the same Confluence user that projectAdmin is tied to,
    // in the space the project gets linked to.
    @Fixture
    private ConfluencePageFixture page = ConfluencePageFixture.builder()
            .forUser(confluenceUser)
            .forSpace(space)
            .build();

    // RuleChain starts the outer rule first, so the data restore runs before the reciprocal app
    // link rule.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new CreateReciprocalAppLinkRuleOld(environmentData(),
                    (TestedProduct) ConfluenceConfiguration.CONFLUENCE_PRODUCT));

    @Rule
    public TestRule testRule = baseServiceDeskWebDriverRule;

    @Before
    public void setUpTest()
    {
        // Uses the primary app link made by the class rule; no links are created or removed in
        // this class.
        backdoor.kbBackdoorClient().linkServiceDeskToSpaceUsingPrimaryAppLink(project.get().getProjectKey(),
                space.get().getKey());
    }

    @Test
    public void testSharedPortalSearch()
    {
        // Calling get here makes the fixture page available before the index flush that follows.
        final String expectedTitle = page.get().getTitle();

        // Force Confluence to index the new page, synchronously.
        ConfluenceConfiguration.CONFLUENCE_RPC.getAdminSession().getSystemComponent().flushIndexQueue();

        // Log in as our project admin, which is also a Confluence user
        CustomerSharedPortalPage customerSharedPortalPage = login(
                projectAdmin.get().getUsername(), projectAdmin.get().getPassword(), CustomerSharedPortalPage.class);

        // Perform a search, where we know the article will be returned
        customerSharedPortalPage.searchFor(expectedTitle);

        // Make sure article result is returned
        Option<SearchResult> result = customerSharedPortalPage.getResultFor(expectedTitle);
        // Checked before result.get() is called below, so a missing result fails with this
        // message, which names the title that was searched.
        Assert.assertTrue("The desired result " + expectedTitle + " was not found", result.isDefined());

        // Go into the article
        result.get().open();
        // The article is read from the portal page after open, not from the search result.
        ConfluenceArticle confluenceArticle = customerSharedPortalPage.getConfluenceArticle();

        // Ensure title is correct
        String renderedTitle = confluenceArticle.getTitle();
        Assert.assertThat("The article title was not rendered properly", renderedTitle, Is.is(expectedTitle));

        // Ensure URL is correct
        String renderedKbUrl = confluenceArticle.getIframeUrl();
        // asLong gives the numeric page id; for id 12345 the expected value is CONFLUENCE_URL
        // followed by /plugins/servlet/remotepageview?pageId=12345.
        String expectedKbUrl = ConfluenceConfiguration.CONFLUENCE_URL + "/plugins/servlet/remotepageview?pageId=" +
                page.get().getId().asLong();
        Assert.assertThat("The article iframe URL was not correct", renderedKbUrl, Is.is(expectedKbUrl));
    }
}
