/*
 * Drives a browser from an approval notification to the customer portal's request page, logged in
 * as the approver. followNotificationLinkToPortal clears the browser's cookies, then reads the
 * user's approval notification through the inherited getApprovalNotification. It opens the href of
 * the first element with class "approval-link" and logs in on the customer login page. The result
 * is the request details page, bound with the portal id and issue key taken from that link.
 */
package it.com.tormevex.servicedesk.webdriver.approvals;

import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.portal.CustomerLoginPage;
import com.atlassian.servicedesk.portal.RequestDetailsPageScala;
import com.google.common.collect.Lists;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.util.MailSupport;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.test.util.AssertionErrors;

public class ApprovalsWebdriverTestSupport extends ApprovalsIntegrationTestSupport {

  private final JiraTestedProduct product;

  public ApprovalsWebdriverTestSupport(ServiceDeskBackdoor backdoor, MailSupport mailSupport, JiraTestedProduct product) {
    super(backdoor, mailSupport);
    this.product = product;
  }

  public RequestDetailsPageScala followNotificationLinkToPortal(UserResponse user) {
    // Clearing every cookie drops any session already in the browser, so the customer login page
    // can be bound after the link is opened.
    logoutExistingUser();
    Option<Document> approveNotificationOption = getApprovalNotification(user);

    AssertionErrors.assertTrue("Expected approval notification to be delivered to user", approveNotificationOption.isDefined());
    Document notification = approveNotificationOption.get();
    // get(0) throws if the notification has no element with class approval-link; when there are
    // several, only the first is used.
    Element approvalLink = notification.getElementsByClass("approval-link").get(0);
    String href = approvalLink.attr("href");
    String portalId = approvalLink.attr("data-portal-id");
    String issueKey = approvalLink.attr("data-issue-key");

    product.getTester().getDriver().navigate().to(href);
    CustomerLoginPage loginPage = product.getPageBinder().bind(CustomerLoginPage.class);
    // The portal id and issue key are passed in that order as the arguments for binding the
    // request details page.
    return loginPage.login(user.getUsername(), user.getPassword(), RequestDetailsPageScala.class, Lists.newArrayList(portalId, issueKey));
  }

  private void logoutExistingUser() {
    product.getTester().getDriver().manage().deleteAllCookies();
  }
}
