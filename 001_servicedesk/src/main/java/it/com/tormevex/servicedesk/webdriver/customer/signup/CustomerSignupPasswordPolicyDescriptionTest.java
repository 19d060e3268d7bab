/*
 * Browser tests that the customer sign-up page lists the global password policy rules only when a
 * policy is set and the description feature flag is on. Setup signs the backdoor client in as the
 * fixture admin and enables public sign-up on the project. Each test then logs in as that admin,
 * changes the password policy on the settings page, and opens the sign-up page for the project's
 * portal. The flag is supplied to every test by the method rule, so the flag-off case has to
 * switch it off inside its own body.
 */
package it.com.tormevex.servicedesk.webdriver.customer.signup;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.pageobjects.jira.password.JiraPasswordPolicySettingsPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.portal.SignUpPage;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.ImmutableSet;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.SignupBackdoorClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.hamcrest.CoreMatchers;
import org.hamcrest.collection.IsIterableContainingInOrder;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CustomerSignupPasswordPolicyDescriptionTest extends BaseServiceDeskWebDriverTest {
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    /**
     * The admin holds JIRA_ADMIN, which lets it change the global password policy, as well as the
     * project roles.
     */
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture
            .createProject(admin)
            .withUser(admin, UserRole.JIRA_ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .build();

    /**
     * Reuses the base class's class-level rule as this class's own class rule.
     */
    @ClassRule
    public static TestRule classRule = baseServiceDeskWebDriverClassRule;

    /**
     * Wraps each test with the password-policy description flag.
     */
    @Rule
    public TestRule testRule = new FeatureFlagRule(backdoor.getTestkit(),
            ImmutableSet.of(SDIntegrationTestFeatureFlags.PASSWORD_POLICY_DESCRIPTION_DIALOG()));

    @Before
    public void setup() {
        SignupBackdoorClient signupBackdoorClient = backdoor.signupBackdoorClient();
        // The client is switched to the admin before enabling sign-up, so the enable call runs
        // with that user's rights.
        signupBackdoorClient.asUser(admin.get());
        signupBackdoorClient.enablePublicSignUp(testProject.get().getProjectId());
    }

    @Test
    public void password_policy_description_displayed() {
        JiraPasswordPolicySettingsPage jiraPasswordPolicySettingsPage = login(admin, JiraPasswordPolicySettingsPage.class);
        jiraPasswordPolicySettingsPage.setPasswordPolicy(JiraPasswordPolicySettingsPage.PasswordPolicySetting.DISABLED);
        // The sign-up page is opened again after each policy change so that it renders the policy
        // that was just saved.
        SignUpPage signUpPage = login(admin, SignUpPage.class, Option.some(testProject.get().getPortalId().toString()));

        // With the policy DISABLED, no description should be shown.
        Assert.assertThat(signUpPage.isPasswordPolicyDescriptionVisible(), CoreMatchers.is(false));

        JiraPasswordPolicySettingsPage jiraPasswordPolicySettingsPage2 = login(admin, JiraPasswordPolicySettingsPage.class);
        jiraPasswordPolicySettingsPage2.setPasswordPolicy(JiraPasswordPolicySettingsPage.PasswordPolicySetting.SECURE);
        SignUpPage signUpPage2 = login(admin, SignUpPage.class, Option.some(testProject.get().getPortalId().toString()));

        // With the SECURE policy, the matcher requires exactly these six rule texts in this order.
        // A missing rule, an extra rule or a reordered rule fails the test.
        Assert.assertThat(signUpPage2.clickAndGetPasswordPolicyDescriptions(),
                IsIterableContainingInOrder.contains(
                        "The password must have at least 10 characters.",
                        "The password cannot be longer than 255 characters.",
                        "The password must contain at least 3 different kinds of characters, such as uppercase letters, lowercase letters, numeric digits, and punctuation marks.",
                        "The password must contain at least 1 special character, such as &, %, ™, or É.",
                        "The new password must not be similar to the old password.",
                        "The password must not be similar to the user's name or email address."));
    }

    @Test
    public void password_policy_description_not_displayed_when_feature_flag_off() {
        // The flag is switched off for the whole site before any page loads. The SECURE policy is
        // still set, so only the flag can hide the description.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.PASSWORD_POLICY_DESCRIPTION_DIALOG());

        JiraPasswordPolicySettingsPage jiraPasswordPolicySettingsPage = login(admin, JiraPasswordPolicySettingsPage.class);
        jiraPasswordPolicySettingsPage.setPasswordPolicy(JiraPasswordPolicySettingsPage.PasswordPolicySetting.SECURE);
        SignUpPage signUpPage = login(admin, SignUpPage.class, Option.some(testProject.get().getPortalId().toString()));

        Assert.assertThat(signUpPage.isPasswordPolicyDescriptionVisible(), CoreMatchers.is(false));
    }
}
