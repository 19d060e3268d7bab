/*
 * Integration tests for the admin REST endpoints that change four global email-request settings:
 * trimming mode, formatting enabled, outsider comments enabled and customer create mode. Each test
 * first points the shared client at an admin or non-admin fixture user with asUser, reads the
 * current value through the properties backdoor, picks a value that differs from it, and sends
 * that value through the client. It then checks the REST result (an Either whose right side
 * carries the success payload) and re-reads the backdoor to confirm the stored value changed or
 * stayed the same. The teardown resets all four settings once after the whole class.
 */
package it.com.tormevex.servicedesk.rest.admin;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskGlobalPropertiesBackdoorClient;
import it.com.tormevex.servicedesk.client.admin.GlobalEmailRequestsSettingsClient;
import it.com.tormevex.servicedesk.client.admin.SetCustomerCreateModeResponse;
import it.com.tormevex.servicedesk.client.admin.SetOutsiderCommentsEnabledResponse;
import it.com.tormevex.servicedesk.client.admin.SetTrimmingModeResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static io.atlassian.fugue.Option.some;
import static it.com.tormevex.servicedesk.util.RestAssertUtil.assertRestResponseIsFailed;
import static it.com.tormevex.servicedesk.util.RestAssertUtil.assertRestResponseIsOK;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class GlobalEmailRequestsSettingsResourceTest extends BaseServiceDeskIntegrationTest
{
    // Trimming-mode values sent to the endpoint; getOtherTrimmingMode only ever returns the first
    // two, so CUSTOM is sent only where a test asks for it explicitly.
    private static final String TRIMMING_MODE_NONE   = "NONE";
    private static final String TRIMMING_MODE_SMART  = "SMART";
    private static final String TRIMMING_MODE_CUSTOM = "CUSTOM";
    // The three create-customer modes; getOtherCustomerCreateMode picks only from these, so a test
    // can try at most three distinct values.
    private static final String YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP = "YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP";
    private static final String YES_ONLY_PUBLIC_SIGNUP = "YES_ONLY_PUBLIC_SIGNUP";
    private static final String NO_NEVER = "NO_NEVER";

    // The flag rule gets two sets: OUTSIDER_COMMENTS and WHO_CREATE_CUSTOMERS_BY_EMAIL_SETTING in
    // the first, CUSTOM_EMAIL_STRIPPING_RULES in the second; tests that need a different flag
    // state switch it themselves through darkFeatures.
    @Rule
    public TestRule feature = RuleChain.outerRule( new FeatureFlagRule( backdoor.getTestkit(),
            Sets.newHashSet( SDIntegrationTestFeatureFlags.OUTSIDER_COMMENTS(), SDIntegrationTestFeatureFlags.WHO_CREATE_CUSTOMERS_BY_EMAIL_SETTING() ),
            Sets.newHashSet( SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_STRIPPING_RULES() ) ) );

    // Member of jira-administrators; used by every test that expects the update to succeed, and by
    // the flag tests that expect a failure for a reason other than permissions.
    @Fixture
    private static UserFixture admin = UserFixture.createUser().groups("jira-administrators").build();

    // Member of jira-users only; the non-admin tests expect every update made as this user to be
    // rejected.
    @Fixture
    private static UserFixture nonAdminUser = UserFixture.createUser().groups("jira-users").build();

    // Static so the static teardown can use it. It reads stored values without going through the
    // resource under test, so each assertion checks what was saved, not just what the endpoint
    // returned.
    private static ServiceDeskGlobalPropertiesBackdoorClient propertiesBackdoor = backdoor.sdGlobalPropertiesBackdoor();

    // Holds no user until asUser is called, so each test must call asUser before making any
    // request.
    private GlobalEmailRequestsSettingsClient client = backdoor.globalEmailRequestsSettingsClient();

    @AfterClass
    public static void teardown()
    {
        // Runs once after all tests, not between them, so a test cannot assume default values; the
        // tests that need a known start call the matching reset themselves first.
        propertiesBackdoor.resetOutsiderCommentsEnabled();
        propertiesBackdoor.resetEmailRequestsFormattingEnabled();
        propertiesBackdoor.resetEmailRequestsTrimmingMode();
        propertiesBackdoor.resetEmailRequestCreateCustomerMode();
    }

    @Test
    public void test_set_email_trimming_mode_as_admin()
    {
        asUser(client, admin);
        String originalTrimmingMode = propertiesBackdoor.getEmailRequestsTrimmingMode();
        // NONE becomes SMART and any other mode becomes NONE, so the second call below always
        // moves back to the other of these two, e.g. SMART to NONE to SMART.
        String newTrimmingMode = getOtherTrimmingMode(originalTrimmingMode);
        assertSetTrimmingMode(newTrimmingMode);
        String oneMoreTrimmingMode = getOtherTrimmingMode(newTrimmingMode);
        assertSetTrimmingMode(oneMoreTrimmingMode);
    }

    @Test
    public void test_set_email_trimming_mode_as_admin_when_custom_flag_enabled()
    {
        asUser(client, admin);

        // Needed before CUSTOM can be accepted; the two earlier changes leave the stored mode at
        // NONE or SMART, so the precondition check in assertSetTrimmingMode passes for CUSTOM.
        backdoor.darkFeatures().enableForSite( SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_STRIPPING_RULES() );

        String originalTrimmingMode = propertiesBackdoor.getEmailRequestsTrimmingMode();
        String newTrimmingMode = getOtherTrimmingMode(originalTrimmingMode);
        assertSetTrimmingMode(newTrimmingMode);
        String oneMoreTrimmingMode = getOtherTrimmingMode(newTrimmingMode);
        assertSetTrimmingMode(oneMoreTrimmingMode);
        assertSetTrimmingMode(TRIMMING_MODE_CUSTOM);
    }

    private void assertSetTrimmingMode( String newTrimmingMode )
    {
        // Precondition: if the stored mode already equalled the new one, a successful call would
        // prove nothing about saving.
        assertThat("Saved email setting mode is not already the value we want to test",
                newTrimmingMode, is(not(propertiesBackdoor.getEmailRequestsTrimmingMode())));

        Either<ClientResponse, SetTrimmingModeResponse> responseEither = client.setEmailTrimmingMode(newTrimmingMode);

        assertRestResponseIsOK( "setEmailTrimmingMode failed when it should have succeeded.", responseEither);

        // The success payload is read only after the OK assertion; the endpoint must echo the mode
        // it saved.
        assertThat(responseEither.right().get().emailTrimmingMode, is(newTrimmingMode));
        assertThat("Saved email setting mode has changed.",
                newTrimmingMode, is(propertiesBackdoor.getEmailRequestsTrimmingMode()));
    }

    @Test
    public void test_set_email_trimming_mode_as_admin_fails_custom_if_feature_disabled()
    {
        asUser(client, admin);
        // A CUSTOM mode left over from another test would break the precondition below, so the
        // setting is reset first.
        propertiesBackdoor.resetEmailRequestsTrimmingMode();
        assertThat("Saved email setting mode is not already the value we want to test",
                TRIMMING_MODE_CUSTOM, is(not(propertiesBackdoor.getEmailRequestsTrimmingMode())));

        Either<ClientResponse, SetTrimmingModeResponse> responseEither = client.setEmailTrimmingMode(TRIMMING_MODE_CUSTOM);

        assertRestResponseIsFailed( "setEmailTrimmingMode succeeded when it should have failed.", responseEither);
    }

    @Test
    public void test_set_email_formatting_enabled_as_admin()
    {
        asUser(client, admin);
        boolean originalFormattingEnabled = propertiesBackdoor.getEmailRequestsFormattingEnabled();
        // Flipping the stored boolean always gives a value that differs from it, so the later read
        // shows whether the write happened.
        boolean newFormattingEnabled = ! originalFormattingEnabled;

        Either responseEither = client.setEmailFormattingEnabled(newFormattingEnabled);

        assertRestResponseIsOK( "setEmailFormattingEnabled failed when it should have succeeded.", responseEither);
        assertThat("Saved email setting mode has been updated.",
                newFormattingEnabled, is(propertiesBackdoor.getEmailRequestsFormattingEnabled()));
    }

    @Test
    public void test_set_outsider_comments_enabled_as_admin()
    {
        asUser(client, admin);
        boolean oldValue = propertiesBackdoor.getOutsiderCommentsEnabled();
        boolean newValue = ! oldValue;

        Either responseEither = client.setOutsiderCommentsEnabled(newValue);

        assertRestResponseIsOK( "setOutsiderCommentsEnabled failed when it should have succeeded.", responseEither);
        assertThat("Saved outsider comments setting has changed.",
                newValue, is(propertiesBackdoor.getOutsiderCommentsEnabled()));
    }

    @Test
    public void test_set_outsider_comments_enabled_when_feature_flag_is_disabled()
    {
        asUser(client, admin);

        // Turned off for the whole site so the endpoint should refuse the change; the reset that
        // follows gives a known starting value.
        backdoor.darkFeatures().disableForSite( SDIntegrationTestFeatureFlags.OUTSIDER_COMMENTS() );
        propertiesBackdoor.resetOutsiderCommentsEnabled();
        boolean oldValue = propertiesBackdoor.getOutsiderCommentsEnabled();
        boolean newValue = ! oldValue;

        Either<ClientResponse, SetOutsiderCommentsEnabledResponse> responseEither = client.setOutsiderCommentsEnabled(newValue);

        assertRestResponseIsFailed( "setOutsiderCommentsEnabled succeeded when it should have failed.", responseEither);
        // Confirms the refused call wrote nothing, not just that it returned an error.
        assertThat("Saved outsider comments setting has not changed.",
                oldValue, is(propertiesBackdoor.getOutsiderCommentsEnabled()));
    }

    @Test
    public void test_set_email_create_customer_mode_as_admin()
    {
        asUser(client, admin);
        String originalCreateCustomerMode = propertiesBackdoor.getEmailRequestCreateCustomerMode();
        String newCreateCustomerMode = getOtherCustomerCreateMode(originalCreateCustomerMode);
        // Sets a different mode, then sets the original back; the precondition holds both times
        // because each call moves away from the value just stored.
        assertChangeCustomerCreateMode(newCreateCustomerMode);
        assertChangeCustomerCreateMode(originalCreateCustomerMode);

        // Excludes both values used so far, leaving exactly one mode, e.g. original NO_NEVER and
        // new YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP leave YES_ONLY_PUBLIC_SIGNUP, so all three modes
        // get written.
        String thirdMode = getOtherCustomerCreateMode(newCreateCustomerMode, originalCreateCustomerMode);
        assertChangeCustomerCreateMode(thirdMode);
    }

    private void assertChangeCustomerCreateMode(String newCreateCustomerMode)
    {
        // Same precondition as for trimming: the target must differ from what is stored, or a
        // success would show nothing.
        assertThat("Saved email setting mode is not already the value we want to test",
                newCreateCustomerMode, is(not(propertiesBackdoor.getEmailRequestCreateCustomerMode())));

        Either<ClientResponse, SetCustomerCreateModeResponse> responseEither = client.setEmailCustomerCreateMode(newCreateCustomerMode);

        assertRestResponseIsOK( "setEmailCustomerCreateMode failed when it should have succeeded.", responseEither);

        // The response must report the mode the endpoint saved.
        assertThat(responseEither.right().get().createCustomerMode, is(newCreateCustomerMode));
        assertThat("Saved email setting mode has changed.",
                newCreateCustomerMode, is(propertiesBackdoor.getEmailRequestCreateCustomerMode()));
    }

    @Test
    public void test_set_email_create_customer_mode_when_feature_flag_is_disabled()
    {
        asUser(client, admin);

        backdoor.darkFeatures().disableForSite( SDIntegrationTestFeatureFlags.WHO_CREATE_CUSTOMERS_BY_EMAIL_SETTING() );
        propertiesBackdoor.resetEmailRequestCreateCustomerMode();
        String originalCreateCustomerMode = propertiesBackdoor.getEmailRequestCreateCustomerMode();
        String newCreateCustomerMode = getOtherCustomerCreateMode(originalCreateCustomerMode);

        Either<ClientResponse, SetCustomerCreateModeResponse> responseEither = client.setEmailCustomerCreateMode(newCreateCustomerMode);

        assertRestResponseIsFailed( "setEmailCustomerCreateMode succeeded when it should have failed.", responseEither);
        // Checks both that the requested mode was not stored and that the reset value is still
        // there.
        assertThat("Saved email setting mode has not been updated.",
                newCreateCustomerMode, not(is(propertiesBackdoor.getEmailRequestCreateCustomerMode())));
        assertThat("Saved email setting mode has not changed.",
                originalCreateCustomerMode, is(propertiesBackdoor.getEmailRequestCreateCustomerMode()));
    }

    @Test
    public void test_set_email_trimming_as_non_admin()
    {
        asUser(client, nonAdminUser);
        String originalTrimmingMode = propertiesBackdoor.getEmailRequestsTrimmingMode();
        // A value that differs from the stored one, so a wrongly accepted request would show up as
        // a changed setting.
        String newTrimmingMode = getOtherTrimmingMode(originalTrimmingMode);

        Either responseEither = client.setEmailTrimmingMode(newTrimmingMode);

        assertRestResponseIsFailed( "setEmailTrimmingMode succeeded when it should have failed.", responseEither);
        assertThat("Saved email setting mode has not changed.",
                originalTrimmingMode, is(propertiesBackdoor.getEmailRequestsTrimmingMode()));
    }

    @Test
    public void test_set_email_formatting_enabled_as_non_admin()
    {
        asUser(client, nonAdminUser);
        boolean originalFormattingEnabled = propertiesBackdoor.getEmailRequestsFormattingEnabled();
        // Flipping the boolean means a wrongly accepted write would be visible in the read below.
        boolean newFormattingEnabled = ! originalFormattingEnabled;

        Either responseEither = client.setEmailFormattingEnabled(newFormattingEnabled);

        assertRestResponseIsFailed( "setEmailFormattingEnabled succeeded when it should have failed.", responseEither);
        assertThat("Saved email setting mode has been updated.",
                originalFormattingEnabled, is(propertiesBackdoor.getEmailRequestsFormattingEnabled()));
    }

    @Test
    public void test_set_outsider_comments_enabled_as_non_admin()
    {
        asUser(client, nonAdminUser);
        boolean oldValue = propertiesBackdoor.getOutsiderCommentsEnabled();
        // Same flip-and-check pattern as the formatting test, now for outsider comments.
        boolean newValue = ! oldValue;

        Either responseEither = client.setOutsiderCommentsEnabled(newValue);

        assertRestResponseIsFailed( "setOutsiderCommentsEnabled succeeded when it should have failed.", responseEither);
        assertThat("Saved outsider comments setting has not changed.",
                oldValue, is(propertiesBackdoor.getOutsiderCommentsEnabled()));
    }

    @Test
    public void test_set_email_create_customer_as_non_admin()
    {
        asUser(client, nonAdminUser);
        String originalCreateCustomerMode = propertiesBackdoor.getEmailRequestCreateCustomerMode();
        // Picks one of the two modes that differ from the stored one, so a wrongly accepted
        // request would change the stored value.
        String newCreateCustomerMode = getOtherCustomerCreateMode(originalCreateCustomerMode);

        Either<ClientResponse, SetCustomerCreateModeResponse> responseEither = client.setEmailCustomerCreateMode(newCreateCustomerMode);

        assertRestResponseIsFailed( "setEmailCustomerCreateMode succeeded when it should have failed.", responseEither);
        assertThat("Saved email setting mode has not changed.",
                originalCreateCustomerMode, is(propertiesBackdoor.getEmailRequestCreateCustomerMode()));
    }

    private void asUser( RestClient client, UserFixture userFixture )
    {
        // Reads the created fixture user so its generated username and password can be used.
        UserResponse userResponse = userFixture.get();
        // Sets the client to send all later requests as this user, with the password wrapped in a
        // present Option.
        client.as( userResponse.getUsername(), some( userResponse.getPassword() ) );
    }

    private String getOtherTrimmingMode( String emailTrimmingMode )
    {
        // Any value other than NONE, including CUSTOM or null, falls through to NONE; the result
        // always differs from the input, and CUSTOM is never returned.
        if ( TRIMMING_MODE_NONE.equals(emailTrimmingMode) )
        {
            return TRIMMING_MODE_SMART;
        }
        return TRIMMING_MODE_NONE;
    }

    // Picks a create-customer mode that is none of the given ones
    private String getOtherCustomerCreateMode( String... emailCustomerCreateMode )
    {
        // Keeps the modes not in the given arguments and returns one of them; if all three are
        // passed nothing is left, and the RuntimeException ends the test.
        return Stream.of(YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP, YES_ONLY_PUBLIC_SIGNUP, NO_NEVER)
                .filter((text)->!Arrays.asList(emailCustomerCreateMode).contains(text))
                .findAny()
                .orElseThrow(()->new RuntimeException("No more values left ... already used " + Arrays.toString(emailCustomerCreateMode)));
    }
}
