/*
 * Sets up data and reads outgoing mail for approval integration tests, through a backdoor client
 * and mail support that are shared by every method of an instance. Requests are raised as a given
 * customer on a project's request type, chosen by name. Approvers can be set in two ways: as an
 * additional field map at creation, built by createFieldsMapWithApproversValue, or as a later
 * issue update that also fills Request participants. Custom fields are found by display name, and
 * the full custom field list is fetched again on each lookup. Mail is flushed before it is read,
 * so queued notifications can be inspected.
 */
package it.com.tormevex.servicedesk.webdriver.approvals;

import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.beans.CustomFieldResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ScreenResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.ImmutableMap;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.util.MailSupport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.jsoup.nodes.Document;
import org.junit.Assert;

/**
 * Common code for setting up Approvals tests
 */
public class ApprovalsIntegrationTestSupport {
    /**
     * Carries every server-side call: issue updates, customer request creation, field
     * configuration, screens and custom field listing.
     */
    private final ServiceDeskBackdoor backdoor;
    /**
     * Used only by getApprovalNotification.
     */
    private final MailSupport mailSupport;

    public ApprovalsIntegrationTestSupport(ServiceDeskBackdoor backdoor, MailSupport mailSupport) {
        this.backdoor = backdoor;
        this.mailSupport = mailSupport;
    }

    /**
     * Sends a single issue update that puts the same list of username references into both the
     * Request participants field and the given approver field, so each approver also becomes a
     * participant. The participants field id is looked up on every call, and the call fails if
     * that field is missing.
     */
    public void addApproversToRequest(ApproverField approverCustomField, String issueKey, List<String> approvers) {
        IssueUpdateRequest issueUpdateRequest = new IssueUpdateRequest();

        IssueFields issueFields = new IssueFields();
        // ResourceRef::withName turns each username into a name reference, which is the form both
        // user-picker fields are given here.
        List<ResourceRef> values = approvers.stream().map(ResourceRef::withName).collect(Collectors.toList());

        //Add to participants list
        issueFields.customField(getParticipantsFieldId(), values);
        //Add approvers field to issue
        issueFields.customField(approverCustomField.getCustomFieldIdAsLong(), values);

        // Nothing reaches the server until this call, when the filled fields are attached to the
        // update request and sent.
        backdoor.issueClient().update(issueKey, issueUpdateRequest.fields(issueFields));
    }

    /**
     * Builds the additionalFields value for createRequestWithApprovers: the Approvers field id
     * mapped to a list of single-entry name maps. For example, ("a", "b") gives {approversId:
     * [{name=a}, {name=b}]}, and no arguments give an empty list. The result is immutable.
     */
    public Map<String, Object> createFieldsMapWithApproversValue(String... approverUserNames) {
        Option<ApproverField> approversCustomFieldOpt = getApproversCustomField();

        // Fails the calling test at this point, rather than later with a bare exception from
        // get(), when no Approvers field exists.
        Assert.assertTrue("Expected Approver custom field had to be created", approversCustomFieldOpt.isDefined());

        ApproverField approverCustomField = approversCustomFieldOpt.get();

        List<Map<String, String>> approverObjectsList = Arrays.stream(approverUserNames)
                .map(username -> ImmutableMap.of("name", username))
                .collect(Collectors.toList());

        return ImmutableMap.of(approverCustomField.getCustomFieldId(), approverObjectsList);
    }

    /**
     * Unpacks the credentials of a UserWithRoles and delegates to the username/password overload.
     */
    public CreateApprovalRequestResponse createRequestWithApprovers(UserWithRoles creator,
                                                                    ProjectResponse project,
                                                                    String summary,
                                                                    String requestTypeName,
                                                                    Map<String, Object> additionalFields) {
        return createRequestWithApprovers(creator.getUsername(),
                creator.getPassword(),
                project,
                summary,
                requestTypeName,
                additionalFields);
    }

    /**
     * Same delegation for a UserResponse, so both user types reach the same creation path.
     */
    public CreateApprovalRequestResponse createRequestWithApprovers(UserResponse creator,
                                                                    ProjectResponse project,
                                                                    String summary,
                                                                    String requestTypeName,
                                                                    Map<String, Object> additionalFields) {
        return createRequestWithApprovers(creator.getUsername(),
                creator.getPassword(),
                project,
                summary,
                requestTypeName,
                additionalFields);
    }

    /**
     * The creator is logged in before the request is created, so the request is raised as that
     * customer. The request type id comes from getRequestTypeByName, which throws if the name is
     * absent. The description is always the literal "description", and only the key and numeric id
     * are kept from the response.
     */
    public CreateApprovalRequestResponse createRequestWithApprovers(String creatorUsername,
                                                                    String creatorPassword,
                                                                    ProjectResponse project,
                                                                    String summary,
                                                                    String requestTypeName,
                                                                    Map<String, Object> additionalFields) {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.loginAs(creatorUsername, creatorPassword);

        CustomerRequestDTO response = customerRequestClient.createRequest(project.getServiceDeskId(),
                getRequestTypeByName(project, requestTypeName).getId(),
                summary,
                Option.some("description"),
                additionalFields);

        return new CreateApprovalRequestResponse(response.getIssueKey(), response.getIssueId());
    }

    /**
     * Returns the parsed HTML of the first mail to the user's address whose subject contains "to
     * approve". It returns none if the user has no mail or no subject matches.
     */
    public Option<Document> getApprovalNotification(UserResponse user) {
        // Flushes queued outgoing mail before reading, so notifications sent by earlier steps are
        // included.
        mailSupport.flushQueue();
        List<MimeMessage> messagesForRonald = mailSupport.getMessagesForEmail(user.getEmail());

        if (messagesForRonald.isEmpty())
            return Option.none();

        Optional<Document> messageOptional = messagesForRonald.stream()
                .filter(m -> {
                    try {
                        return m.getSubject().contains("to approve");
                    } catch (MessagingException e) {
                        // A subject that cannot be read is rethrown unchecked, because the stream
                        // lambda cannot throw a checked exception. This ends the search instead of
                        // skipping that message.
                        throw new RuntimeException(e);
                    }
                })
                .map(mailSupport::getHtmlMailContent)
                .findFirst();

        return toOption(messageOptional);
    }

    public String getIncidentWorkflow(ProjectResponse project) {
        // Derives the workflow name from the project key; for example, key ABC gives "JIRA Service
        // Desk IT Support Workflow generated for Project ABC".
        return String.format("JIRA Service Desk IT Support Workflow generated for Project %s", project.getProjectKey());
    }

    /**
     * Raises a request with no extra fields, so no approvers are set at creation;
     * addApproversToRequest can set them afterwards.
     */
    public CreateApprovalRequestResponse createRequest(String creatorUsername,
                                                       String creatorPassword,
                                                       ProjectResponse project,
                                                       String summary,
                                                       String requestTypeName) {
        return createRequestWithApprovers(creatorUsername,
                creatorPassword,
                project,
                summary,
                requestTypeName,
                new HashMap<>());
    }

    /**
     * Matches the request type name exactly and case-sensitively. The first match wins on
     * duplicates, and a RuntimeException naming the type is thrown when nothing matches.
     */
    public RequestTypeResponse getRequestTypeByName(ProjectResponse project, String name) {
        return project.getRequestTypeResponses().stream()
                .filter(requestType -> requestType.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("No request type by name %s", name)));
    }

    /**
     * Associates the field with the project and adds it to the project's first screen, so the
     * field is available on its requests. Index 0 fails if the project has no screens. A new
     * ApproverField with the same id and name is returned.
     */
    public ApproverField addApproversCFToProject(ProjectResponse project, ApproverField approverField) {
        String customFieldId = approverField.getCustomFieldId();
        String fieldName = approverField.getName();

        backdoor.fieldConfiguration().associateCustomFieldWithProject(customFieldId, project.getProjectKey());
        backdoor.sdScreensClient().addFieldToScreen(project.getScreenResponses().get(0).getId(), customFieldId);
        return new ApproverField(customFieldId, fieldName);
    }

    /**
     * Scans all custom fields for the exact name "Approvers" and wraps the first match. It returns
     * none if no field has that name.
     */
    public Option<ApproverField> getApproversCustomField() {
        String approversFieldName = "Approvers";
        List<CustomFieldResponse> fields = backdoor.customFields().getCustomFields();

        for (CustomFieldResponse field : fields) {
            if (approversFieldName.equals(field.name)) {
                return Option.some(new ApproverField(field.id, field.name));
            }
        }
        return Option.none();
    }

    /**
     * Finds the Request participants field and returns the numeric part of its id. get() throws if
     * the field is absent. The id is split on underscores and element 1 is parsed, so
     * "customfield_10100" gives 10100.
     */
    private long getParticipantsFieldId() {
        String id = backdoor.customFields().getCustomFields().stream()
                .filter(field -> field.getName().equals("Request participants"))
                .findFirst()
                .get().id;
        return Long.valueOf(id.split("_")[1]);
    }

    /**
     * Converts an empty Optional to none by passing null into Option.option.
     */
    public static <T> Option<T> toOption(Optional<T> optional) {
        return Option.option(optional.orElse(null));
    }

    /**
     * Holds only the key and numeric id of a created request.
     */
    public static class CreateApprovalRequestResponse {
        private final String issueKey;
        private final long issueId;

        public CreateApprovalRequestResponse(String issueKey, long issueId) {
            this.issueKey = issueKey;
            this.issueId = issueId;
        }

        public String getIssueKey() {
            return issueKey;
        }

        public long getIssueId() {
            return issueId;
        }
    }
}
