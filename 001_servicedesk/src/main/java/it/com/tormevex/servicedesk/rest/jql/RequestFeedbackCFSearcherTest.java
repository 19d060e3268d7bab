/*
 * Checks JQL searches on the Satisfaction field of service desk requests. Before each test, setup
 * deletes every project except the two fixtures and creates issues in both. Through the backdoor
 * it sets feedback ratings 1 to 5 in the first project and 1 to 3 in the second. testWhereClauses
 * then asserts exact result sets for equality, range, in-list, string-valued and EMPTY queries,
 * with and without a project clause. The ratings missing from the second project let the queries
 * tell the two projects apart.
 */
package it.com.tormevex.servicedesk.rest.jql;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.IssuesControl;
import com.atlassian.jira.testkit.client.restclient.Project;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.backdoor.RequestFeedbackBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.util.ServiceDeskIntegrationTestSetupUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class RequestFeedbackCFSearcherTest extends AbstractFieldSearcherTest {

    /**
     * Static, so one backdoor is built once for the class and shared by every test instance.
     */
    private static final ServiceDeskBackdoor BACKDOOR = ServiceDeskIntegrationTestSetupUtils.createBackdoor();

    @Fixture private UserFixture admin = UserFixture.createUser().build();

    @Fixture private SDProjectFixture project = SDProjectFixture
            .createProject(admin)
            .withUser(admin, new UserRole[]{ UserRole.ADMIN, UserRole.AGENT })
            .build();

    /**
     * Field initializers run in declaration order, so this line reads the project fixture assigned
     * just above. Declaring it before that fixture would make project null here.
     */
    private String PROJECT_KEY = ((ProjectResponse) project.get()).getProjectKey();

    /**
     * Filled in by createServicedeskRequests before each test. The two NO_FEEDBACK keys are built
     * as strings, while the others come from created issues.
     */
    private String NO_FEEDBACK_ISSUE_KEY;
    private IssueCreateResponse ONE_STAR;
    private IssueCreateResponse TWO_STARS;
    private IssueCreateResponse THREE_STARS;
    private IssueCreateResponse FOUR_STARS;
    private IssueCreateResponse FIVE_STARS;

    /**
     * The second project holds only ratings 1 to 3, so queries without a project clause show which
     * values reach both projects. For example, "Satisfaction = 4" still matches only FOUR_STARS.
     */
    @Fixture private SDProjectFixture project2 = SDProjectFixture
            .createProject(admin)
            .withUser(admin, new UserRole[]{ UserRole.ADMIN, UserRole.AGENT })
            .build();

    private String PROJECT2_KEY = ((ProjectResponse) project2.get()).getProjectKey();

    private String P2_NO_FEEDBACK_ISSUE_KEY;
    private IssueCreateResponse P2_ONE_STAR;
    private IssueCreateResponse P2_TWO_STARS;
    private IssueCreateResponse P2_THREE_STARS;

    @Before
    public void setup() {
        this.createServicedeskRequests();
    }

    /**
     * JUnit entry point that runs the overridden where-clause checks.
     */
    @Test
    public void testWhereClausesLucence() {
        testWhereClauses();
    }

    @Override
    protected void testWhereClauses() {

        // exact rating within one project
        assertSearchContainsOnly("Satisfaction = 1 and project = " + PROJECT_KEY,
                ONE_STAR.key());
        assertSearchContainsOnly("Satisfaction = 2 and project = " + PROJECT_KEY,
                TWO_STARS.key());
        assertSearchContainsOnly("Satisfaction = 3 and project = " + PROJECT_KEY,
                THREE_STARS.key());
        assertSearchContainsOnly("Satisfaction = 4 and project = " + PROJECT_KEY,
                FOUR_STARS.key());
        assertSearchContainsOnly("Satisfaction = 5 and project = " + PROJECT_KEY,
                FIVE_STARS.key());

        /*
         * Test case 1: range queries over ratings 1,2,3,4,5:
         * gt 1 will match 2,3,4,5
         * ge 3 will match 3,4,5
         */
        assertSearchContainsOnly("Satisfaction > 1 and project = " + PROJECT_KEY,
                TWO_STARS.key(),THREE_STARS.key(),FOUR_STARS.key(),FIVE_STARS.key());
        // Over ratings 1 to 5, ">= 3" leaves 3, 4 and 5, and ">= 5" leaves only the top rating,
        // which shows the bound is inclusive.
        assertSearchContainsOnly("Satisfaction >= 3 and project = " + PROJECT_KEY,
                THREE_STARS.key(),FOUR_STARS.key(),FIVE_STARS.key());
        assertSearchContainsOnly("Satisfaction >= 5 and project = " + PROJECT_KEY,
                FIVE_STARS.key());

        /*
         * Test case 2: no project in the query, so issues from both projects match
         */

        assertSearchContainsOnly("Satisfaction = 1",
                ONE_STAR.key(), P2_ONE_STAR.key());
        // Without the project clause, each value from 1 to 3 matches one issue per project, while
        // 4 and 5 exist only in the first project.
        assertSearchContainsOnly("Satisfaction = 2",
                TWO_STARS.key(), P2_TWO_STARS.key());
        assertSearchContainsOnly("Satisfaction = 3",
                THREE_STARS.key(),P2_THREE_STARS.key());
        assertSearchContainsOnly("Satisfaction = 4",
                FOUR_STARS.key());
        assertSearchContainsOnly("Satisfaction = 5",
                FIVE_STARS.key());

        /**
         * Test case 3: OR statement of number
         */
        assertSearchContainsOnly("Satisfaction in (1,5) and project =" + PROJECT_KEY,
                ONE_STAR.key(),FIVE_STARS.key());
        // Dropping the project clause adds P2_ONE_STAR but nothing for 5, because project2 has no
        // 5-star rating.
        assertSearchContainsOnly("Satisfaction in (1,5)",
                ONE_STAR.key(),FIVE_STARS.key(),P2_ONE_STAR.key());

        /**
         * Test case 3: string as value from JQL
         */
        assertSearchContainsOnly("Satisfaction = '1'",
                ONE_STAR.key(),P2_ONE_STAR.key());
        // A quoted '2' next to an unquoted 1 must match the same issues that plain numbers would,
        // giving the 1-star and 2-star issues of both projects.
        assertSearchContainsOnly("Satisfaction  in (1,'2')",
                ONE_STAR.key(),TWO_STARS.key(),P2_ONE_STAR.key(), P2_TWO_STARS.key());

        /**
         * Test case 4: Empty value
         */
        //NOT EMPTY means the field has a value
        assertSearchContainsOnly("Satisfaction is not EMPTY",
                ONE_STAR.key(),TWO_STARS.key(),THREE_STARS.key(),FOUR_STARS.key(),FIVE_STARS.key(),
                P2_ONE_STAR.key(),P2_TWO_STARS.key(),P2_THREE_STARS.key());
        // Only the "-1" issue of each project is expected here, so setup must leave those issues
        // without feedback.
        assertSearchContainsOnly("Satisfaction is EMPTY",
                NO_FEEDBACK_ISSUE_KEY, P2_NO_FEEDBACK_ISSUE_KEY);
        assertSearchContainsOnly("Satisfaction = EMPTY",
                NO_FEEDBACK_ISSUE_KEY, P2_NO_FEEDBACK_ISSUE_KEY);

        //EMPTY inside an in-list
        assertSearchContainsOnly("Satisfaction in (EMPTY)",
                NO_FEEDBACK_ISSUE_KEY, P2_NO_FEEDBACK_ISSUE_KEY);
        assertSearchContainsOnly("Satisfaction in (EMPTY) and project = " + PROJECT_KEY,
                NO_FEEDBACK_ISSUE_KEY);
        // EMPTY mixed with a number joins the unrated issues and the 1-star issues of both
        // projects into one result.
        assertSearchContainsOnly("Satisfaction in (EMPTY, 1)",
                NO_FEEDBACK_ISSUE_KEY,ONE_STAR.key(),P2_NO_FEEDBACK_ISSUE_KEY,P2_ONE_STAR.key());
    }

    @Override
    protected void testOrderByClauses() {

    }

    /**
     * Order matters here. Other projects are deleted first, so searches without a project clause
     * see only these two projects; then both projects get their issues and ratings.
     */
    private void createServicedeskRequests() {
        IssuesControl issuesControl = BACKDOOR.issues().loginAs(((UserResponse) admin.get()).getUsername());
        RequestFeedbackBackdoorClient feedBackControl = BACKDOOR.requestFeedbackBackdoorClient();

        cleanIrrevelantProjects();

        createRequestForFirstProject(issuesControl, feedBackControl);
        createRequestForSecondProject(issuesControl, feedBackControl);

    }

    // deletes every project except the two under test
    private void cleanIrrevelantProjects()
    {
        // Logs the project client in as the admin before it lists and deletes projects.
        BACKDOOR.project().loginAs(((UserResponse) admin.get()).getUsername());
        for(final Project p : BACKDOOR.project().getProjects())
        {
            // Keys are compared case-insensitively, and every project whose key matches neither
            // fixture is deleted.
            if(!PROJECT_KEY.equalsIgnoreCase(p.key) && !PROJECT2_KEY.equalsIgnoreCase(p.key))
            {
                BACKDOOR.project().deleteProject(p.key);
            }
        }
    }

    private void createRequestForFirstProject(IssuesControl issuesControl, RequestFeedbackBackdoorClient feedBackControl) {

        // The unrated key is not taken from a created issue. It is derived as PROJECT_KEY + "-1",
        // so a key of "P" gives "P-1", and no feedback is set for it below.
        this.NO_FEEDBACK_ISSUE_KEY = PROJECT_KEY + "-1";
        this.ONE_STAR = issuesControl.createIssue(PROJECT_KEY, "1 starts rating request for testing....");
        this.TWO_STARS = issuesControl.createIssue(PROJECT_KEY, "2 starts rating request for testing....");
        this.THREE_STARS = issuesControl.createIssue(PROJECT_KEY, "3 starts rating request for testing....");
        this.FOUR_STARS = issuesControl.createIssue(PROJECT_KEY, "4 starts rating request for testing....");
        this.FIVE_STARS = issuesControl.createIssue(PROJECT_KEY, "5 tarts rating request for testing....");

        // Each created issue gets the rating its field name states, from 1 on ONE_STAR to 5 on
        // FIVE_STARS, along with a text.
        feedBackControl.setFeedback(this.ONE_STAR.key, 1, "Give this one 1 start");
        feedBackControl.setFeedback(this.TWO_STARS.key, 2, "Give this one 2 start");
        feedBackControl.setFeedback(this.THREE_STARS.key, 3, "Give this one 3 start");
        feedBackControl.setFeedback(this.FOUR_STARS.key, 4, "Give this one 4 start");
        feedBackControl.setFeedback(this.FIVE_STARS.key, 5, "Give this one 5 start");

    }

    private void createRequestForSecondProject(IssuesControl issuesControl, RequestFeedbackBackdoorClient feedBackControl) {

        // The same derived "-1" key is used for project2, which receives only ratings 1 to 3.
        this.P2_NO_FEEDBACK_ISSUE_KEY = PROJECT2_KEY + "-1";
        this.P2_ONE_STAR = issuesControl.createIssue(PROJECT2_KEY, "1 starts rating request for testing....");
        this.P2_TWO_STARS = issuesControl.createIssue(PROJECT2_KEY, "2 starts rating request for testing....");
        this.P2_THREE_STARS = issuesControl.createIssue(PROJECT2_KEY, "3 starts rating request for testing....");

        feedBackControl.setFeedback(this.P2_ONE_STAR.key, 1, "Give this one 1 start");
        feedBackControl.setFeedback(this.P2_TWO_STARS.key, 2, "Give this one 2 start");
        feedBackControl.setFeedback(this.P2_THREE_STARS.key, 3, "Give this one 3 start");
    }
}
