/*
 * WebDriver test that configures a workflow transition for the customer portal and checks that a
 * customer can use it. Class setup builds test data from a generator plus a customer user, records
 * the first project, derives the name of its generated workflow and enables a site dark feature.
 * The class rule chain has already restored an empty data set and set a feature flag by then. The
 * test drafts the workflow, marks one transition as a portal transition and publishes it. It then
 * creates a request as the customer through the REST client, performs the transition from the
 * request details page, and asserts the resulting status and comment.
 */
package it.com.tormevex.servicedesk.webdriver.customer.transitions;

import com.atlassian.fugue.Option;
import com.atlassian.jira.webtest.webdriver.util.AUIBlanket;
import com.atlassian.servicedesk.admin.workflow.SDWorkflowDesignerPage;
import com.atlassian.servicedesk.admin.workflow.WorkflowTransitionPanel;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.portal.RequestDetailsPage;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

public class CustomerTransitionsTest extends BaseServiceDeskWebDriverTest
{

    public static final UserWithRoles CUSTOMER = UserWithRoles.customerUser();

    /**
     * Only describes the data here; setup builds it into the instance.
     */
    private static TestDataContext testDataContext =
            IntegrationTestSetupGenerator.aITILServiceDeskWithAdminAndPatriciaAndWaldoAndRonald()
                    .createUser(CUSTOMER);

    private static ProjectResponse project;
    private static String itSupportWorkflow;

    /**
     * The feature flag rule runs inside the data restore, so the flag is set on the freshly
     * restored instance.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor, ImmutableList.<String>of(
                    "sd.customer.portal.transitions.config")));

    @Rule
    public TestRule testRule = RuleChain
            .outerRule(baseServiceDeskWebDriverRule);

    @BeforeClass
    public static void setup()
    {
        // No cleanup is done here because class rules run around this method, and the empty data
        // set has already been restored.
        IntegrationTestSetupResponse integrationTestSetupResponse =
                backdoor.testSetupBackdoor().setupTestDataWithoutCleaningUp(testDataContext.buildData());

        // Only the first project in the response is used; every later lookup of service desk,
        // request types and workflow goes through it.
        project = integrationTestSetupResponse.getProjectSetupResponses().get(0);
        // Must match the generated workflow name exactly; for example, project key ABC gives "JIRA
        // Service Desk IT Support Workflow generated for Project ABC".
        itSupportWorkflow = String.format("JIRA Service Desk IT Support Workflow generated for Project %s",
                project.getProjectKey());

        backdoor.darkFeatures().enableForSite("sd.customer.portal.transitions.config.enabled");
    }

    @Test
    public void testCustomerTransitions()
    {
        backdoor.workflow().createDraftOfWorkflow(itSupportWorkflow);
        SDWorkflowDesignerPage workflowDesigner =
                login("admin",
                        "admin",
                        SDWorkflowDesignerPage.class,
                        itSupportWorkflow,
                        true);
        WorkflowTransitionPanel transitionPanel =
                workflowDesigner.configureTransition("WAITING FOR TRIAGE", "Resolve this issue");

        transitionPanel.configurePortalTransition("Done");

        // Confirms the portal setting took effect in the panel before the workflow is published.
        Assert.assertTrue(transitionPanel.isPortalTransitionActive());

        workflowDesigner
                .openPublishDialog()
                .disableBackup()
                .submitAndGotoViewWorkflow();
        // Waits for the modal blanket left by publishing to close, so the next navigation is not
        // started beneath it.
        product.getPageBinder().bind(AUIBlanket.class).waitUntilClosed();

        RequestDetailsPage requestDetailsPage = createAndNavigateToRequest("Testing 123");
        // The transition is picked by the name configured above, and "Thankyou" is sent as its
        // comment, which the assertions below expect to be the request's only comment.
        requestDetailsPage.performTransition("Resolve this issue", "Thankyou");

        Assert.assertEquals(requestDetailsPage.getStatus(), "RESOLVED");
        Assert.assertEquals(requestDetailsPage.getComments(), ImmutableList.<String>of("Thankyou"));
    }

    /**
     * Creates a request as the customer over REST, then logs in as that customer and opens the
     * request's details page using the service desk id and the issue key returned by the create
     * call.
     */
    private RequestDetailsPage createAndNavigateToRequest(String summary)
    {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        // Authenticates the client as the customer, so the request is created with that user as
        // reporter.
        customerRequestClient.as(CUSTOMER.getUsername(), Option.some(CUSTOMER.getPassword()));
        // Resolves the request type id by name from the setup response and narrows it to int for
        // the client call.
        int requestTypeId = (int) getRequestTypeByName("Get IT help").getId();
        Map response = customerRequestClient.createRequest(
                project.getServiceDeskId().intValue(),
                requestTypeId,
                summary,
                Option.some(summary),
                new HashMap<>());
        // The create response is an untyped map, so the issue key is read from its "issueKey"
        // entry and cast.
        String issueKey = (String) response.get("issueKey");

        return login(CUSTOMER.getUsername(), CUSTOMER.getPassword(), RequestDetailsPage.class, String.valueOf(project.getServiceDeskId()), issueKey);
    }

    /**
     * Returns the first request type of the stored project whose name equals the argument exactly,
     * or throws RuntimeException naming it when none matches; setup must have set the project
     * first.
     */
    private static RequestTypeResponse getRequestTypeByName(final String name)
    {
        return project.getRequestTypeResponses().stream()
                .filter(requestTypeResponse -> requestTypeResponse.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("No request type by name %s", name)));
    }

}
