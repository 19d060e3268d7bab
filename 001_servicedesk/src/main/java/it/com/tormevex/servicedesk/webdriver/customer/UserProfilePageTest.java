/*
 * Tests the customer portal profile page for a single user fixture. The user edits account details
 * and the page shows them back, then works through the change-password dialog's validation
 * messages. The multi-language profile flag is switched on for the whole class, and the
 * password-policy dialog flag is switched on for each test. Each test starts from a blank page,
 * and a system property is unset afterwards.
 */
package it.com.tormevex.servicedesk.webdriver.customer;

import com.google.common.collect.Lists;
import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.portal.BlankPage;
import com.atlassian.servicedesk.portal.ProfilePage;
import com.atlassian.servicedesk.portal.features.ChangePasswordDialog;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.ImmutableSet;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class UserProfilePageTest extends BaseServiceDeskWebDriverTest {

    @ClassRule
    public static RuleChain ruleChain = RuleChain
            .outerRule(new FeatureFlagRule(
                    backdoor.getTestkit(),
                    Lists.newArrayList(FeatureFlag.featureFlag("sd.customer.profile.multi.languages"))));

    @Rule
    public TestRule flagTestRule = new FeatureFlagRule(
            backdoor.getTestkit(), ImmutableSet.of(SDIntegrationTestFeatureFlags.PASSWORD_POLICY_DESCRIPTION_DIALOG()));

    @Fixture
    private UserFixture userFixture = UserFixture.createUser().username("testuser").build();

    private UserResponse userResponse;

    @Before
    public void setup() {
        // Each test starts from a blank page before login navigates to the profile.
        product.getPageBinder().navigateToAndBind(BlankPage.class);
        userResponse = userFixture.get();
    }

    @After
    public void tearDown() {
        // Unset after every test so the property does not carry over into other tests.
        backdoor.systemProperties().unsetProperty("aid.remote.location");
    }

    @Test
    public void update_user_profile_successfully_server() {
        // Saves a new name, email, region, language and timezone in one pass; the assertions below
        // read them back from a newly bound page.
        login(userResponse.getUsername(), userResponse.getPassword(), ProfilePage.class)
                .editAccountDetails()
                    .setName("Beyonce")
                    .setEmail("profile.user@mail.example")
                    .setRegion("Asia")
                    .setLanguage("de_DE")
                    .setTimezone("Gaza")
                    .saveAccount();

        ProfilePage profilePage = product.getPageBinder().bind(ProfilePage.class);
        Assert.assertThat(profilePage.getBreadcrumbItems().size(), Matchers.is(1));
        // With the language set to de_DE, the breadcrumb shows the German label "Hilfe", which
        // confirms that the language change took effect on the page.
        Assert.assertThat(profilePage.getBreadcrumbItems().get(0), Matchers.is("Hilfe"));
        Assert.assertThat(profilePage.getTitle(), Matchers.is("Beyonce"));
        Assert.assertThat(profilePage.getEmail(), Matchers.is("profile.user@mail.example"));
        // The timezone is shown with its offset prefix, not as the bare name that was selected.
        Assert.assertThat(profilePage.getTimezone(), Matchers.is("(GMT+02:00) Gaza"));
        Assert.assertThat(profilePage.getLanguage(), Matchers.is("Deutsch (Deutschland)"));
    }

    @Test
    public void update_user_password_with_various_scenario() {
        ProfilePage profilePage = login(userResponse.getUsername(), userResponse.getPassword(), ProfilePage.class);
        // Saving an empty dialog gives the first validation error; each later step fills in one
        // more field to reach the next error.
        ChangePasswordDialog dialog = profilePage.changePassword().saveUnsuccessful();

        Assert.assertThat(dialog.getError(), Matchers.is("You must type your current password"));
        dialog.setCurrent("blah").saveUnsuccessful();
        Assert.assertThat(dialog.getError(), Matchers.is("Password is incorrect"));

        dialog.setCurrent(userResponse.getPassword()).saveUnsuccessful();
        Assert.assertThat(dialog.getError(), Matchers.is("You must specify a new password"));

        dialog.setCurrent(userResponse.getPassword()).saveUnsuccessful();
        Assert.assertThat(dialog.getError(), Matchers.is("You must specify a new password"));

        // The new password is entered, but the confirmation is still empty.
        dialog.setPassword("newpass2", false).saveUnsuccessful();
        Assert.assertThat(dialog.getError(), Matchers.is("You must re-type the new password"));

        dialog.setConfirm("newpass3", false).saveUnsuccessful();
        Assert.assertThat(dialog.getError(), Matchers.is("Passwords do not match"));

        // A matching confirmation saves the change, and the dialog closes.
        dialog.setConfirm("newpass2", false).save();
        Assert.assertThat(dialog.isVisible(), Matchers.is(false));

        // Logging in with "newpass2" proves that the new password was stored.
        profilePage = login(userResponse.getUsername(), "newpass2", ProfilePage.class);
        dialog = profilePage.changePassword();

        // Changes the password back to the fixture's original, so the stored user credentials are
        // valid again.
        dialog.setCurrent("newpass2").setPassword(userResponse.getPassword(), false).setConfirm(userResponse.getPassword(), false).save();
        Assert.assertThat(dialog.isVisible(), Matchers.is(false));
    }
}
