/*
 * Drives a browser through the shared customer portal's knowledge-base search, against a WireMock
 * server that stands in for Confluence, and then checks the article that opens. Fixtures build a
 * fresh service desk project with an admin-agent and a customer. The @Before step links that
 * project to space ABC. The test registers the search and content stubs before logging in, so they
 * exist before any page asks for them. The assertions cover whether the result is found, the
 * rendered title and the iframe URL.
 */
package it.com.tormevex.servicedesk.webdriver.kb;

import com.atlassian.servicedesk.pageobjects.customer.CustomerSharedPortalPage;
import com.atlassian.servicedesk.pageobjects.knowledge.ConfluenceArticle;
import com.atlassian.servicedesk.pageobjects.knowledge.SearchResult;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.test.utils.EnvironmentDataFactory;
import com.github.tomakehurst.wiremock.client.WireMock;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.WireMockUtil;
import it.com.tormevex.servicedesk.util.rule.MockedConfluenceRule;

import org.hamcrest.Matchers;
import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class PortalSearchWebDriverTest extends BaseServiceDeskWebDriverTest {

    /**
     * Holds both the ADMIN and AGENT roles in the project below, and is the user the test logs in
     * as.
     */
    @Fixture
    private final UserFixture projectAdmin = UserFixture.createUser()
            .build();

    @Fixture
    private final UserFixture customer = UserFixture.createUser()
            .build();

    /**
     * Built from both user fixtures, which works because Java runs field initialisers in
     * declaration order, so those two are set first.
     */
    @Fixture
    private final SDProjectFixture project = SDProjectFixture.createProject(projectAdmin)
            .withUser(projectAdmin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();

    /**
     * Static and a class rule, so one mocked Confluence server runs around the whole class and
     * serves every test in it.
     */
    @ClassRule
    public static MockedConfluenceRule mockedConfluenceRule = new MockedConfluenceRule(EnvironmentDataFactory.getEnvironmentData());

    @Before
    public void setUpTest() {
        // Link the SD project with the project allocated to the fake PrimaryAppLink
        backdoor.kbBackdoorClient().linkServiceDeskToSpaceUsingPrimaryAppLink(project.get().getProjectKey(), "ABC");
    }

    @Test
    public void testSharedPortalSearch() {
        WireMockUtil.addJSONMappingForGET(mockedConfluenceRule.getWiremockServer(),
                WireMock.urlEqualTo("/rest/api/content/123"),
                "confluence-kb/rest-api-content-123.json");

        // The trailing .* lets this stub answer any search query string, so it does not depend on
        // how the portal encodes the searched title.
        WireMockUtil.addJSONMappingForGET(mockedConfluenceRule.getWiremockServer(),
                WireMock.urlMatching("/rest/knowledge-base/1.0/search.*"),
                "confluence-kb/rest-knowledge-base-1-0-search.json");

        // Search for page
        String expectedTitle = "ABC";
        CustomerSharedPortalPage customerSharedPortalPage = login(projectAdmin.get().getUsername(), projectAdmin.get().getPassword(), CustomerSharedPortalPage.class);
        customerSharedPortalPage.searchFor(expectedTitle);
        Option<SearchResult> result = customerSharedPortalPage.getResultFor(expectedTitle);

        // Checked before result.get(), because get on an empty Option throws.
        Assert.assertTrue("The desired result " + expectedTitle + " was not found", result.isDefined());
        result.get().open();
        ConfluenceArticle confluenceArticle = customerSharedPortalPage.getConfluenceArticle();

        String renderedTitle = confluenceArticle.getTitle();
        Assert.assertThat("The article title was not rendered properly", renderedTitle, Is.is(expectedTitle));

        String renderedKbUrl = confluenceArticle.getIframeUrl();
        // Compared with endsWith, so any prefix before the servlet path is accepted; pageId 123 is
        // the same id as the stubbed /rest/api/content/123 URL.
        String expectedKbUrl = "/plugins/servlet/remotepageview?pageId=123";
        Assert.assertThat("The article iframe URL was not correct", renderedKbUrl, Matchers.endsWith(expectedKbUrl));
    }
}
