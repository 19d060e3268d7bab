/*
 * Integration tests that change the global email request settings (trimming mode and the
 * formatting flag) through the REST client. They check that a member of jira-administrators can
 * change each setting and that a member of jira-users is refused. Each test first switches the
 * shared static client to a fixture user. It then reads the stored value through the properties
 * backdoor, requests the other value, asserts on the REST outcome and reads the backdoor again.
 * setup captures the starting values before any test runs, and teardown writes them back, because
 * the admin tests leave the settings changed.
 */
package it.com.tormevex.servicedesk.rest.admin;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import it.com.tormevex.servicedesk.backdoor.RestClient;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskGlobalPropertiesBackdoorClient;
import it.com.tormevex.servicedesk.client.admin.GlobalEmailRequestsSettingsClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.RestAssertUtil;

import org.hamcrest.core.Is;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class GlobalEmailRequestsSettingsResourceTest extends BaseServiceDeskIntegrationTest {
    // The two trimming modes that getOtherTrimmingMode switches between.
    private static final String TRIMMING_MODE_NONE = "NONE";
    private static final String TRIMMING_MODE_SMART = "SMART";

    // Built through the builder, and asUser reads the created user's name and password from it
    // through get().
    @Fixture
    private UserFixture admin = UserFixture.createUser().groups(new String[]{"jira-administrators"}).build();

    @Fixture
    private UserFixture nonAdminUser = UserFixture.createUser().groups(new String[]{"jira-users"}).build();

    // Shared by all tests in the class, so whichever user asUser set last stays in place until the
    // next test calls asUser again.
    private static GlobalEmailRequestsSettingsClient client;
    // Initialised at class load from the inherited backdoor, so it is ready before setup reads
    // through it.
    private static ServiceDeskGlobalPropertiesBackdoorClient propertiesBackdoor = backdoor.sdGlobalPropertiesBackdoor();
    // Holds the value from before any test ran, and teardown writes it back.
    private static String initialEmailTrimmingMode;
    private static boolean initialEmailFormattingEnabled;

    @BeforeClass
    public static void setup() {
        client = new GlobalEmailRequestsSettingsClient(environmentData());

        // Read here, before any test can flip the values, so teardown restores the state the class
        // started from.
        initialEmailTrimmingMode = propertiesBackdoor.getEmailRequestsTrimmingMode();
        initialEmailFormattingEnabled = propertiesBackdoor.getEmailRequestsFormattingEnabled();
    }

    @AfterClass
    public static void teardown() {
        // We don't want to change global settings so restore initial values.
        // A fresh REST client acting as admin, not whichever user the shared client was last switched to.
        GlobalEmailRequestsSettingsClient restoreClient = new GlobalEmailRequestsSettingsClient(environmentData());
        // The restore calls need administrator rights, so the fresh client is set to admin instead
        // of keeping the last fixture user. The first assertion throws on failure, so a failed
        // formatting restore stops the trimming restore from running.
        restoreClient.asAdmin();
        RestAssertUtil.assertRestResponseIsOK("Restoring email formatting setting failed.",
                restoreClient.setEmailFormattingEnabled(initialEmailFormattingEnabled));
        RestAssertUtil.assertRestResponseIsOK("Restoring email trimming mode failed.",
                restoreClient.setEmailTrimmingMode(initialEmailTrimmingMode));
    }

    @Test
    public void test_set_email_trimming_mode_as_admin() {
        // Every test sets the user itself because the static client keeps whatever user the
        // previous test chose.
        asUser(client, admin); // make new client as admin, i.e. someone with administrator permissions

        String originalTrimmingMode = propertiesBackdoor.getEmailRequestsTrimmingMode();
        // For example, a stored "NONE" yields "SMART", while "SMART" or any other value yields
        // "NONE", so the request is always a real change.
        String newTrimmingMode = getOtherTrimmingMode(originalTrimmingMode);

        Either responseEither = client.setEmailTrimmingMode(newTrimmingMode);
        RestAssertUtil.assertRestResponseIsOK("setEmailTrimmingMode failed when it should have succeeded.", responseEither);

        // Rereads the backdoor so the test checks the stored setting, not only the REST response.
        Assert.assertThat("Saved email setting mode has changed."
                , newTrimmingMode
                , Is.is(propertiesBackdoor.getEmailRequestsTrimmingMode()));
        // Setting back to original handled by teardown method above.
    }

    @Test
    public void test_set_email_formatting_enabled_as_admin() {
        asUser(client, admin); // make new client as admin, i.e. someone with administrator permissions

        boolean originalFormattingEnabled = propertiesBackdoor.getEmailRequestsFormattingEnabled();
        // Negating the current value guarantees a change whichever way the flag starts.
        boolean newFormattingEnabled = !originalFormattingEnabled;

        Either responseEither = client.setEmailFormattingEnabled(newFormattingEnabled);
        RestAssertUtil.assertRestResponseIsOK("setEmailFormattingEnabled failed when it should have succeeded.", responseEither);

        Assert.assertThat("Saved email setting mode has been updated."
                , newFormattingEnabled
                , Is.is(propertiesBackdoor.getEmailRequestsFormattingEnabled()));
        // Setting back to original handled by teardown method above.
    }

    @Test
    public void test_update_email_trimming_as_non_admin() {
        asUser(client, nonAdminUser); // make new client as non-admin, i.e. someone without administrator permissions

        String originalTrimmingMode = propertiesBackdoor.getEmailRequestsTrimmingMode();
        String newTrimmingMode = getOtherTrimmingMode(originalTrimmingMode);

        Either responseEither = client.setEmailTrimmingMode(newTrimmingMode);
        // The non-admin request is expected to fail.
        RestAssertUtil.assertRestResponseIsFailed("setEmailTrimmingMode succeeded when it should have failed.", responseEither);

        // The next assertion checks that the refusal left the stored value untouched.
        Assert.assertThat("Saved email setting mode has not changed."
                , originalTrimmingMode
                , Is.is(propertiesBackdoor.getEmailRequestsTrimmingMode()));
        // Nothing to set back.
    }

    @Test
    public void test_update_email_formatting_enabled_as_non_admin() {
        asUser(client, nonAdminUser); // make new client as non-admin, i.e. someone without administrator permissions

        boolean originalFormattingEnabled = propertiesBackdoor.getEmailRequestsFormattingEnabled();
        boolean newFormattingEnabled = !originalFormattingEnabled;

        Either responseEither = client.setEmailFormattingEnabled(newFormattingEnabled);
        RestAssertUtil.assertRestResponseIsFailed("setEmailFormattingEnabled succeeded when it should have failed.", responseEither);

        // Comparing against the value read before the request shows that the failed call wrote
        // nothing.
        Assert.assertThat("Saved email setting mode has been updated."
                , originalFormattingEnabled
                , Is.is(propertiesBackdoor.getEmailRequestsFormattingEnabled()));
        // Nothing to set back.
    }

    // Logs the given client in with the fixture user's username and password. The parameter
    // shadows the static field, but each caller passes that same field.
    private void asUser(final RestClient client, final UserFixture userFixture) {
        UserResponse userResponse = userFixture.get();
        client.as(userResponse.getUsername(), Option.some(userResponse.getPassword()));
    }

    /**
     * Allows a switch between NONE and SMART. Not expecting any more than that.
     */
    private String getOtherTrimmingMode(final String emailTrimmingMode) {
        // Calling equals on the constant also copes with a null argument, which falls through to
        // NONE.
        if (TRIMMING_MODE_NONE.equals(emailTrimmingMode)) {
            return TRIMMING_MODE_SMART;
        }

        return TRIMMING_MODE_NONE;
    }
}
