/*
 * Helpers for approval integration tests that work through a Service Desk backdoor and a mail
 * reader. Requests are created through the customer request client, and approvers are written into
 * a custom field that is looked up by its name. Approval mail is pulled from the mail support and
 * parsed as HTML. Custom field ids arrive as text, and the issue update call takes the number
 * after the underscore. The two collaborators are fixed at construction and shared by every
 * helper, and the class holds no other state.
 */
package it.com.tormevex.servicedesk.webdriver.approvals;

import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.beans.CustomFieldResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ScreenResponse;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.util.MailSupport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.jsoup.nodes.Document;
import org.junit.Assert;

import static com.atlassian.fugue.Option.none;
import static com.atlassian.fugue.Option.option;
import static com.atlassian.fugue.Option.some;
import static java.lang.String.format;
import static java.util.stream.Collectors.toList;

@SuppressWarnings("OptionalUsedAsFieldOrParameterType")
public class ApprovalsIntegrationTestSupport
{

    private final ServiceDeskBackdoor backdoor;
    private final MailSupport mailSupport;

    public ApprovalsIntegrationTestSupport(final ServiceDeskBackdoor backdoor, final MailSupport mailSupport)
    {
        this.backdoor = backdoor;
        this.mailSupport = mailSupport;
    }

    /**
     * Creates a request as the given user in the project's service desk, finding the request type
     * by name and using the fixed description "description". The returned map must hold issueKey
     * and a numeric issueId, or Long.valueOf throws. Math.toIntExact throws if the request type id
     * does not fit in an int.
     */
    public CreateApprovalRequestResponse createRequestWithApprovers(final String creatorUsername, final Option<String> creatorPassword,
      final ProjectResponse project,
      final String summary, final String requestTypeName, final Map<String, Object> additionalFields)
    {

        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.as(creatorUsername, creatorPassword);

        @SuppressWarnings("unchecked")
        Map<String, String> response = customerRequestClient.createRequest(
          project.getServiceDeskId().intValue(),
          Math.toIntExact(getRequestTypeByName(project, requestTypeName).getId()),
          summary,
          some("description"),
          additionalFields);
        return new CreateApprovalRequestResponse(response.get("issueKey"), Long.valueOf(response.get("issueId")).longValue());
    }

    /**
     * Sets both fields in a single issue update, and each username becomes a reference by name.
     */
    public void addApproversToRequest(ApproverField approverCustomField, String issueKey, List<String> approvers)
    {
        IssueUpdateRequest issueUpdateRequest = new IssueUpdateRequest();
        IssueFields issueFields = new IssueFields();

        List<ResourceRef> values = approvers.stream()
          .map(ResourceRef::withName)
          .collect(toList());

        // The same users are set both as request participants and as approvers
        issueFields.customField(getParticipantsFieldId(), values);

        // The update takes the numeric id, so customfield_10500 is passed as 10500.
        issueFields.customField(approverCustomField.getCustomFieldIdAsLong(), values);
        backdoor.issueClient().update(issueKey, issueUpdateRequest.fields(issueFields));
    }

    /**
     * Returns the first mail to the fixed test recipient whose subject contains "to approve", as
     * parsed HTML. It returns none when there is no mail at all or when no subject matches.
     */
    public Option<Document> getApprovalNotification()
    {
        // Flushing first sends any queued mail, so a notification raised just before this call can
        // be found.
        mailSupport.flushQueue();

        List<MimeMessage> messagesForRonald = mailSupport.getMessagesForEmail("ronald@example.com");

        if (messagesForRonald.isEmpty()) {
            return none();
        }

        Optional<Document> messageOptional = messagesForRonald.stream()
          .filter(message -> {
              try {
                  return message.getSubject().contains("to approve");
              } catch (MessagingException e) {
                  // The lambda cannot throw the checked MessagingException, so it is rethrown
                  // unchecked and ends the stream.
                  throw new RuntimeException(e);
              }
          })
          .map(mailSupport::getHtmlMailContent)
          .findFirst();

        return toOption(messageOptional);
    }

    /**
     * Builds the additional-fields map for request creation, mapping the Approvers field id to one
     * {name: username} object per argument, in order. For example, ronald and patricia give {id:
     * [{name: ronald}, {name: patricia}]}. Fails the test if the Approvers field does not exist.
     */
    public Map<String, Object> createFieldsMapWithApproversValue(String... approverUserNames)
    {
        Option<ApproverField> approversCustomFieldOpt = getApproversCustomField();
        Assert.assertTrue("Expected Approver custom field had to be created", approversCustomFieldOpt.isDefined());
        ApproverField approverCustomField = approversCustomFieldOpt.get();

        List<Map<String, String>> approverObjectsList = Arrays.asList(approverUserNames).stream()
          .map(username -> ImmutableMap.of("name", username))
          .collect(toList());

        return ImmutableMap.of(approverCustomField.getCustomFieldId(), approverObjectsList);
    }

    /**
     * Overload taking a test user; the password is wrapped with option, so a null password becomes
     * none.
     */
    public CreateApprovalRequestResponse createRequestWithApprovers(final UserWithRoles creator, final ProjectResponse project,
      final String summary,
      final String requestTypeName, final Map<String, Object> additionalFields)
    {
        return createRequestWithApprovers(creator.getUsername(), option(creator.getPassword()), project, summary, requestTypeName, additionalFields);
    }

    /**
     * Only builds the expected workflow name from the project key; it does not check that such a
     * workflow exists.
     */
    public String getIncidentWorkflow(ProjectResponse project)
    {
        return format("JIRA Service Desk IT Support Workflow generated for Project %s", project.getProjectKey());
    }

    /**
     * Creates a request as admin with the summary repeated as the description and no extra fields,
     * and returns only the issue key.
     */
    public String createRequest(final ProjectResponse project, final String summary, final String requestTypeName)
    {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.asAdmin();

        @SuppressWarnings("unchecked")
        Map<String, String> response = customerRequestClient.createRequest(
          project.getServiceDeskId().intValue(),
          Math.toIntExact(getRequestTypeByName(project, requestTypeName).getId()),
          summary,
          some(summary),
          new HashMap<>());
        return response.get("issueKey");
    }

    /**
     * Picks the first request type whose name equals the given one exactly, with case counting.
     * Throws a RuntimeException naming the type when none matches.
     */
    public RequestTypeResponse getRequestTypeByName(final ProjectResponse project, final String name)
    {
        return project.getRequestTypeResponses().stream()
          .filter(requestType -> requestType.getName().equals(name))
          .findFirst()
          .orElseThrow(() -> new RuntimeException(format("No request type by name %s", name)));
    }

    /**
     * Associates the field with the project and adds it to the first screen in the project's
     * screen list, so an empty list throws. Returns a new ApproverField with the same id and name.
     */
    public ApproverField addApproversCFToProject(ProjectResponse project, ApproverField approverField)
    {
        String customFieldId = approverField.getCustomFieldId();
        String fieldName = approverField.getName();

        backdoor.fieldConfiguration().associateCustomFieldWithProject(customFieldId, project.getProjectKey());
        backdoor.sdScreensClient().addFieldToScreen(project.getScreenResponses().get(0).getId(), customFieldId);
        return new ApproverField(customFieldId, fieldName);
    }

    /**
     * Scans all custom fields in order and returns the first one named exactly Approvers, or none
     * when it is absent.
     */
    public Option<ApproverField> getApproversCustomField()
    {
        String approversFieldName = "Approvers";
        Iterable<CustomFieldResponse> fields = backdoor.customFields().getCustomFields();

        for(CustomFieldResponse field : fields) {
            if (approversFieldName.equals(field.name)) {
                return some(new ApproverField(field.id, field.name));
            }
        }

        return none();
    }

    /**
     * Fetches the custom fields on every call, so get() throws NoSuchElementException when no
     * field is named Request participants. The result is the number after the first underscore of
     * that field's id.
     */
    private long getParticipantsFieldId()
    {
        String id = backdoor.customFields().getCustomFields().stream()
          .filter(field -> field.getName().equals("Request participants")).findFirst().get().id;

        return Long.valueOf(id.split("_")[1]).longValue();
    }

    /**
     * Holds the issue key and numeric id of a created request, both taken from the create response
     * map.
     */
    public static class CreateApprovalRequestResponse
    {
        private final String issueKey;
        private final long issueId;

        public CreateApprovalRequestResponse(final String issueKey, final long issueId)
        {
            this.issueKey = issueKey;
            this.issueId = issueId;
        }

        public String getIssueKey()
        {
            return issueKey;
        }

        public long getIssueId()
        {
            return issueId;
        }
    }

    /**
     * Bridges java.util.Optional to fugue Option: a present value gives some, and an empty one
     * gives option(null), which is none.
     */
    public static <T> Option<T> toOption(final Optional<T> optional)
    {
        return option(optional.orElse(null));
    }
}
