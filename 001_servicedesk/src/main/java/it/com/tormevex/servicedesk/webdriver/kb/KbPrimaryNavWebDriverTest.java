/*
 * Exercises the knowledge-base primary navigation dialog on the Confluence KB settings page with
 * two feature flags on for the whole class. One test links a project to a space through the
 * backdoor, stubs permission and search calls on the mocked Confluence server, then checks the
 * dialog's links, a one-result search and a no-result search. The other starts unlinked, links
 * space AS through the dialog's space selector and repeats the link and search checks. Each test
 * has its own project fixture, and each test adds its stubs before it uses the dialog.
 */
package it.com.tormevex.servicedesk.webdriver.kb;

import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.admin.ConfluenceKbSettingsPage;
import com.atlassian.servicedesk.knowledgebase.KnowledgeBasePrimaryNavDialog;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.test.utils.EnvironmentDataFactory;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.matching.UrlPattern;
import com.google.common.collect.ImmutableSet;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.WireMockUtil;
import it.com.tormevex.servicedesk.util.rule.MockedConfluenceRule;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture.createProject;
import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class KbPrimaryNavWebDriverTest extends BaseServiceDeskWebDriverTest
{
    private static final String ARTICLE_TITLE = "An article";

    /**
     * Declared before the class rule that wraps it, because static fields are initialised in the
     * order written and the chain needs this value already set.
     */
    private static final MockedConfluenceRule mockedConfluence = new MockedConfluenceRule(
            EnvironmentDataFactory.getEnvironmentData());
    private static final String DUMMY_SEARCH_TERM = "Confluence";
    private static final String EXISTING_SPACE_KEY = "AS";

    /**
     * The mocked server is the outer rule, so it starts before the feature flag rule runs and
     * stops after it ends; both flags stay on for every test in the class.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(mockedConfluence)
            .around(
                    new FeatureFlagRule(
                            backdoor.getTestkit(),
                            ImmutableSet.of(
                                    FeatureFlag.featureFlag("sd.kb.primary.nav"),
                                    FeatureFlag.featureFlag("sd.kb.project.creation.create.link.space")
                            )
                    )
            );


    @Fixture
    private final UserFixture ADMIN = createUser().build();

    @Fixture
    private final SDProjectFixture PROJECT_FOR_SEARCH_FIXTURE = createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withProjectKeyPrefix("SRCH")
            .build();

    @Fixture
    private final SDProjectFixture PROJECT_FOR_LINK_EXISTING_FIXTURE = createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .build();

    @Before
    public void setUpTest()
    {
        // Logs in as the product admin, not the ADMIN fixture user, before each test opens the
        // settings page.
        product.quickLoginAsAdmin();
    }

    @Test
    public void testSearchOnProjectWithExistingKBLink()
    {
        // A term the keyword stub cannot match, since that stub needs queryString=Confluence, so
        // only the empty-result stub answers it.
        final String garbageSearch = "abcdefghijklm";
        // Create Linked Space
        backdoor.kbBackdoorClient()
                .linkServiceDeskToSpaceUsingPrimaryAppLink(PROJECT_FOR_SEARCH_FIXTURE.get().getProjectKey(),
                        PROJECT_FOR_SEARCH_FIXTURE.get().getProjectKey());
        // Mock KB Permission Check
        UrlPattern permissions = WireMock.urlMatching(
                "/rest/knowledge-base/1.0/permissions\\?spaceKey\\=" + PROJECT_FOR_SEARCH_FIXTURE.get()
                        .getProjectKey());
        // The regex escapes ? and = so they match literally, and the space key ends the pattern
        // with no wildcard, so a permission URL with any parameter after the key would not match.
        WireMockUtil.addJSONMappingForGET(mockedConfluence.getWiremockServer(), permissions,
                "confluence-kb/kb-primary-nav-permission.json");

        // Mock KB Search Endpoint
        UrlPattern keywordSearch = WireMock.urlMatching(
                "/rest/knowledge-base/1.0/search/" + PROJECT_FOR_SEARCH_FIXTURE.get()
                        .getProjectKey() + ".*queryString=" + "Confluence" + ".*");
        // The literal Confluence in this pattern must equal DUMMY_SEARCH_TERM, which
        // attemptAndVerifyDummySearch types into the dialog.
        WireMockUtil.addJSONMappingForGET(mockedConfluence.getWiremockServer(), keywordSearch,
                "confluence-kb/kb-primary-nav-confluence-search.json");
        // Mock KB Search that returns no results
        UrlPattern emptyKeywordSearch = WireMock.urlMatching(
                "/rest/knowledge-base/1.0/search/" + PROJECT_FOR_SEARCH_FIXTURE.get()
                        .getProjectKey() + ".*" + garbageSearch + ".*");
        WireMockUtil.addJSONMappingForGET(mockedConfluence.getWiremockServer(), emptyKeywordSearch,
                "confluence-kb/kb-primary-nav-empty-search.json");

        // Open the Confluence KB Page Dialog
        final ConfluenceKbSettingsPage confluenceKbPage = product
                .goTo(ConfluenceKbSettingsPage.class, PROJECT_FOR_SEARCH_FIXTURE.get().getProjectKey());
        KnowledgeBasePrimaryNavDialog knowledgeBasePrimaryNavDialog = confluenceKbPage.getKnowledgeBasePrimaryNavDialog();
        knowledgeBasePrimaryNavDialog.open();

        // Verify URLs for No Results
        verifyCreateArticleAndGoToConfluenceLinks(PROJECT_FOR_SEARCH_FIXTURE.get().getProjectKey(),
                knowledgeBasePrimaryNavDialog);

        // Verify Search
        attemptAndVerifyDummySearch(ARTICLE_TITLE, knowledgeBasePrimaryNavDialog);

        // Verify No search results
        knowledgeBasePrimaryNavDialog.clearSearch();
        // clearSearch has removed the earlier Confluence result, so the size check sees only what
        // the no-result search returned.
        knowledgeBasePrimaryNavDialog.searchExpectingNoResults(garbageSearch);
        assertThat("There should be no search results",
                knowledgeBasePrimaryNavDialog.getSearchResults().size(),
                is(0));
    }

    @Test
    public void testLinkExistingSpace()
    {
        // Open the Confluence KB Page Dialog
        final ConfluenceKbSettingsPage confluenceKbPage = product
                .goTo(ConfluenceKbSettingsPage.class, PROJECT_FOR_LINK_EXISTING_FIXTURE.get().getProjectKey());
        // This project is never linked through the backdoor, so the dialog is used to link a space
        // through the UI.
        KnowledgeBasePrimaryNavDialog knowledgeBasePrimaryNavDialog = confluenceKbPage.getKnowledgeBasePrimaryNavDialog();

        // Mock Confluence Space Search Endpoint
        UrlPattern spaceSearch = WireMock.urlMatching("/rest/quicknav/1/search.*query.*");
        // Any quicknav search with a query parameter gets the canned space list, whatever letters
        // the selector sends.
        WireMockUtil.addJSONMappingForGET(mockedConfluence.getWiremockServer(), spaceSearch,
                "confluence-kb/kb-primary-nav-space-search.json");

        // Mock KB Search Endpoint
        UrlPattern contentSearch = WireMock.urlMatching("/rest/knowledge-base/1.0/search/AS.*");
        // Searches in space AS, the key the selector links, get the same canned search response
        // the other test uses.
        WireMockUtil.addJSONMappingForGET(mockedConfluence.getWiremockServer(), contentSearch,
                "confluence-kb/kb-primary-nav-confluence-search.json");

        // Enter Text in Space selector select a space and verify result
        knowledgeBasePrimaryNavDialog.open();
        knowledgeBasePrimaryNavDialog.clickLinkExisting();
        // Types only the first letter of AS into the selector; the quicknav stub answers any
        // query.
        knowledgeBasePrimaryNavDialog.getSpaceSelector().select(EXISTING_SPACE_KEY.substring(0, 1), false);
        // wait for link to complete
        knowledgeBasePrimaryNavDialog.waitForLinkingToComplete();
        // Before any search, both links must already point at the newly linked space AS.
        verifyCreateArticleAndGoToConfluenceLinks(EXISTING_SPACE_KEY, knowledgeBasePrimaryNavDialog);
        // Verify Search
        attemptAndVerifyDummySearch(ARTICLE_TITLE, knowledgeBasePrimaryNavDialog);
        // The links are checked again after this clear, showing they still point at AS once a
        // search has been run and cleared.
        knowledgeBasePrimaryNavDialog.clearSearch();

        // Verify Create Article and Go to Confluence
        verifyCreateArticleAndGoToConfluenceLinks(EXISTING_SPACE_KEY, knowledgeBasePrimaryNavDialog);
    }


    /**
     * Searches for DUMMY_SEARCH_TERM and expects exactly one result whose text begins with
     * resultTitle; the prefix check lets the result line carry more text after the title.
     */
    private void attemptAndVerifyDummySearch(String resultTitle,
            KnowledgeBasePrimaryNavDialog knowledgeBasePrimaryNavDialog)
    {
        knowledgeBasePrimaryNavDialog.searchExpectingResults(DUMMY_SEARCH_TERM);
        List<String> searchResults = knowledgeBasePrimaryNavDialog.getSearchResults();
        assertThat("1 result should be returned", searchResults.size(), is(1));
        assertThat("The result title should starts with " + resultTitle, searchResults.get(0),
                startsWith(resultTitle));
    }

    /**
     * Reads both link URLs from the dialog and checks only their endings. Example: spaceKey AS
     * needs a create URL ending in AS?createDialog=true and a go-to URL ending in AS.
     */
    private void verifyCreateArticleAndGoToConfluenceLinks(String spaceKey,
            KnowledgeBasePrimaryNavDialog knowledgeBasePrimaryNavDialog)
    {
        String createAnArticle = knowledgeBasePrimaryNavDialog.getCreateArticleUrl();
        String goToConfluence = knowledgeBasePrimaryNavDialog.getGoToConfluenceUrl();

        assertThat("The create article link should have the correct URL", createAnArticle,
                Matchers.endsWith(spaceKey + "?createDialog=true"));
        assertThat("The go to confluence link should have the correct URL", goToConfluence,
                Matchers.endsWith(spaceKey));
    }
}
