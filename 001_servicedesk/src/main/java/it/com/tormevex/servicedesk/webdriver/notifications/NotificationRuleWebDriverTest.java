/*
 * Browser test for editing one default notification rule of a project. The test first asks the
 * backdoor client for the project's default rules and maps each rule name to its id. It picks the
 * comment-added rule by its name key and opens that rule's settings page. It checks the default
 * content, then changes the content, the exclude-initiator checkbox and the recipient. Finally it
 * saves, reopens the page and asserts the stored values. The class rule applies the cut-over flag
 * key to every test.
 */
package it.com.tormevex.servicedesk.webdriver.notifications;

import com.atlassian.servicedesk.agent.settings.notifications.NotificationRuleSettingsPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.NotificationDefaultRuleListResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.NotificationDefaultRuleResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class NotificationRuleWebDriverTest extends BaseServiceDeskWebDriverTest {
    /**
     * Name under which the default rules endpoint reports the comment-added rule; it is a message
     * key, not display text, and serves as the lookup key into the map from getDefaultRules.
     */
    public static final String PUBLIC_COMMENT_ADDED_RULE_NAME = "sd.notification.default.rule.comment.added.name";

    /**
     * The project's own flag rule takes feature keys rather than flag objects, hence the
     * featureKey call.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskFeatureFlagRule(backdoor,
                                                                      Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER().featureKey()));
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
                                                           .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
                                                           .build();

    @Before
    public void setup() {
        // Log in as the fixture admin before each test, which holds admin and agent roles in the
        // test project.
        product.quickLogin(admin.get().getUsername(), admin.get().getPassword());
    }

    @Test
    public void testThenNotificationActionForm__rule_update_is_persisted() {
        // given
        Long commentAddedRuleId = getDefaultRules().get(PUBLIC_COMMENT_ADDED_RULE_NAME);
        String contentValue = "some new content";
        // Option value picked in the recipient selector; the reopened page must report the same
        // value.
        String recipientValue = "reporter";

        // and
        NotificationRuleSettingsPage page = goToNotificationRuleSettingsPage(testProject.get().getProjectKey(),
                                                                             commentAddedRuleId);

        // then
        MatcherAssert.assertThat(page.getContextTextareaValue(), Matchers.is("${event.user.name} commented:\n\n${comment}"));

        // when
        page.setContextTextareaValue(contentValue);

        // and
        page.setExcludeInitiatorCheckbox(false);

        // and
        page.setRecipientOption(recipientValue);

        // and
        page.clickSaveButton();

        // and
        page = goToNotificationRuleSettingsPage(testProject.get().getProjectKey(), commentAddedRuleId);

        // then
        MatcherAssert.assertThat(page.getContextTextareaValue(), Matchers.is(contentValue));
        MatcherAssert.assertThat(page.getExcludeInitiatorValue(), Matchers.is("on"));
        // Compares the saved recipient with the option value that was set before saving.
        MatcherAssert.assertThat(page.getRecipientsValue(), Matchers.is(recipientValue));
    }

    /**
     * Fetches the project's default rules and asserts the Either is Right, so a failed call stops
     * the test here rather than at right().get(). The rules become a name-to-id map, and
     * Collectors.toMap throws IllegalStateException if two rules share a name.
     */
    private Map<String, Long> getDefaultRules() {
        Either<ClientResponse, NotificationDefaultRuleListResponse> result = backdoor.notificationsBackdoorClient()
                                                                             .getDefaultRules(testProject.get()
                                                                                                         .getProjectId());
        MatcherAssert.assertThat(result.isRight(), Matchers.is(true));
        return result.right().get()
                     .getDefaultRules()
                     .stream()
                     .collect(Collectors.toMap(NotificationDefaultRuleResponse::getRuleName, NotificationDefaultRuleResponse::getRuleId));
    }

    /**
     * ruleSetId is a primitive long, so passing a null Long, as when getDefaultRules has no entry
     * for the name, throws NullPointerException on unboxing.
     */
    private NotificationRuleSettingsPage goToNotificationRuleSettingsPage(String projectKey, long ruleSetId) {
        return product.getPageBinder().navigateToAndBind(NotificationRuleSettingsPage.class, projectKey, ruleSetId);
    }

    /**
     * Returns the given number of random letters in upper case.
     */
    public static String getRandomString(int length) {
        return RandomStringUtils.randomAlphabetic(length).toUpperCase();
    }
}
