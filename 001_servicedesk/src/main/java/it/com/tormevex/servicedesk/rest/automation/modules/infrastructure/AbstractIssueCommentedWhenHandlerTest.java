/*
 * Abstract base for tests of comment-related when handlers, giving subclasses an admin, a customer
 * reporter and a project where they hold those roles. Helpers create a request as the reporter,
 * post and read issue comments through the testkit comment client, and set up a when-only rule in
 * a project. Rule messages are read back through firstResultValue, which looks only at the first
 * message.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.infrastructure;

import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.CommentClient;
import com.atlassian.jira.testkit.client.restclient.CommentsWithPaginationBean;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.RuleMessageResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;

import java.util.List;
import java.util.Map;

public abstract class AbstractIssueCommentedWhenHandlerTest extends AutomationRestTest
{
    protected static final String ISSUE_SUMMARY = "Test request for editing comments";
    protected static final String REQUEST_TYPE = "Get IT help";
    protected static final String ISSUE_DESCRIPTION = "Some initial request description";
    protected static final String COMMENT_EDITED_FLAG = "commenteditedflag";

    @Fixture
    protected UserFixture admin = UserFixture.createUser().build();

    @Fixture
    protected UserFixture REPORTER_CUSTOMER = UserFixture.createUser().build();

    @Fixture
    protected SDProjectFixture projectOne = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(REPORTER_CUSTOMER, UserRole.CUSTOMER)
            .build();

    /**
     * Built per test instance from the same environment data the base class uses for its testkit
     * clients.
     */
    protected CommentClient commentClient = new CommentClient(environmentData());

    /**
     * Reads mapKey from the values of the first rule message only; an empty results list makes
     * List.get(0) throw IndexOutOfBoundsException.
     */
    protected String firstResultValue(final List<RuleMessageResponse> results, final String mapKey)
    {
        return results.get(0).getAllValues().get(mapKey);
    }

    /**
     * Every request is made as REPORTER_CUSTOMER with the same type, summary and description, so
     * requests from different calls differ only by project.
     */
    protected CustomerRequestDTO createRequestForProject(final ProjectResponse project)
    {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        return getCustomerRequestTestHelper().createRequest(
                REPORTER_CUSTOMER.get().getUsername(), REPORTER_CUSTOMER.get().getPassword(),
                customerRequestClient, project, REQUEST_TYPE, ISSUE_SUMMARY, ISSUE_DESCRIPTION);
    }

    /**
     * Only the comment body is set, and the raw Response is returned so callers can inspect the
     * status.
     */
    protected Response<Comment> createComment(final String issueKey, final String comment)
    {
        Comment newComment = new Comment();
        newComment.body = comment;
        return commentClient.post(issueKey, newComment);
    }

    /**
     * Returns the comments held in the body of the paginated response, that is, only the page the
     * client returned.
     */
    protected List<Comment> getComments(final String issueKey)
    {
        return commentClient.getComments(issueKey).body.getComments();
    }

    /**
     * The when handler gets an empty data map, the rule is named "Event by admin user" and runs as
     * admin. The created rule set is not returned, so callers cannot poll it by id.
     */
    protected void createRuleForProject(final Long projectId, final String whenHandlerId, final String whenHandlerKey)
    {
        final Map<String, String> whenData = Maps.newHashMap();
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectId);
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        getTestHelper().setupWhenTest(String.format("Event by %s user", "admin"), projectContext, userContext, whenHandlerKey, whenData, whenHandlerId);
    }
}
