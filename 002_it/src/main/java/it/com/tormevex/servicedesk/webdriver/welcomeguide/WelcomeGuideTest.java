/*
 * Browser test that opens the welcome guide for a newly created service desk project and starts
 * three tours in turn on that one page object. After each start it waits until the page reports
 * that tour as active. The fixtures supply the admin user and the project before the test runs.
 */
package it.com.tormevex.servicedesk.webdriver.welcomeguide;

import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.onboarding.WelcomeGuide;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class WelcomeGuideTest extends BaseServiceDeskWebDriverTest
{
    // Declared before testProject because that field's initializer refers to this user.
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    // The project is created for admin, who is added with both the admin and agent roles.
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    @Test
    public void testWelcomeGuide()
    {
        // The fixture value is cast to ProjectResponse to read the project key, which is passed to
        // login with the page object class.
        WelcomeGuide welcomeGuide = login("admin","admin", WelcomeGuide.class, ((ProjectResponse) testProject.get()).getProjectKey());
        // The three tours run one after another on the same page object.
        testRequestCreationTour(welcomeGuide);
        testProjectSettingsTour(welcomeGuide);
        testDocumentationLink(welcomeGuide);
    }

    private void testRequestCreationTour(WelcomeGuide welcomeGuide)
    {
        welcomeGuide.startCreateRequestTour();
        // Poller re-checks the timed condition until it holds or times out, then fails with this
        // message.
        Poller.waitUntilTrue("Create request welcome guide tour should show after click", welcomeGuide.createRequestTourActive());
    }

    private void testProjectSettingsTour(WelcomeGuide welcomeGuide)
    {
        welcomeGuide.startProjectSettingsTour();
        Poller.waitUntilTrue("Project settings welcome guide tour should show after click", welcomeGuide.projectSettingsTourActive());
    }

    private void testDocumentationLink(WelcomeGuide welcomeGuide)
    {
        welcomeGuide.startDocumentationTour();
        Poller.waitUntilTrue("Documentation welcome guide tour should show after click", welcomeGuide.documentationTourActive());
    }
}
