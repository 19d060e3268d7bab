/*
 * Integration tests check that a customer-organization member can act on a shared request in the
 * portal the way a participant can. Each scenario creates a request as some user, which stores its
 * key and id in instance fields. It then shares the request with two organizations and one user.
 * The portal test then runs helper steps in a fixed order, each logging its client in as the
 * needed user and reading state back through another client to assert the outcome. The later steps
 * depend on the earlier ones.
 */
package it.com.tormevex.servicedesk.rest.customerorganizations;

import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.testkit.client.IssuesControl;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.CommentClient;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.IssueTransitionsMeta;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.OrganizationSetupDataResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.OrganizationSetupBackdoorClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.data.model.request.RequestType;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient;
import com.atlassian.servicedesk.webtest.client.customerportal.PortalParticipantClient;
import com.atlassian.servicedesk.webtest.json.models.issue.organization.CustomerOrganizationRestResponse;
import com.atlassian.util.concurrent.CopyOnWriteMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.WorkflowTransitionConfigurationBackdoorClient;
import it.com.tormevex.servicedesk.client.attachment.Attachment;
import it.com.tormevex.servicedesk.client.attachment.AttachmentClient;
import it.com.tormevex.servicedesk.client.organization.ShareParticipantsResourceClient;
import it.com.tormevex.servicedesk.client.organization.request.RemoveOrganizationRequest;
import it.com.tormevex.servicedesk.client.requestnotification.NotificationSubscriptionClient;
import it.com.tormevex.servicedesk.client.requesttransitions.CustomerPortalTransitionClient;
import it.com.tormevex.servicedesk.client.requesttransitions.models.CustomerTransitionRequest;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

/**
 * Runs with the stateless service desk runner, which receives the users, project and organizations
 * declared below as fixtures.
 */
@RunWith(ServiceDeskStatelessTestRunner.class)
public class OrganizationMemberFeaturesTest extends BaseServiceDeskIntegrationTest {
    /**
     * Shared clients, created once per class; most take their session from calls such as asUser or
     * loginAs, so every helper sets the user before calling them.
     */
    private static final WorkflowTransitionConfigurationBackdoorClient workflowTransitionConfigClient = backdoor.customerPortalTransitionBackdoorClient();
    private static final CustomerPortalTransitionClient customerPortalTransitionClient = backdoor.customerPortalTransitionClient();
    private static final NotificationSubscriptionClient notificationSubscriptionClient = backdoor.requestNotificationClient();
    private static final OrganizationSetupBackdoorClient organizationSetupClient = backdoor.organizationSetupClient();
    private static final ShareParticipantsResourceClient shareParticipantsClient = backdoor.shareParticipantsClient();
    /**
     * These two clients are built from the environment data rather than obtained from the
     * backdoor.
     */
    private static final RequestParticipantsClient requestParticipantsClient = new RequestParticipantsClient(environmentData());
    private static final PortalParticipantClient portalParticipantClient = new PortalParticipantClient(environmentData());
    private static final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
    private static final AttachmentClient attachmentClient = backdoor.attachmentClient();
    private static final CommentClient commentClient = backdoor.commentClient();
    private static final IssueClient issueClient = backdoor.issueClient();
    private static final IssuesControl issuesControl = backdoor.issues();

    private static final String META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION = "servicedesk.customer.transition.resolution";
    private static final String META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE = "servicedesk.customer.transition.active";
    private static final boolean ACTIVE_TRANSITION = true;
    /**
     * Resolution id stored on the customer transition when it is enabled; it is passed as a string
     * property value.
     */
    private static final String RESOLUTION_FIXED = "1";
    public static final String RESOLVE_ISSUE_TRANSITION_NAME = "Resolve this issue";
    public static final String RESOLVED_STATUS = "Resolved";

    /**
     * Set by createRequest and read by the portal steps, so a request must be created before any
     * helper that uses these fields.
     */
    private String requestKey;
    private long requestId;

    /**
     * Enables the customer-organization group participants feature flag around the whole class.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())));

    /**
     * Jira administrator used for project setup, workflow configuration and admin-side reads such
     * as participants and organization fields.
     */
    @Fixture
    private UserFixture admin = UserFixture.createUser()
            .groups("jira-administrators")
            .build();

    @Fixture
    private UserFixture orgMember = UserFixture.createUser()
            .build();

    /**
     * Plain user added as the only individual participant when sharing, then removed by the
     * organization member in the last portal step.
     */
    @Fixture
    private UserFixture deletingUser = UserFixture.createUser()
            .build();

    @Fixture
    private SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    /**
     * Organization containing orgMember; sharing the request with it is what gives orgMember
     * participant rights.
     */
    @Fixture
    private CustomerOrganizationFixture organization = CustomerOrganizationFixture.newOrganization()
            .name("Org 1")
            .project(project)
            .user(orgMember)
            .build();

    /**
     * Organization with no members, shared to the request only so that orgMember can remove it
     * later.
     */
    @Fixture
    private CustomerOrganizationFixture deletingOrganization = CustomerOrganizationFixture.newOrganization()
            .name("Deleting organization")
            .project(project)
            .build();

    @Test
    public void orgMember_can_raise_request_and_share(){
        CustomerRequestDTO request = createRequestAndShareToOrgAndParticipant(orgMember);
        Assert.assertTrue(request != null);
    }

    /**
     * Steps run in order on one request created by admin. The request is resolved before the
     * subscription and removal steps, so those steps must also work on a resolved request.
     */
    @Test
    public void orgMember_can_do_everything_participants_can_do_in_portal() throws URISyntaxException {
        createRequestAndShareToOrgAndParticipant(admin);
        orgMember_as_a_participant_can_comment(requestKey);
        orgMember_as_a_participant_can_add_attachment(requestId);
        orgMember_as_a_participant_can_transition_request(admin, requestKey);
        orgMember_as_a_participant_can_subscribe_unsubscribe_in_portal(String.valueOf(requestId));
        orgMember_as_a_participant_can_remove_organization_from_request(requestKey);
        orgMember_as_a_participant_can_remove_other_participants_from_request(requestKey);
    }

    /**
     * Succeeds only if addComment finds a comment whose body matches the given text.
     */
    private void orgMember_as_a_participant_can_comment(String requestKey) {
        Comment comment = addComment(orgMember,requestKey,"this is a comment");
        Assert.assertTrue("Comment added", comment != null);
    }

    private void orgMember_as_a_participant_can_add_attachment(long requestId) throws URISyntaxException {
        Attachment attachment = addAttachment(orgMember,project,requestId);
        Assert.assertTrue("Attachment added", attachment != null);
    }

    /**
     * Reads the current status, looks up the transition id by name as the request creator, enables
     * it as a customer transition, then has orgMember perform it. The first assertion guards
     * against the request already being resolved, which would make the final check meaningless.
     */
    private void orgMember_as_a_participant_can_transition_request(UserFixture requestCreator, String requestKey) {
        String currentStatus = getRequestStatus(requestKey);
        Assert.assertThat("Current status is different from Resolved", currentStatus, Matchers.is(Matchers.not(RESOLVED_STATUS)));

        // The id is looked up as the creator because orgMember may not see the workflow
        // transitions through the issue API.
        int transitionId = getTransitionId(requestCreator, requestKey, RESOLVE_ISSUE_TRANSITION_NAME);

        // Without this the transition is not offered in the portal, so orgMember's transition call
        // would leave the status unchanged.
        configureCustomerTransition(ACTIVE_TRANSITION, transitionId, RESOLUTION_FIXED);

        currentStatus = transitionRequest(requestKey, transitionId);
        Assert.assertThat("Current status is Resolved", currentStatus, Matchers.is(RESOLVED_STATUS));

    }

    /**
     * Expects orgMember to start unsubscribed. Each step re-reads the subscription state from the
     * server rather than trusting the call result.
     */
    private void orgMember_as_a_participant_can_subscribe_unsubscribe_in_portal(String requestId) {
        boolean isSubscribed = isSubscribedToRequest(requestId);
        Assert.assertFalse("User unsubscribed from the request initially", isSubscribed);

        isSubscribed = subscribeToRequest(requestId);
        Assert.assertTrue("User subscribed to the request", isSubscribed);

        isSubscribed = unsubscribeFromRequest(requestId);
        Assert.assertFalse("User unsubscribed from the request", isSubscribed);
    }

    /**
     * Organizations are compared by name, both in the field values and for the fixture. The check
     * before removal confirms the share from createRequestAndShareToOrgAndParticipant took effect.
     */
    private void orgMember_as_a_participant_can_remove_organization_from_request(String requestKey) {
        List<String> organizationsFromRequest = getOrganizationsFromRequest(requestKey);
        String orgId = deletingOrganization.get().getName();
        Assert.assertTrue("Organization is in participant list", organizationsFromRequest.contains(orgId));

        removeOrganizationFromRequest(requestKey, deletingOrganization);

        organizationsFromRequest = getOrganizationsFromRequest(requestKey);
        Assert.assertFalse("Organization should be removed", organizationsFromRequest.contains(orgId));
    }

    /**
     * Removes deletingUser as orgMember through the portal client, then counts participants as
     * admin.
     */
    private void orgMember_as_a_participant_can_remove_other_participants_from_request(String requestKey) {
        portalParticipantClient.as(orgMember.get().getUsername(), Option.some(orgMember.get().getPassword()));
        portalParticipantClient.removeParticipantsOnPortal(deletingUser.get().getUsername(), requestKey);

        // Only deletingUser was shared as an individual participant, so zero is expected;
        // organizations are not counted in this list.
        Assert.assertThat("Since the only participant has been removed, expect no participants", getParticipants(requestKey).size(), Matchers.is(0));
    }

    /**
     * Logs in as admin on each call because the participants client keeps whatever user was last
     * set.
     */
    private List<String> getParticipants(String requestKey) {
        requestParticipantsClient.as(admin.get().getUsername(), Option.some(admin.get().getPassword()));
        return requestParticipantsClient.getRequestParticipants(requestKey);
    }

    /**
     * Shares with both organizations and deletingUser as the given user; the last, empty list is
     * passed as is.
     */
    private CustomerRequestDTO createRequestAndShareToOrgAndParticipant(UserFixture user){
        CustomerRequestDTO request = createRequest(user);
        // Uses the requestKey field that createRequest has just set.
        shareParticipantsClient.shareRequest(user, requestKey, Lists.newArrayList(organization,deletingOrganization), Lists.newArrayList(deletingUser), Lists.newArrayList());

        return request;
    }

    /**
     * Creates a Get IT Help request with a fixed summary and description and no extra fields, then
     * records its key and id in the shared fields.
     */
    private CustomerRequestDTO createRequest(UserFixture creator){
        customerRequestClient.loginAs(creator.get().getUsername(), creator.get().getPassword());
        CustomerRequestDTO request = customerRequestClient.createRequest(project.get().getServiceDeskId(), requestTypeId(), "Summary", Option.some("Description"), CopyOnWriteMap.newHashMap());
        requestKey = request.getIssueKey();
        requestId = request.getIssueId();
        return request;
    }

    private long requestTypeId() {
        return project.get().requestType(RequestType.GET_IT_HELP.getName()).getId();
    }

    /**
     * Posts the comment as the user, then lists the request's comments and returns the first whose
     * body equals the text exactly. It returns null when none matches, and if the same text was
     * posted twice the earliest match is returned.
     */
    private Comment addComment(UserFixture user, String issueKey, String commentContent) {
        customerRequestClient.loginAs(user.get().getUsername());

        customerRequestClient.commentRequest(issueKey, commentContent, true);

        return commentClient.getComments(issueKey).body.getComments().stream()
                .filter(comment -> commentContent.equals(comment.body)).findFirst().orElse(null);
    }

    /**
     * Attaches a text file from the test classpath to the request identified by the long value
     * passed in, acting as the given user.
     */
    private Attachment addAttachment(UserFixture user, SDProjectFixture project, long requestKey) throws URISyntaxException {
        // The resource URL is converted to a URI first so the File is built from a file system
        // path; URISyntaxException propagates to the test.
        File fileToAttach = new File(
                ClassLoaderUtils.getResource("com/atlassian/servicedesk/test/avatar/test-text-file.txt", getClass()).toURI()
        );
        attachmentClient.as(user.get().getUsername());

        Attachment addedAttachment = attachmentClient.addAttachmentToIssue(
                project.get().getServiceDeskId(),
                requestKey,
                fileToAttach,
                true,
                Option.none()
        );

        return addedAttachment;
    }

    /**
     * Performs the transition as orgMember with an empty comment, then returns the status read
     * back afterwards, not a value from the transition response.
     */
    private String transitionRequest(String requestKey, int transitionId) {
        customerPortalTransitionClient.asUser(orgMember.get());
        customerPortalTransitionClient.doTransition(new CustomerTransitionRequest(requestKey, transitionId, ""));
        return getRequestStatus(requestKey);
    }

    private String getRequestStatus(String requestKey) {
        // The request payload is an untyped map; its currentStatus entry is itself a map whose
        // status key holds the status name, for example Resolved.
        Map<String, String> currentStatus = (Map) customerRequestClient.getRequest(requestKey).get("currentStatus");
        return currentStatus.get("status");
    }

    /**
     * Sets the customer-active property to "true" or "false" on the given transition. It also sets
     * the resolution property only when a resolution id is supplied.
     */
    private void configureCustomerTransition(Boolean active, int transitionId, String resolutionId) {
        // Relies on the project's generated workflow name, which includes the project key; a
        // different naming would target a workflow that does not exist.
        String workflowName = "JIRA Service Desk IT Support Workflow generated for Project " + project.get().getProjectKey();

        workflowTransitionConfigClient.asUser(admin.get());
        workflowTransitionConfigClient.setProperty(workflowName, transitionId, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, active.toString());
        if (resolutionId != null) {
            workflowTransitionConfigClient.setProperty(workflowName, transitionId, META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION, resolutionId);
        }
    }

    /**
     * Removes by organization id, while callers verify removal by organization name.
     */
    private void removeOrganizationFromRequest(String requestKey, CustomerOrganizationFixture deletingOrg) {
        shareParticipantsClient.asUser(orgMember.get());
        shareParticipantsClient.removeOrganization(requestKey, new RemoveOrganizationRequest((deletingOrg.get().getOrgId())));
    }

    /**
     * Looks up the custom field id that holds organizations, then reads that field from the issue
     * as admin. It deserializes the field as a list of organization responses and maps each to its
     * name.
     */
    private List<String> getOrganizationsFromRequest(String requestKey) {
        final String orgFieldId = organizationSetupClient.loginAs(admin.get().getUsername()).getCustomFieldId();
        List<CustomerOrganizationRestResponse> organizationRestResponses = issueClient.loginAs(admin.get().getUsername(), admin.get().getPassword())
                .get(requestKey)
                .fields
                .get(orgFieldId, CustomerOrganizationRestResponse.TYPE_REFERENCE_FOR_LIST());

        return organizationRestResponses.stream().map(CustomerOrganizationRestResponse::getName).collect(Collectors.toList());
    }

    /**
     * Subscribes as orgMember and returns the re-read state, so a true result means the server
     * reports the subscription.
     */
    private boolean subscribeToRequest(String requestId) {
        notificationSubscriptionClient.asUser(orgMember.get());
        notificationSubscriptionClient.subscribe(requestId);

        return isSubscribedToRequest(requestId);
    }

    private boolean unsubscribeFromRequest(String requestId) {
        notificationSubscriptionClient.asUser(orgMember.get());
        notificationSubscriptionClient.unsubscribe(requestId);

        return isSubscribedToRequest(requestId);
    }

    /**
     * Takes the right-hand value of the returned result and casts it to Boolean.
     */
    private boolean isSubscribedToRequest(String requestId) {
        notificationSubscriptionClient.asUser(orgMember.get());
        return (Boolean) notificationSubscriptionClient.isSubscribed(requestId).right().get();
    }

    /**
     * Fetches the issue with transitions expanded as the given user and returns the first
     * transition whose name matches, ignoring case. For example, "resolve this issue" matches
     * "Resolve this issue".
     */
    private int getTransitionId(UserFixture requestCreator, String requestKey, String transitionName) {
        Issue issue = issuesControl
                .loginAs(requestCreator.get().getUsername(), requestCreator.get().getPassword())
                .getIssue(requestKey, Issue.Expand.transitions);
        for (IssueTransitionsMeta.Transition transition : issue.transitions){
            if (transitionName.equalsIgnoreCase(transition.name)) {
                return transition.id;
            }
        }
        // No matching transition available to this user for the request's current status ends the
        // test with this exception.
        throw new NoSuchElementException(String.format("No transition named %s", transitionName));
    }
}
