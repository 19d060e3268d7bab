/*
 * Runs the onboarding welcome guide for a new Service Desk project. The test logs in to the
 * project's welcome guide page and then, on the same page object, starts the create-request,
 * project-settings and documentation tours in turn. After each start it polls until that tour is
 * active. The helpers run in a fixed order, so each later tour starts from whatever state the
 * earlier one left on the page.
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

@RunWith(ServiceDeskStatelessTestRunner.class)
public class WelcomeGuideTest extends BaseServiceDeskWebDriverTest
{
    /**
     * Owns the project below and is its admin and agent.
     */
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    @Test
    public void testWelcomeGuide()
    {
        // Logs in with the literal credentials "admin"/"admin", not with the fixture user, and
        // opens the guide for the fixture project's key.
        WelcomeGuide welcomeGuide = login("admin", "admin", WelcomeGuide.class, testProject.get().getProjectKey());

        testRequestCreationTour(welcomeGuide);
        testProjectSettingsTour(welcomeGuide);
        testDocumentationLink(welcomeGuide);
    }

    private void testRequestCreationTour(WelcomeGuide welcomeGuide)
    {
        welcomeGuide.startCreateRequestTour();
        // Poller retries the condition until it is true or times out, and fails with this message
        // on timeout.
        Poller.waitUntilTrue("Create request welcome guide tour should show after click", welcomeGuide.createRequestTourActive());
    }

    private void testProjectSettingsTour(WelcomeGuide welcomeGuide)
    {
        welcomeGuide.startProjectSettingsTour();
        Poller.waitUntilTrue("Project settings welcome guide tour should show after click", welcomeGuide.projectSettingsTourActive());
    }

    private void testDocumentationLink(WelcomeGuide welcomeGuide)
    {
        // The documentation step is checked like the tours: its tour must become active after the
        // start call.
        welcomeGuide.startDocumentationTour();
        Poller.waitUntilTrue("Documentation welcome guide tour should show after click", welcomeGuide.documentationTourActive());
    }

}
