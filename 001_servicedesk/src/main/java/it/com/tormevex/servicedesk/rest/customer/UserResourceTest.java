/*
 * Runs the user resource client as a freshly created user, with one feature flag named for the
 * whole class. One test sends a profile update and checks the returned display name, email and
 * full language. The other sets the email notification type through the backdoor and checks that
 * the client reads it back. Before each test, setup takes the user from the fixture and sets the
 * client's credentials to that user.
 */
package it.com.tormevex.servicedesk.rest.customer;

import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.UserResourceClient;
import com.atlassian.servicedesk.webtest.json.models.Language;
import com.atlassian.servicedesk.webtest.json.models.ProfileUpdateRequest;
import com.atlassian.servicedesk.webtest.json.models.ProfileUpdateResponse;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.hamcrest.EitherMatchers;
import io.atlassian.fugue.hamcrest.OptionMatchers;

import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;

import static com.google.common.collect.Lists.newArrayList;
import static io.atlassian.fugue.Option.some;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.any;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class UserResourceTest extends BaseServiceDeskIntegrationTest {

    /**
     * Built at construction from the environment data; setup later binds it to the fixture user.
     */
    private UserResourceClient userResourceClient = new UserResourceClient(environmentData());

    private static final String DUMMY_AVATAR = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUg" +
            "AAAA0AAAANCAYAAABy6+R8AAAAOElEQVQoz2NgIBH8//8fwsjNzf1PDIZrgnGIASC1A6gJn1/w2oRLA0HnY" +
            "dMwCAKCaE1kpQhy0h4AVz6Yhl8Qyr8AAAAASUVORK5CYII=";

    private static final String DUMMY_NAME = "Alex Example";
    private static final String DUMMY_EMAIL_EXPECTED = "alex@example.com";
    private static final String DUMMY_EMAIL_NOT_EXPECTED = "blah@example.com";
    private static final String DUMMY_TZ = "JIRA";
    private static final String DUMMY_LANG = "de_DE";
    /**
     * The expected response form of DUMMY_LANG: the request sends only the locale code, and the
     * response returns the code with its display name.
     */
    private static final Language DUMMY_LANG_FULL = new Language("de_DE", "Deutsch (Deutschland)");

    /**
     * As a class rule, this chain wraps every test in the class in a FeatureFlagRule for the named
     * flag.
     */
    @ClassRule
    public static RuleChain ruleChain = RuleChain.outerRule(
            new FeatureFlagRule(backdoor.getTestkit(), newArrayList(
                    FeatureFlag.featureFlag("sd.customer.profile.multi.languages")
            )));

    @Fixture
    private UserFixture userFixture = UserFixture.createUser().build();
    private UserResponse userResponse;

    @Before
    public void setup() {
        // The fixture supplies a user that exists on the server, and its username and password
        // authenticate every client call.
        userResponse = userFixture.get();
        userResourceClient.as(userResponse.getUsername(), some(userResponse.getPassword()));
    }

    @Test
    public void test_update_profile_successfully() {
        ProfileUpdateRequest request = buildProfileUpdateRequest(DUMMY_EMAIL_EXPECTED);
        userResourceClient.as(userResponse.getUsername(), some(userResponse.getPassword()));

        // The result is Right with the parsed response on success, and Left with the raw
        // ClientResponse otherwise.
        Either<ClientResponse, ProfileUpdateResponse> result = userResourceClient.updateUserProfile(request);

        assertThat(result, EitherMatchers.isRight(any(ProfileUpdateResponse.class)));
        // Safe to unwrap only because the line above has already asserted Right.
        ProfileUpdateResponse profileUpdateResponse = result.right().get();
        // The response echoes the name and email sent in, and expands the language code into a
        // Language with its display name.
        assertThat(profileUpdateResponse,
                allOf(
                        hasProperty("displayName", is(DUMMY_NAME)),
                        hasProperty("email", is(DUMMY_EMAIL_EXPECTED)),
                        hasProperty("language", is(DUMMY_LANG_FULL))
                ));

    }

    @Test
    public void test_get_email_notification_type() {
        backdoor.userProfile().changeUserNotificationType(userResponse.getUsername(), "text");
        Option<String> notificationType = userResourceClient.getNotificationType();
        assertThat(notificationType, OptionMatchers.isSome(equalTo("text")));

        // Reading both "text" and "html" shows that the client follows changes on the server and
        // does not just return one fixed value.
        backdoor.userProfile().changeUserNotificationType(userResponse.getUsername(), "html");
        assertThat(userResourceClient.getNotificationType(), OptionMatchers.isSome(equalTo("html")));
    }

    /**
     * Only the email varies, so one test could send the expected or the other email while name,
     * time zone, avatar and language stay fixed.
     */
    private ProfileUpdateRequest buildProfileUpdateRequest(String email) {
        return new ProfileUpdateRequest(
                DUMMY_NAME,
                email,
                DUMMY_TZ,
                DUMMY_AVATAR,
                DUMMY_LANG
        );
    }
}
