/*
 * Browser tests for the knowledge base dialog opened from the Confluence settings page, with two
 * feature flags turned on for the whole class. Each test uses its own service desk project
 * fixture. One test searches a project that is already linked. One links an existing space through
 * the dialog. One creates and links a new space whose key clashes with an existing one. Every test
 * ends by checking the dialog's "create article" and "go to Confluence" URLs against the expected
 * space key. Most of them also run a search that must return exactly one result whose title starts
 * with the space's name.
 */
package it.com.tormevex.servicedesk.confluence;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.admin.ConfluenceKbSettingsPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.knowledgebase.KnowledgeBasePrimaryNavDialog;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.ConfluenceSpaceFixture;
import com.atlassian.servicedesk.test.runner.fixtures.ConfluenceUserFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.test.utils.ConfluenceConfiguration;
import com.google.common.collect.ImmutableSet;

import it.com.tormevex.servicedesk.backdoor.KbBackdoorClient;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.CreateReciprocalAppLinkRuleOld;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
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
public class TestKbPrimaryNav extends BaseServiceDeskWebDriverTest
{
    // Confluence account for ADMIN; it must be declared before ADMIN, whose initializer refers to
    // it.
    @Fixture
    private final ConfluenceUserFixture CONFLUENCE_USER = new ConfluenceUserFixture();

    @Fixture
    private final UserFixture ADMIN = UserFixture.createUser().confluenceUser(CONFLUENCE_USER).build();

    @Fixture
    private final ConfluenceSpaceFixture KB_SPACE_FIXTURE = ConfluenceSpaceFixture.builder().build();

    // The three projects are set up the same way, and each test changes the link state of the
    // project it uses.
    @Fixture
    private final SDProjectFixture PROJECT_FOR_SEARCH_FIXTURE = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .build();

    @Fixture
    private final SDProjectFixture PROJECT_FOR_LINK_EXISTING_FIXTURE = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .build();

    @Fixture
    private final SDProjectFixture PROJECT_FOR_CREATE_AND_LINK_FIXTURE = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .build();

    // Beyond the usual chain, the FeatureFlagRule turns on the two flags that the dialog needs for
    // the class's tests, after the data restore and before the application link is created.
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new FeatureFlagRule(backdoor.getTestkit(), ImmutableSet.of(FeatureFlag.featureFlag("sd.kb.primary.nav"), FeatureFlag.featureFlag("sd.kb.project.creation.create.link.space"))))
            .around(new CreateReciprocalAppLinkRuleOld(environmentData(), ConfluenceConfiguration.CONFLUENCE_PRODUCT));

    @Rule
    public TestRule testRule = baseServiceDeskWebDriverRule;

    // Static so it can be built once from the static backdoor.
    private static final KbBackdoorClient kbBackdoorClient = backdoor.kbBackdoorClient();

    // Fixture values resolved once when each test instance is constructed; they sit below the
    // fixture fields they read.
    private final Space KB_SPACE = KB_SPACE_FIXTURE.get();
    private final ProjectResponse PROJECT_FOR_SEARCH = PROJECT_FOR_SEARCH_FIXTURE.get();
    private final ProjectResponse PROJECT_FOR_LINK_EXISTING = PROJECT_FOR_LINK_EXISTING_FIXTURE.get();
    private final ProjectResponse PROJECT_FOR_CREATE_AND_LINK = PROJECT_FOR_CREATE_AND_LINK_FIXTURE.get();
    // Expected link prefix: a space with key "KB" gives CONFLUENCE_URL + "/display/KB", and the
    // create-article link adds "?createDialog=true".
    private static final String SPACE_LINK_PATH_PREFIX = ConfluenceConfiguration.CONFLUENCE_URL + "/display/";
    // Expected to match exactly one page in the linked space, whose title begins with the name
    // passed to attemptAndVerifyDummySearch.
    private static final String DUMMY_SEARCH_TERM = "Confluence";

    // Runs before each test, not once per class, despite its name.
    @Before
    public void setupClass()
    {
        product.quickLoginAsAdmin();
    }

    @Test
    public void testSearchOnProjectWithExistingKBLink()
    {
        // Links the project to a space whose key equals the project key, so the links below are
        // checked against the project key and the search result against the project name.
        kbBackdoorClient.linkServiceDeskToSpaceUsingPrimaryAppLink(PROJECT_FOR_SEARCH.getProjectKey(), PROJECT_FOR_SEARCH.getProjectKey());
        ConfluenceKbSettingsPage page = product.goTo(ConfluenceKbSettingsPage.class, PROJECT_FOR_SEARCH.getProjectKey());
        KnowledgeBasePrimaryNavDialog knowledgeBasePrimaryNavDialog = page.getKnowledgeBasePrimaryNavDialog();
        knowledgeBasePrimaryNavDialog.open();
        verifyCreateArticleAndGoToConfluenceLinks(PROJECT_FOR_SEARCH.getProjectKey(), knowledgeBasePrimaryNavDialog);
        attemptAndVerifyDummySearch(PROJECT_FOR_SEARCH.getProjectName(), knowledgeBasePrimaryNavDialog);

        knowledgeBasePrimaryNavDialog.clearSearch();
        // A nonsense term; the dialog must show an empty result list.
        knowledgeBasePrimaryNavDialog.searchExpectingNoResults("abcdefghijklm");
        MatcherAssert.assertThat("There should be no search results", knowledgeBasePrimaryNavDialog.getSearchResults().size(), Matchers.is(0));
    }


    @Test
    public void testLinkExistingSpace()
    {
        // KB_SPACE is first linked to another project, then this project is unlinked so the dialog
        // offers the link-existing choice.
        kbBackdoorClient.linkServiceDeskToSpaceUsingPrimaryAppLink(PROJECT_FOR_SEARCH.getProjectKey(), KB_SPACE.getKey());
        kbBackdoorClient.unlinkServiceDesk(PROJECT_FOR_LINK_EXISTING.getProjectKey());

        ConfluenceKbSettingsPage page = product.goTo(ConfluenceKbSettingsPage.class, PROJECT_FOR_LINK_EXISTING.getProjectKey());
        KnowledgeBasePrimaryNavDialog knowledgeBasePrimaryNavDialog = page
                .getKnowledgeBasePrimaryNavDialog();
        knowledgeBasePrimaryNavDialog.open();
        knowledgeBasePrimaryNavDialog.clickLinkExisting();

        knowledgeBasePrimaryNavDialog.getSpaceSelector().select(KB_SPACE.getName(), false);
        // Waits for linking to finish; without it, the URL checks could read the dialog before it
        // updates.
        knowledgeBasePrimaryNavDialog.waitForLinkingToComplete();

        verifyCreateArticleAndGoToConfluenceLinks(KB_SPACE.getKey(), knowledgeBasePrimaryNavDialog);
        attemptAndVerifyDummySearch(KB_SPACE.getName(), knowledgeBasePrimaryNavDialog);

        // After the search is cleared, the dialog must still point at the linked space.
        knowledgeBasePrimaryNavDialog.clearSearch();
        verifyCreateArticleAndGoToConfluenceLinks(KB_SPACE.getKey(), knowledgeBasePrimaryNavDialog);
    }

    @Test
    public void testCreateAndLinkSpaceWithNameClash()
    {
        // KB_SPACE is linked to another project first; this project is then unlinked so the dialog
        // offers to create and link a space.
        kbBackdoorClient.linkServiceDeskToSpaceUsingPrimaryAppLink(PROJECT_FOR_SEARCH.getProjectKey(), KB_SPACE.getKey());
        kbBackdoorClient.unlinkServiceDesk(PROJECT_FOR_CREATE_AND_LINK.getProjectKey());
        // Unlike the other tests, this page is opened by portal key.
        ConfluenceKbSettingsPage page = product.goTo(ConfluenceKbSettingsPage.class, PROJECT_FOR_CREATE_AND_LINK.getPortalKey());
        KnowledgeBasePrimaryNavDialog knowledgeBasePrimaryNavDialog = page.getKnowledgeBasePrimaryNavDialog();
        knowledgeBasePrimaryNavDialog.open();
        knowledgeBasePrimaryNavDialog.createAndLinkSpace();

        // The created space's key must be the upper-cased portal key plus "1", for example portal
        // key "abc" gives "ABC1".
        String expectedSpaceKey = PROJECT_FOR_CREATE_AND_LINK.getPortalKey().toUpperCase() + "1";
        verifyCreateArticleAndGoToConfluenceLinks(expectedSpaceKey, knowledgeBasePrimaryNavDialog);
    }

    // Asserts exactly one hit and a title starting with spaceName; any other count fails the first
    // assertion.
    private void attemptAndVerifyDummySearch(String spaceName, KnowledgeBasePrimaryNavDialog knowledgeBasePrimaryNavDialog)
    {
        knowledgeBasePrimaryNavDialog.searchExpectingResults(DUMMY_SEARCH_TERM);
        List<String> results = knowledgeBasePrimaryNavDialog.getSearchResults();
        MatcherAssert.assertThat("1 result should be returned", results.size(), Matchers.is(1));
        MatcherAssert.assertThat("The result title should starts with " + spaceName, results.get(0), Matchers.startsWith(spaceName));
    }

    // Both URLs are built from SPACE_LINK_PATH_PREFIX and the space key, so a wrong key or base
    // URL fails both checks.
    private void verifyCreateArticleAndGoToConfluenceLinks(String spaceKey, KnowledgeBasePrimaryNavDialog knowledgeBasePrimaryNavDialog)
    {
        String createArticleUrl = knowledgeBasePrimaryNavDialog.getCreateArticleUrl();
        String goToConfluenceUrl = knowledgeBasePrimaryNavDialog.getGoToConfluenceUrl();
        MatcherAssert.assertThat("The create article link should have the correct URL", createArticleUrl, Matchers.is(SPACE_LINK_PATH_PREFIX + spaceKey + "?createDialog=true"));
        MatcherAssert.assertThat("The go to confluence link should have the correct URL", goToConfluenceUrl, Matchers.is(SPACE_LINK_PATH_PREFIX + spaceKey));
    }
}
