/*
 * Checks which request types the service desk lists as valid and invalid for an issue, once when
 * editing an existing request and once when creating an issue of type Incident. Static fixtures
 * give an admin with JIRA_ADMIN, ADMIN and AGENT roles, a customer with the CUSTOMER role and an
 * ITILV2 project, and each test instance also builds a request raised by the customer. One static
 * JiraRequestTypeClient is built from the environment data and switched to the admin in
 * setupClass, before any test runs. Both tests reduce each response to names and compare them,
 * ignoring order, against fixed request type names.
 */
package it.com.tormevex.servicedesk.rest.requesttype;

import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerRequestFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.util.SDTemplateType;
import com.atlassian.servicedesk.webtest.client.requesttype.JiraRequestTypeClient;
import com.atlassian.servicedesk.webtest.client.requesttype.JiraRequestTypeListResponse;
import com.atlassian.servicedesk.webtest.client.requesttype.JiraRequestTypeResponse;

import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.collection.IsIterableContainingInAnyOrder;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class JiraRequestTypeTest extends BaseServiceDeskIntegrationTest {
    @Fixture
    private static UserFixture admin = UserFixture.createUser().build();
    @Fixture
    private static UserFixture customer = UserFixture.createUser().build();
    @Fixture
    private static SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withTemplate(SDTemplateType.ITILV2)
            .withUser(admin, new UserRole[]{UserRole.JIRA_ADMIN, UserRole.ADMIN, UserRole.AGENT})
            .withUser(customer, new UserRole[]{UserRole.CUSTOMER})
            .build();


    /**
     * Static so that setupClass can configure it. The user set there stays on this one object for
     * every test in the class.
     */
    private static JiraRequestTypeClient jiraRequestTypeClient = new JiraRequestTypeClient(environmentData());

    @Fixture
    private CustomerRequestFixture request = CustomerRequestFixture
            .createRequest(customer, project)
            .withSummary(RandomStringUtils.randomAlphabetic(10))
            .build();

    @BeforeClass
    public static void setupClass() {
        jiraRequestTypeClient.asUser(admin.get());
    }

    @Test
    public void listRequestTypes__for_edit_issue() {
        // Asks for the lists offered when editing the fixture request, keyed by its issue id.
        JiraRequestTypeListResponse requestTypeListResponseOnEdit = jiraRequestTypeClient.getRequestTypeListResponseOnEdit(request.get().getIssueId());

        // Only names are compared, so ids or other fields of the responses do not affect the
        // outcome.
        List<String> validNames = requestTypeListResponseOnEdit.getValidRequestTypes().stream().map(JiraRequestTypeResponse::getName).collect(Collectors.toList());
        List<String> invalidNames = requestTypeListResponseOnEdit.getInvalidRequestTypes().stream().map(JiraRequestTypeResponse::getName).collect(Collectors.toList());

        // containsInAnyOrder passes only if the list holds exactly these names, each matched once,
        // in any order; an extra, missing or duplicated name fails. The failure message carries
        // the names actually found. The 12 valid and 4 invalid names here make up the same 16
        // names the create test splits differently.
        Assert.assertThat("Found valid: " + validNames,
                validNames,
                IsIterableContainingInAnyOrder.containsInAnyOrder("Get IT help",
                        "Fix an account problem",
                        "Get a guest wifi account",
                        "Set up VPN to the office",
                        "Request admin access",
                        "Request a new account",
                        "Onboard new employees",
                        "Desktop/Laptop support",
                        "Set up a phone line redirect",
                        "Request new software",
                        "Request new hardware",
                        "Request a desk phone"));
        Assert.assertThat("Found invalid: " + invalidNames,
                invalidNames,
                IsIterableContainingInAnyOrder.containsInAnyOrder("New mobile device",
                        "Report a system problem",
                        "Upgrade or change a server",
                        "Upgrade or change a managed system"));
    }

    @Test
    public void listRequestTypes__for_create_issue() {
        // The create case has no issue yet, so the query is keyed by the project id and the
        // Incident issue type's id instead.
        long projectId = project.get().getProjectId();
        String issueTypeId = project.get().issueType("Incident").getId();
        JiraRequestTypeListResponse requestTypeListResponseOnEdit = jiraRequestTypeClient.getRequestTypeListResponseOnCreate(projectId, issueTypeId);

        List<String> validNames = requestTypeListResponseOnEdit.getValidRequestTypes().stream().map(JiraRequestTypeResponse::getName).collect(Collectors.toList());
        List<String> invalidNames = requestTypeListResponseOnEdit.getInvalidRequestTypes().stream().map(JiraRequestTypeResponse::getName).collect(Collectors.toList());

        // For an Incident, only one name may be valid, and the other 15 of the same 16 names must
        // all be reported invalid.
        Assert.assertThat("Found valid: " + validNames,
                validNames,
                IsIterableContainingInAnyOrder.containsInAnyOrder("Report a system problem"));
        Assert.assertThat("Found invalid: " + invalidNames,
                invalidNames,
                IsIterableContainingInAnyOrder.containsInAnyOrder("New mobile device",
                        "Upgrade or change a server",
                        "Upgrade or change a managed system",
                        "Get IT help",
                        "Fix an account problem",
                        "Get a guest wifi account",
                        "Set up VPN to the office",
                        "Request admin access",
                        "Request a new account",
                        "Onboard new employees",
                        "Desktop/Laptop support",
                        "Set up a phone line redirect",
                        "Request new software",
                        "Request new hardware",
                        "Request a desk phone"));
    }
}
