// Page object (own code): a request's details page in the customer portal: summary, status, activity, participants and actions.
package com.atlassian.servicedesk.portal;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.servicedesk.customer.allreqfilter.AllRequestFilterPage;
import com.atlassian.servicedesk.pageobjects.Portals;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;
import scala.Option;

import java.util.List;

public class RequestDetailsPage extends AbstractJiraPage {
    /**
     * The portal id and issueKey together make up the URL; the portal id is also resolved through
     * Portals.path.
     */
    private final String portalId;
    private final String issueKey;

    /**
     * The page binder fills in this field. activityHasText, getComments and addComment all read
     * the activity area through it.
     */
    @ElementBy(cssSelector = ".cv-request-activity")
    public PageElement activityStream;

    public RequestDetailsPage(String portalId, String issueKey) {
        this.portalId = portalId;
        this.issueKey = issueKey;
    }

    public RequestDetailsPage(List<?> portalIdAndIssueKey) {
        // The first element is the portal id and the second is the issue key. String.valueOf means
        // numbers are accepted too. A list with fewer than two elements throws from get.
        this(String.valueOf(portalIdAndIssueKey.get(0)), String.valueOf(portalIdAndIssueKey.get(1)));
    }

    @Override
    public String getUrl() {
        // For example, portal "1" and key "HELP-5" give "/servicedesk/customer/portal/1/HELP-5".
        return Portals.path(portalId) + "/" + issueKey;
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.cssSelector(".cv-request-details")).timed().isPresent();
    }

    public String getSummaryText() {
        return elementFinder.find(By.cssSelector(".cv-request-summary, #summary-val")).getText();
    }

    public String getStatus() {
        return elementFinder.find(By.cssSelector(".cv-request-status")).getText();
    }

    public Option<String> getStatusClassName() {
        PageElement status = elementFinder.find(By.cssSelector(".cv-request-status .aui-lozenge"));
        // Empty when there is no lozenge. Otherwise it holds the whole class attribute, with every
        // class the lozenge carries.
        return status.isPresent() ? Option.apply(status.getAttribute("class")) : Option.<String>empty();
    }

    public scala.collection.immutable.List<String> getBreadcrumbItems() {
        // Returned as a Scala list for callers that compare with one, as getPeopleInvolved also
        // is.
        return TextList.of(elementFinder.findAll(By.cssSelector(".cv-breadcrumbs li"))).asScala();
    }

    public boolean activityHasText(String text) {
        Poller.waitUntilTrue(activityStream.timed().isVisible());
        // Only visibility is waited for. The text check itself reads the stream once, at that
        // moment.
        return activityStream.getText().contains(text);
    }

    public TextList getComments() {
        // Searched only inside the activity area, so comment texts come back trimmed and in their
        // order there.
        return TextList.of(activityStream.findAll(By.cssSelector(".activity-item.comment .content")));
    }

    public void addComment(String comment) {
        // The field is clicked before typing. The call then returns only after the new text has
        // appeared in the activity stream, which confirms the post.
        elementFinder.find(By.id("comment-on-request")).click();
        elementFinder.find(By.id("comment-on-request")).type(comment);
        elementFinder.find(By.cssSelector(".js-comment-submit, #comment-on-request-submit")).click();
        Poller.waitUntilTrue(activityStream.timed().hasText(comment));
    }

    public TextList getParticipants() {
        // Usernames are read from either participant marker, while getPeopleInvolved reads the
        // display names instead.
        return TextList.of(elementFinder.findAll(By.cssSelector(".cv-participants .participant-username, .cv-participants [data-username]")));
    }

    public scala.collection.immutable.List<String> getPeopleInvolved() {
        return TextList.of(elementFinder.findAll(By.cssSelector(".cv-participants .participant-name"))).asScala();
    }

    public AddParticipantsDialog openAddParticipantsDialog() {
        elementFinder.find(By.cssSelector(".js-add-participants")).click();
        return pageBinder.bind(AddParticipantsDialog.class);
    }

    public AddPeopleDialog openAddPeopleDialog() {
        // The same link as openAddParticipantsDialog, but the dialog is bound as AddPeopleDialog.
        elementFinder.find(By.cssSelector(".js-add-participants")).click();
        return pageBinder.bind(AddPeopleDialog.class);
    }

    public List<PageElement> getRequestActions() {
        return elementFinder.findAll(By.cssSelector(".cv-request-actions a"));
    }

    public void performTransition(String transition, String comment) {
        // The transition link is matched by its exact normalised text. The comment goes into the
        // dialog's textarea, and the dialog closing confirms the transition.
        elementFinder.find(By.xpath("//*[contains(@class,'cv-request-actions')]//a[normalize-space(.)='" + transition + "']")).click();
        PageElement dialog = elementFinder.find(By.cssSelector(".cv-transition-dialog"));
        dialog.find(By.tagName("textarea")).type(comment);
        dialog.find(By.cssSelector("button[type='submit'], .aui-button-primary")).click();
        Poller.waitUntilFalse(dialog.timed().isVisible());
    }

    public void approve() {
        elementFinder.find(By.cssSelector(".js-approval-approve")).click();
        // The call returns once a decision element is present; otherwise the poll times out.
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector(".cv-approval-decision")).timed().isPresent());
    }

    /** Stops participating in the request, which goes back to "My requests". */
    public MyRequestsPage leaveRequest() {
        elementFinder.find(By.cssSelector(".js-leave-request")).click();
        return pageBinder.bind(MyRequestsPage.class);
    }

    public AllRequestFilterPage goToMyRequests() {
        elementFinder.find(By.cssSelector(".js-requests-nav, a[href$='/user/requests']")).click();
        return pageBinder.bind(AllRequestFilterPage.class);
    }

    public <T> T goToReferenceIssue(Class<T> pageClass) {
        // The reference link's href is loaded directly with the driver instead of clicking the
        // link. The given class is then bound with no arguments.
        driver.get(elementFinder.find(By.cssSelector(".cv-request-reference a, a.js-issue-reference")).getAttribute("href"));
        return pageBinder.bind(pageClass);
    }
}
