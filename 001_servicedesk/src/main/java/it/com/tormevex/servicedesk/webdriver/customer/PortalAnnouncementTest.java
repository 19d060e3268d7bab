/*
 * Checks the customer portal announcement across roles while a portal-agent-announcement feature
 * flag is on. A single test has the admin add, edit and reset an announcement. The admin then lets
 * agents post, an agent adds one, and the admin revokes that right. Next the agent and the
 * customer are checked: each can read the announcement but has no edit button. Finally the admin
 * clears it, so the shared state built up by the earlier steps must run in this order.
 */
package it.com.tormevex.servicedesk.webdriver.customer;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.agent.customer.PortalSettingsPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.portal.BrandableMainPortalPage;
import com.atlassian.servicedesk.portal.MainPortalPage;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.ImmutableSet;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.hamcrest.collection.IsEmptyCollection;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class PortalAnnouncementTest extends BaseServiceDeskWebDriverTest {
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();
    @Fixture
    private UserFixture agent = UserFixture.createUser().build();
    @Fixture
    private UserFixture customer = UserFixture.createUser().build();

    /**
     * The subject contains link markup that is expected to show literally, because the subject is
     * not rendered.
     */
    private final String announcementSubject = "Awesome Portal Announcement with no markup [test|http://example.com]";
    private final String announcementMessage = "Awesome Portal Announcement with markup for message .... [test|http://example.com]";
    /**
     * What the message above should display once rendered: the link markup is reduced to its text,
     * "test".
     */
    private final String expectedAnnouncementMessage = "Awesome Portal Announcement with markup for message .... test";

    @Fixture
    private SDProjectFixture testProject =
            SDProjectFixture.createProject(admin)
                    .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
                    .withUser(agent, UserRole.AGENT)
                    .withUser(customer, UserRole.CUSTOMER)
                    .build();

    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(baseServiceDeskWebDriverClassRule)
            .around(new FeatureFlagRule(backdoor.getTestkit(), ImmutableSet.of(SDIntegrationTestFeatureFlags.PORTAL_AGENT_ANNOUNCEMENT())));

    @Rule
    public TestRule testRule = baseServiceDeskWebDriverRule;

    @Test
    public void admin_and_agent_can_set_announcement() {
        String portalId = String.valueOf( testProject.get().getPortalId());
        // The admin adds and then resets an announcement (resetAtEnd true), so the portal is left
        // empty for the agent step.
        testAnnouncementAddAndEdit(login(admin, BrandableMainPortalPage.class, portalId), true);


        final PortalSettingsPage portalSettingsPage = login(admin, PortalSettingsPage.class, testProject.get().getProjectKey());
        portalSettingsPage.updateAgentsAllowedToAddPortalAnnouncements(true);

        // The agent's announcement is not reset, so it is still there for the read-only checks by
        // the agent and the customer below.
        testAnnouncementAddAndEdit(login(agent, BrandableMainPortalPage.class, portalId), false);
        final PortalSettingsPage portalSettingsPage2 = login(admin, PortalSettingsPage.class, testProject.get().getProjectKey());
        // Agents lose the right again, which is why the agent is then expected to see no edit
        // button.
        portalSettingsPage2.updateAgentsAllowedToAddPortalAnnouncements(false);

        testAnnouncementCanNotBeEditedButMessageVisible(login(agent, MainPortalPage.class, portalId));
        testAnnouncementCanNotBeEditedButMessageVisible(login(customer, MainPortalPage.class, portalId));

        // Clears the agent's announcement, so the test ends with no announcement on the portal.
        testResetOfAnnouncement(login(admin, BrandableMainPortalPage.class, portalId));

    }

    private void testAnnouncementAddAndEdit(BrandableMainPortalPage mainPortalPage, boolean resetAtEnd) {

        // The button reading "Add announcement" together with no title is the precondition that no
        // announcement exists yet.
        mainPortalPage.assertCustomiseButtonText("Add announcement");
        mainPortalPage.assertNoAnnouncementTitle();

        mainPortalPage.openSidePanel();

        mainPortalPage.inputAnnouncementSubject(announcementSubject);
        mainPortalPage.inputAnnouncementMessage(announcementMessage);

        // The preview already shows the rendered message before saving.
        mainPortalPage.assertAnnouncementTitle(announcementSubject, expectedAnnouncementMessage);

        mainPortalPage.clickSave();
        // Make sure the announcement is rendered as html
        refreshCurrentPage();

        // Asserted again after the refresh, so it checks the saved announcement and not just the
        // unsaved preview.
        mainPortalPage.assertAnnouncementTitle(announcementSubject, expectedAnnouncementMessage);
        // After saving, the button text switches to "Edit announcement".
        mainPortalPage.assertCustomiseButtonText("Edit announcement");

        if(resetAtEnd) {
            testResetOfAnnouncement(mainPortalPage);
        }
    }

    /**
     * Blanking both subject and message removes the announcement; this is asserted both before and
     * after saving.
     */
    private void testResetOfAnnouncement(BrandableMainPortalPage mainPortalPage)
    {
        mainPortalPage.openSidePanel();
        mainPortalPage.inputAnnouncementSubject("");
        mainPortalPage.inputAnnouncementMessage("");
        mainPortalPage.assertNoAnnouncementTitle();
        mainPortalPage.clickSave();
        mainPortalPage.assertNoAnnouncementTitle();
    }

    private void testAnnouncementCanNotBeEditedButMessageVisible(MainPortalPage portalPage)
    {
        // findAllElements returns an empty list instead of failing, so this checks that the edit
        // button is absent.
        Assert.assertThat("Add/Edit Announcement button should not be visible",portalPage.findAllElements(By.className("js-customize-announcement")), IsEmptyCollection.empty());

        portalPage.assertAnnouncementTitle(announcementSubject, expectedAnnouncementMessage);
    }

}
