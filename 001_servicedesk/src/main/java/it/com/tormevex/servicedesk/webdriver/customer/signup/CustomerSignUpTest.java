/*
 * Browser tests that a customer can register through the public sign-up page, both with and
 * without a portal id, and that the resulting profile page shows the entered email and name. Each
 * test first turns on public sign-up for the shared fixture project through the backdoor, then
 * fills in the sign-up form and checks the profile page it reaches.
 */
package it.com.tormevex.servicedesk.webdriver.customer.signup;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.portal.ProfilePage;
import com.atlassian.servicedesk.portal.SignUpPage;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CustomerSignUpTest extends BaseServiceDeskWebDriverTest {
    /**
     * Static fixtures are declared once for the class. The admin user creates the project and is
     * given the ADMIN role on it.
     */
    @Fixture
    private static UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private static SDProjectFixture testProject = SDProjectFixture
            .createProject(admin)
            .withUser(admin, UserRole.ADMIN)
            .build();

    @Test
    public void signUpWithPortal() {
        backdoor.signupBackdoorClient().enablePublicSignUp(testProject.get().getProjectId());
        // The portal id is converted to text because the sign-up page is opened with an optional
        // string argument.
        doSignupSuccessTest(
                Option.some(Long.toString(testProject.get().getPortalId()))
        );

    }

    @Test
    public void signUpWithoutPortal() {
        backdoor.signupBackdoorClient().enablePublicSignUp(testProject.get().getProjectId());
        // An empty Option opens the sign-up page with no portal chosen.
        doSignupSuccessTest(Option.none());
    }

    private void doSignupSuccessTest(Option<String> portalId) {
        // A random 15-character alphanumeric value keeps each sign-up unique across runs. The same
        // value is used as the full name and as the local part of the email.
        final String userName = RandomStringUtils.randomAlphanumeric(15);
        final String email = userName + "@example.com";

        final ProfilePage userProfilePage = product.goTo(SignUpPage.class, portalId)
                .setEmail(email)
                .setPassword("Pa1ssword!")
                .setFullName(userName)
                .doSignUp()
                .goToUserProfile();

        // The profile's "login with" value must equal the exact email entered, and its name must
        // equal the generated value.
        MatcherAssert.assertThat("Sign up user's email is correct on profile page", userProfilePage.getLoginWith(), Matchers.is(email));
        MatcherAssert.assertThat("Sign up user's name is correct on profile page", userProfilePage.getName(), Matchers.is(userName));
    }
}
