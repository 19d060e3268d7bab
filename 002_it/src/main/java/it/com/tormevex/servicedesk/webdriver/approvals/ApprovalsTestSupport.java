/*
 * Helpers for approval web tests that drive the instance through the service desk backdoor, read
 * outgoing mail through MailSupport and steer the browser through the tested product. Setup
 * methods look up or attach the Approvers custom field, create requests as admin and write
 * approvers onto issues. The notification path flushes the mail queue, finds the approval mail,
 * and follows its approval link into the customer portal, logging in on the way. Field and request
 * type lookups go by exact name, and failed lookups end in exceptions or empty options.
 */
package it.com.tormevex.servicedesk.webdriver.approvals;

import com.atlassian.fugue.Option;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.beans.CustomFieldResponse;
import com.atlassian.pocketknife.api.version.SoftwareVersion;
import com.atlassian.pocketknife.api.version.VersionKit;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ScreenResponse;
import com.atlassian.servicedesk.portal.CustomerLoginPage;
import com.atlassian.servicedesk.portal.RequestDetailsPage;
import com.google.common.collect.Lists;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.util.MailSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.test.util.AssertionErrors;

public class ApprovalsTestSupport {
    private final ServiceDeskBackdoor backdoor;
    private final MailSupport mailSupport;
    private final JiraTestedProduct product;

    public ApprovalsTestSupport(ServiceDeskBackdoor backdoor, MailSupport mailSupport, JiraTestedProduct product) {
        this.backdoor = backdoor;
        this.mailSupport = mailSupport;
        this.product = product;
    }

    /**
     * Writes the same user list into both the request participants field and the given approver
     * field in one update, so every approver is also a participant; an empty list sends empty
     * values for both fields.
     */
    public void addApproversToRequest(ApproverField approverCustomField, String issueKey, List<String> approvers) {
        IssueUpdateRequest issueUpdateRequest = new IssueUpdateRequest();
        IssueFields issueFields = new IssueFields();
        List<ResourceRef> values = approvers.stream().map(userName -> ResourceRef.withName(userName)).collect(Collectors.toList());
        issueFields.customField(getParticipantsFieldId(), values);
        issueFields.customField(approverCustomField.getCustomFieldIdAsLong(), values);
        backdoor.issueClient().update(issueKey, issueUpdateRequest.fields(issueFields));
    }

    /**
     * Creates the request as admin with a fixed description and passes the approvers map straight
     * to the client; returns the issueKey entry of the response map, or null if it is absent.
     */
    public String createRequestWithApprovers(ProjectResponse project, String summary, String requestTypeName, Map<String, Object> approvers) {
        final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.asAdmin();
        // Both ids are narrowed to int; Math.toIntExact throws ArithmeticException if the request
        // type id exceeds the int range, and an unknown request type name fails inside
        // getRequestTypeByName.
        @SuppressWarnings("unchecked")
        final Map<String, String> response = customerRequestClient.createRequest(project.getServiceDeskId().intValue(), Math.toIntExact(getRequestTypeByName(project, requestTypeName).getId()), summary, Option.some("description"), approvers);
        return response.get("issueKey");
    }

    public Option<Document> getApprovalNotification() {
        // Flushing first makes queued notifications visible to getMessagesForEmail, so a mail sent
        // just before this call can still be found.
        mailSupport.flushQueue();
        final List<MimeMessage> messagesForRonald = mailSupport.getMessagesForEmail("ronald@example.com");
        if (messagesForRonald.isEmpty()) {
            return Option.none();
        }
        // Takes the first message whose subject contains "to approve" and parses its HTML body; a
        // MessagingException while reading a subject is rethrown unchecked because the lambda
        // cannot throw checked exceptions.
        final Optional<Document> messageOptional = messagesForRonald.stream()
                .filter(message -> {
                            try {
                                return message.getSubject().contains("to approve");
                            } catch (MessagingException e) {
                                throw new RuntimeException(e);
                            }
                        }
                ).map(mailSupport::getHtmlMailContent)
                .findFirst();
        return toOption(messageOptional);
    }

    /**
     * An empty Optional becomes null and then Option.none(); a present value becomes Option.some
     * of that value.
     */
    public static <T> Option<T> toOption(Optional<T> optional) {
        return Option.option(optional.orElse(null));
    }

    public String getIncidentWorkflow(ProjectResponse project) {
        // Expected workflow name for the project, e.g. project key SD gives a name ending in "for
        // Project SD".
        return String.format("JIRA Service Desk IT Support Workflow generated for Project %s", project.getProjectKey());
    }

    public String createRequest(ProjectResponse project, String summary, String requestTypeName) {
        final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.asAdmin();
        // Unlike createRequestWithApprovers, the summary doubles as the description and an empty
        // approvers map is sent.
        @SuppressWarnings("unchecked")
        final Map<String, String> response = customerRequestClient.createRequest(project.getServiceDeskId().intValue(), Math.toIntExact(getRequestTypeByName(project, requestTypeName).getId()), summary, Option.some(summary), new HashMap<>());
        return response.get("issueKey");
    }

    public RequestTypeResponse getRequestTypeByName(ProjectResponse project, String name) {
        // Exact, case-sensitive match on the name; the first match wins if names repeat, and no
        // match throws a RuntimeException naming the missing type.
        return project.getRequestTypeResponses().stream()
                .filter(requestType -> requestType.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("No request type by name %s", name)));
    }

    public ApproverField addApproversCFToProject(ProjectResponse project, ApproverField approverField) {
        String customFieldId = approverField.getCustomFieldId();
        String fieldName = approverField.getName();
        // Associates the field with the project, then adds it to the project's first screen; a
        // project with no screens makes get(0) throw.
        backdoor.fieldConfiguration().associateCustomFieldWithProject(customFieldId, project.getProjectKey());
        backdoor.sdScreensClient().addFieldToScreen(project.getScreenResponses().get(0).getId(), customFieldId);
        // Returns a new ApproverField with the same id and name rather than the argument itself.
        return new ApproverField(customFieldId, fieldName);
    }

    public Option<ApproverField> getApproversCustomField() {
        final String approversFieldName = "Approvers";
        final List<CustomFieldResponse> fields = backdoor.customFields().getCustomFields();
        // Linear scan for the first field named exactly Approvers; if none is found, the result is
        // Option.none().
        for (CustomFieldResponse field : fields) {
            if (approversFieldName.equals(field.name)) {
                return Option.some(new ApproverField(field.id, field.name));
            }
        }
        return Option.none();
    }

    public RequestDetailsPage followNotificationLinkToPortal() {
        // Cookies are cleared first so the link opens without a session and the customer login
        // page can be bound.
        logoutExistingUser();
        final Option<Document> approveNotificationOption = getApprovalNotification();
        AssertionErrors.assertTrue("Expected approval notification to be delivered to ronald", approveNotificationOption.isDefined());
        final Document notification = approveNotificationOption.get();
        // The link element carries the portal id and issue key as data attributes; these go to
        // login so the bound RequestDetailsPage targets that request.
        final Element approvalLink = notification.getElementById("approval-link");
        final String href = approvalLink.attr("href");
        final String portalId = approvalLink.attr("data-portal-id");
        final String issueKey = approvalLink.attr("data-issue-key");

        product.getTester().getDriver().navigate().to(href);
        final CustomerLoginPage loginPage = product.getPageBinder().bind(CustomerLoginPage.class);
        return loginPage.login("ronald", "ronald", RequestDetailsPage.class, Lists.newArrayList(portalId, issueKey));
    }

    public boolean isApprovalsCapableJira() {
        final String property = backdoor.applicationProperties().getString("jira.version");
        final SoftwareVersion thisVersion = VersionKit.parse(property);
        // Versions containing OD are compared against an OD-suffixed threshold and all others
        // against a snapshot threshold, both by VersionKit ordering.
        if (property.contains("OD")) {
            final SoftwareVersion targetVersion = VersionKit.parse("7.2.0-OD-01-013");
            return thisVersion.isGreaterThanOrEqualTo(targetVersion);
        } else {
            final SoftwareVersion targetVersion = VersionKit.parse("7.2.0-SNAPSHOT");
            return thisVersion.isGreaterThanOrEqualTo(targetVersion);
        }
    }

    private void logoutExistingUser() {
        product.getTester().getDriver().manage().deleteAllCookies();
    }

    /**
     * Parses the number after the first underscore of the field id, e.g. customfield_10500 gives
     * 10500; a missing "Request participants" field makes get() throw NoSuchElementException.
     */
    private long getParticipantsFieldId() {
        final String id = backdoor.customFields()
                .getCustomFields().stream()
                .filter(field -> field.getName().equals("Request participants"))
                .findFirst().get().id;
        return Long.valueOf(id.split("_")[1]);
    }
}
