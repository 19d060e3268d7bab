/*
 * Checks that choosing a variable from the insert-variable menu of the save canned response dialog
 * appends its placeholder after the text carried over from the comment. Unlike its siblings, it
 * extends the general web driver base directly and keeps its own non-static user and project
 * fixtures, issue key and setup. That setup logs the admin in and creates one customer request.
 * Both the canned responses flag and the variable substitution flag are applied through a rule
 * chain. The test types a comment, opens the add dialog from the comment's dropdown and inserts
 * issue.summary. It then checks the combined text, saves the response under a title and cancels
 * the comment.
 */
package it.com.tormevex.servicedesk.webdriver.cannedresponses;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.cannedresponses.CannedResponsesDropdown;
import com.atlassian.servicedesk.cannedresponses.InsertVariableDropdown;
import com.atlassian.servicedesk.cannedresponses.SaveCannedResponseDialog;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.issue.CollapsedComments;
import com.atlassian.servicedesk.issue.ExpandedComment;
import com.atlassian.servicedesk.issue.SDIssuePage;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.CustomerRequestTestHelper;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class InsertVariableTest extends BaseServiceDeskWebDriverTest {

    /**
     * RuleChain makes the upgrade-task flag rule the outer one, so it starts before and finishes
     * after the variable substitution FeatureFlagRule.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(),
                Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES())))
                .around(new FeatureFlagRule(backdoor.getTestkit(),
                        Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES_VARIABLE_SUBSTITUTION())));

    /**
     * Instance fields initialise in textual order, and admin below reads this fixture, so it must
     * stay declared above admin.
     */
    @Fixture
    private UserFixture adminFixture = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(adminFixture)
        .withUser(adminFixture, UserRole.ADMIN, UserRole.AGENT)
        .build();

    /**
     * Assigned by setup before each test; the test uses it to open the issue page.
     */
    private String issueKey;
    /**
     * Passed as the request's last text argument in setup.
     */
    private final String issueSummary = "My Issue Description";
    private final UserResponse admin = adminFixture.get();

    @Before
    public void setup() {

        product.quickLogin(admin.getUsername(), admin.getPassword());

        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        CustomerRequestTestHelper customerRequestTestHelper = new CustomerRequestTestHelper();

        CustomerRequestDTO issueData = customerRequestTestHelper.createRequest(admin.getUsername(), admin.getPassword(), customerRequestClient, testProject.get(),
                "Get IT help", "My Issue", issueSummary);

        issueKey = issueData.getIssueKey();
    }

    @Test
    public void create_canned_response_with_variable() {

        final String cannedResponseTitle = "Simple title";
        final String commentText = "This is a comment";

        login(admin.getUsername(), admin.getPassword(), SDIssuePage.class, issueKey);

        CollapsedComments collapsedComment = product.getPageBinder().bind(CollapsedComments.class);
        // The returned editor is kept so the comment can be cancelled at the end.
        ExpandedComment expandedComment = collapsedComment.focusCommentButtons();
        // The dialog is expected to copy this text into its content area before the variable is
        // added.
        expandedComment.typeComment("This is a comment");

        CannedResponsesDropdown dropdown = product.getPageBinder().bind(CannedResponsesDropdown.class, By.id("addcomment"));
        dropdown.open();

        SaveCannedResponseDialog saveCannedResponseDialog = dropdown.openAddDialog();

        InsertVariableDropdown insertVariableDropdown = saveCannedResponseDialog.openInsertVariableDropdown();
        // select takes the variable's key; the dialog inserts it as ${issue.summary}.
        insertVariableDropdown.select("issue.summary");

        String cannedResponseContent = saveCannedResponseDialog.getCommentTextArea().getValue();
        // Worked value: "This is a comment" followed directly by "${issue.summary}", with no
        // space, gives the expected string.
        Assert.assertThat("Variable was appended to the end of the comment", cannedResponseContent, CoreMatchers.is("This is a comment${issue.summary}"));

        saveCannedResponseDialog.typeTitle("Simple title");
        saveCannedResponseDialog.submit();
        // The dialog's blanket must be hidden before the cancel below can reach the comment editor
        // behind it.
        saveCannedResponseDialog.waitBlanketNotVisible();

        // Close the comment text area.
        expandedComment.cancel();
    }

}
