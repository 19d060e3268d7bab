/*
 * Integration test that picks one request type at random from a new ITIL service desk project and
 * reads the workflow status mappings for it. It keeps each status's id and original value, puts
 * random 12-character alphanumeric text in the third field, and posts the mappings back. It then
 * checks that the server returns exactly that set in any order. The user fixture is built first
 * and the project fixture adds that user as admin and agent, and the client sends every call as
 * that user.
 */
package it.com.tormevex.servicedesk.rest.requesttype;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.util.SDTemplateType;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.client.requesttype.RequestStatusMapping;
import it.com.tormevex.servicedesk.client.requesttype.WorkflowRequestTypeClient;
import it.com.tormevex.servicedesk.client.requesttype.WorkflowStatusesResponse;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class RequestTypeWorkflowResourceTest extends BaseServiceDeskIntegrationTest {

    @Fixture
    private UserFixture projectAdmin = UserFixture.createUser().build();

    /**
     * This initializer reads projectAdmin, so this field must stay below the user fixture field.
     */
    @Fixture
    private SDProjectFixture project = SDProjectFixture.createProject(projectAdmin)
            .withUser(projectAdmin, UserRole.ADMIN, UserRole.AGENT).withTemplate(SDTemplateType.ITIL).build();

    @Test
    public void canGetAndUpdateWorkflowMappings() {
        WorkflowRequestTypeClient wrtClient = backdoor.workflowRequestTypeClient();

        // Sets the user key the client acts as for the get and post calls below.
        wrtClient.as(projectAdmin.get().getUserKey());

        String projectKey = project.get().getProjectKey();
        List<RequestTypeResponse> requestTypes = project.get().getRequestTypeResponses();
        // nextInt(size) gives an index from 0 to size-1, so with 5 request types any of the 5 can
        // be tested. An empty list makes nextInt throw IllegalArgumentException.
        long requestTypeId = requestTypes.get(ThreadLocalRandom.current().nextInt(requestTypes.size())).getId();

        // Check current statuses
        Either<ClientResponse, WorkflowStatusesResponse> workflowStatusesResponse = wrtClient
                .getWorkflowStatuses(projectKey, requestTypeId + "");

        // isRight(anything()) accepts any success value and fails only when the client returns the
        // left ClientResponse error.
        MatcherAssert.assertThat(String.format("Failed getting workflow status mappings for project: %s, rt: %d", projectKey, requestTypeId),
                workflowStatusesResponse,
                EitherMatchers.isRight(Matchers.anything()));

        // right().get() is reached only after the assertion above has shown a right value.
        WorkflowStatusesResponse workflowStatuses = workflowStatusesResponse.right().get();
        // The random text makes the posted values differ from the current ones, so the later match
        // shows that the update was applied.
        List<RequestStatusMapping> requestStatusMappings = workflowStatuses.getStatuses().stream()
                .map(s -> new RequestStatusMapping(
                        s.getId(),
                        s.getOriginal(),
                        RandomStringUtils.randomAlphanumeric(12)
                ))
                .collect(Collectors.toList());

        Either<ClientResponse, WorkflowStatusesResponse> response = wrtClient
                .postWorkflowStatuses(projectKey, requestTypeId, requestStatusMappings);

        MatcherAssert.assertThat(String.format("Failed updating workflow status mappings for project: %s, rt: %d", projectKey, requestTypeId),
                response,
                EitherMatchers.isRight(Matchers.anything()));

        // containsInAnyOrder compares with RequestStatusMapping equality, so the response must
        // hold one equal mapping for each posted one and nothing more.
        MatcherAssert.assertThat(String.format("Updated status mappings did not match what was expected for project: %s, rt: %d", projectKey, requestTypeId),
                response.right().get().getStatuses(),
                Matchers.containsInAnyOrder(requestStatusMappings.toArray()));

    }

}
