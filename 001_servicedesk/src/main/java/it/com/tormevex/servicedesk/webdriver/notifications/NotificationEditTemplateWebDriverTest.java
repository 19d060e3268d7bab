/*
 * Browser tests for a project's email notification template settings page. Each test logs in as
 * the fixture admin and opens the page for the fixture project. It then edits fields and either
 * saves or confirms leaving, reopens the page, and asserts on the values read back. The class rule
 * sets feature flags for every test from two flag sets. All navigation goes through one helper, so
 * each reopen binds a fresh page object to whatever the server stored.
 */
package it.com.tormevex.servicedesk.webdriver.notifications;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.agent.settings.notifications.NotificationEditTemplatePage;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.apache.commons.lang3.RandomStringUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class NotificationEditTemplateWebDriverTest extends BaseServiceDeskWebDriverTest {
    /**
     * Subject prefix holding template variables; each test appends its own suffix, so the subjects
     * the tests save differ from each other.
     */
    private static final String BASE_SUBJECT = "${issue.key} ${issue.summary} ";

    /**
     * The testkit flag rule gets the cut-over flag in its first set and the styling flag in its
     * second; the styling test turns the styling flag on for the site itself.
     */
    @ClassRule
    public static TestRule classRule = new FeatureFlagRule(backdoor.getTestkit(),
                                                           Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER()),
                                                           Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_STYLING()));

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    /**
     * The admin fixture creates the project and gets both admin and agent roles in it, so the one
     * login can open the project's settings pages.
     */
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
                                                           .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
                                                           .build();

    @Before
    public void setup() {
        // Logging in before each test makes every later navigation run as the fixture admin.
        product.quickLogin(admin.get().getUsername(), admin.get().getPassword());
    }

    @Test
    public void testEmailTemplatePage__subject_save_is_persisted() {
        // given
        NotificationEditTemplatePage page = goToNotificationEditTemplatePage(testProject.get().getProjectKey());
        // Expected saved subject is BASE_SUBJECT followed by "footer save button"; the reopened
        // page must show exactly this string.
        String newSubject = BASE_SUBJECT + "footer save button";

        // when
        page.setSubject(newSubject);

        // and
        page.clickSaveButton();

        // and
        page = goToNotificationEditTemplatePage(testProject.get().getProjectKey());

        // then
        MatcherAssert.assertThat(page.getSubject(), Matchers.is(newSubject));
    }

    /**
     * Leaving through the outgoing email link with unsaved edits must show a confirmation dialog;
     * submitting it must still keep the new subject, which the reread after reopening checks.
     */
    @Test
    public void confirmation_dialog_shows_on_navigate_from_dirty_form() {
        // given
        NotificationEditTemplatePage page = goToNotificationEditTemplatePage(testProject.get().getProjectKey());
        String newSubject = BASE_SUBJECT + "confirmation dialog when dirty";

        // when
        page.setSubject(newSubject);

        // and
        page.clickOutgoingEmailLinkWithDirtyState();

        // and
        page.clickConfirmDialogSubmitButton();

        // and
        page = goToNotificationEditTemplatePage(testProject.get().getProjectKey());

        // then
        MatcherAssert.assertThat(page.getSubject(), Matchers.is(newSubject));
    }

    @Test
    public void change_styling_template_successfully() {
        // given
        backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_STYLING());
        NotificationEditTemplatePage page = goToNotificationEditTemplatePage(testProject.get().getProjectKey());

        // when
        page.setHtml("Custom html");
        page.setPlainText("Custom plain text");
        page.setCss("{}");
        // The assertions expect the inserted variable in front of the typed text, for example
        // "Custom html" becomes "${message.content}Custom html".
        page.insertVariableIntoHtml("message.content");
        page.insertVariableIntoPlainText("message.content");

        // and
        page.clickSaveButton();

        // and
        goToNotificationEditTemplatePage(testProject.get().getProjectKey());

        // then
        MatcherAssert.assertThat(page.getHtml(), Matchers.is("${message.content}Custom html"));
        MatcherAssert.assertThat(page.getCss(), Matchers.is("{}"));
        MatcherAssert.assertThat(page.getPlainText(), Matchers.is("${message.content}Custom plain text"));
    }

    /**
     * Navigates to the template page for the given project key and binds a new page object;
     * callers reassign their variable to read the reloaded state.
     */
    private NotificationEditTemplatePage goToNotificationEditTemplatePage(String projectKey) {
        return product.getPageBinder().navigateToAndBind(NotificationEditTemplatePage.class, projectKey);
    }

    /**
     * Returns the given number of random letters in upper case, so length 4 yields four capital
     * letters.
     */
    public static String getRandomString(int length) {
        return RandomStringUtils.randomAlphabetic(length).toUpperCase();
    }
}
