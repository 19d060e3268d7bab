/*
 * Checks the request type suggestion search of the VpOrigin backdoor client. Given query text, a
 * limit of 100 and one portal id, it must return the ids of the request types whose name or
 * description matches. Fixtures build a project admin and a project for each test instance.
 * before() runs first and prepares what createRequestType needs: it picks the first system avatar
 * as the icon and creates or fetches a group named "group", keeping both ids in fields. The tests
 * then create request types with random parts, search by a full or partial name or description,
 * and compare the returned ids with the created ones.
 */
package it.com.tormevex.servicedesk.rest.requesttype;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IssueTypeResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.client.group.GroupClient;
import it.com.tormevex.servicedesk.client.group.GroupResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeCreateRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBean;
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class RequestTypeSuggestionTest extends BaseServiceDeskIntegrationTest {

    /**
     * Instance fields, so each test instance builds its own admin and project; the project uses no
     * explicit template.
     */
    @Fixture
    private UserFixture projectAdmin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture project = SDProjectFixture
            .createProject(projectAdmin)
            .withUser(projectAdmin, new UserRole[]{UserRole.ADMIN, UserRole.AGENT})
            .build();

    private GroupClient groupClient;

    /**
     * Set by before() and read by createRequestType. They stay 0 until before() has run.
     */
    private int iconId;
    private int groupId;

    @Before
    public void before() {
        // Switches the VpOrigin backdoor client to the project admin before any search.
        backdoor.vpOriginBackdoorClient().asUser(projectAdmin.get());

        final String baseUrl = environmentData().getBaseUrl().toString();
        groupClient = new GroupClient(baseUrl);
        groupClient.asUser(projectAdmin.get());
        // Wraps a RestClient on the same base URL that acts as the project admin.
        final RequestTypeIconsClient requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(baseUrl, "").asUser(projectAdmin.get()));
        // right().get() unwraps the success side of the Either and throws if the response was a
        // left. get(0) takes the first system avatar and throws IndexOutOfBoundsException when
        // there is none.
        final AvatarBean avatarBean = requestTypeIconsClient.getAllAvatars(project.get().getProjectId())
                .right().get()
                .getSystem().get(0);
        this.iconId = avatarBean.getId();

        // Looks up the group by the fixed name "group" under the project's id, key and portal key.
        // A null response fails setup with the message below.
        final GroupResponse groupResponse = groupClient.createOrGetGroupIDForName(project.get().getProjectId(),
                project.get().getProjectKey(), project.get().getPortalKey(), "group");
        Assert.assertNotNull("Failed to create group \"group\"", groupResponse);
        this.groupId = groupResponse.getId();
    }

    @Test
    public void test_all_suggested() {
        // An empty query, limit 100 and only this project's portal id; every request type in the
        // project is expected back.
        final List<Integer> result = backdoor.vpOriginBackdoorClient().searchForSuggestions("", 100,
                Collections.singletonList(project.get().getPortalId().intValue()));

        // Narrows each long id with intValue, so the expected values are Integers like those in
        // the search result.
        final Integer[] expected = project.get().getRequestTypeResponses()
                .stream()
                .map(requestType -> requestType.getId())
                .map(Long::intValue)
                .toArray(Integer[]::new);

        // containsInAnyOrder needs the same ids, each once, with nothing extra, in any order.
        Assert.assertThat("Empty search suggests all requst types",
                result,
                Matchers.containsInAnyOrder(expected));
    }

    @Test
    public void test_single_suggested_by_full_name() {
        // The fixed prefix plus 10 random alphanumerics gives a name that is then used whole as
        // the query.
        final String requestTypeName = "uniqueRequestType" + RandomStringUtils.randomAlphanumeric(10);
        final RequestTypeResponse uniqueRequestType = createRequestType(requestTypeName, "", project.get().getIssueTypeResponses().get(0));

        final List<Integer> result = backdoor.vpOriginBackdoorClient().searchForSuggestions(requestTypeName, 100,
                Collections.singletonList(project.get().getPortalId().intValue()));

        // contains with one item passes only if the result is exactly that one id, so any other
        // matching request type fails the test.
        Assert.assertThat("Full name search suggests single unique request type",
                result,
                Matchers.contains(uniqueRequestType.getId()));
    }

    @Test
    public void test_single_suggested_by_partial_name() {
        final String namePrefix = "uniqueRequestType";
        final String requestTypeName = namePrefix + RandomStringUtils.randomAlphanumeric(10);
        final RequestTypeResponse uniqueRequestType = createRequestType(requestTypeName, "", project.get().getIssueTypeResponses().get(0));

        // The prefix has 17 characters, so substring(14, 21) takes its last 3 characters "ype"
        // plus the first 4 random ones. That 7-character query must still match only this type.
        final List<Integer> result = backdoor.vpOriginBackdoorClient().searchForSuggestions(requestTypeName.substring(namePrefix.length() - 3, namePrefix.length() + 4), 100,
                Collections.singletonList(project.get().getPortalId().intValue()));

        Assert.assertThat("Partial name search suggests single unique request type",
                result,
                Matchers.contains(uniqueRequestType.getId()));
    }

    @Test
    public void test_single_suggested_by_full_description() {
        final String requestTypeName = "uniqueRequestType" + RandomStringUtils.randomAlphanumeric(10);
        // The description is used whole as the query, so it carries its own 10 random characters.
        final String requestTypeDescription = "uniqueRequestTypeDescription" + RandomStringUtils.randomAlphanumeric(10);
        final RequestTypeResponse uniqueRequestType = createRequestType(requestTypeName, requestTypeDescription, project.get().getIssueTypeResponses().get(0));

        final List<Integer> result = backdoor.vpOriginBackdoorClient().searchForSuggestions(requestTypeDescription, 100,
                Collections.singletonList(project.get().getPortalId().intValue()));

        Assert.assertThat("Full description search suggests single unique request type",
                result,
                Matchers.contains(uniqueRequestType.getId()));
    }

    @Test
    public void test_single_suggested_by_partial_description() {
        final String requestTypeName = "uniqueRequestType" + RandomStringUtils.randomAlphanumeric(10);
        final String descriptionPrefix = "uniqueRequestTypeDescription";
        final String requestTypeDescription = descriptionPrefix + RandomStringUtils.randomAlphanumeric(10);
        final RequestTypeResponse uniqueRequestType = createRequestType(requestTypeName, requestTypeDescription, project.get().getIssueTypeResponses().get(0));

        // The description prefix has 28 characters, so substring(25, 33) takes its last 3
        // characters "ion" plus the first 5 random ones, an 8-character query.
        final List<Integer> result = backdoor.vpOriginBackdoorClient().searchForSuggestions(requestTypeDescription.substring(descriptionPrefix.length() - 3, descriptionPrefix.length() + 5), 100,
                Collections.singletonList(project.get().getPortalId().intValue()));

        Assert.assertThat("Partial description search suggests single unique request type",
                result,
                Matchers.contains(uniqueRequestType.getId()));
    }

    @Test
    public void test_multiple_suggested_by_partial_name_or_description() {
        final String commonPart = "commonPart";

        // Type 1 has commonPart only inside its description, and type 2 has it only at the start
        // of its name, so the search must match on either field.
        final String requestTypeName1 = "requestType" + RandomStringUtils.randomAlphanumeric(10);
        final String requestTypeDescription1 = RandomStringUtils.randomAlphanumeric(10) + commonPart + RandomStringUtils.randomAlphanumeric(10);
        final RequestTypeResponse requestType1 = createRequestType(requestTypeName1, requestTypeDescription1, project.get().getIssueTypeResponses().get(0));

        final String requestTypeName2 = commonPart + RandomStringUtils.randomAlphanumeric(10);
        final String requestTypeDescription2 = "description" + RandomStringUtils.randomAlphanumeric(10);
        final RequestTypeResponse requestType2 = createRequestType(requestTypeName2, requestTypeDescription2, project.get().getIssueTypeResponses().get(0));

        final List<Integer> result = backdoor.vpOriginBackdoorClient().searchForSuggestions(commonPart, 100,
                Collections.singletonList(project.get().getPortalId().intValue()));

        // Both ids must come back, each once, with no other id and in any order.
        Assert.assertThat("Search with common part suggest all request types that have it in name or description",
                result,
                Matchers.containsInAnyOrder(requestType1.getId(), requestType2.getId()));
    }

    /**
     * Builds a request type from the given name and description, the icon chosen in before(), the
     * issue type's string id parsed to long (NumberFormatException if it is not numeric) and order
     * 0. It then creates the type in the group from before(). A left response fails the assertion,
     * so the value returned is the created type.
     */
    private RequestTypeResponse createRequestType(String name, String description, IssueTypeResponse issueType) {
        RequestTypeCreateRequest requestTypeCreateRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .icon(iconId)
                .issueTypeId(Long.parseLong(issueType.getId()))
                .description(description)
                .order(0)
                .build();
        Either<ClientResponse,RequestTypeResponse> requestTypeResponseEither = groupClient.createRequestTypeForGroup(project.get().getProjectId(), groupId, requestTypeCreateRequest);
        Assert.assertTrue("Failed to create request type", requestTypeResponseEither.isRight());

        return requestTypeResponseEither.right().get();
    }
}
