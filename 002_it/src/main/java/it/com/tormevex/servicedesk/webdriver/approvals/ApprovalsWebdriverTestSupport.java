/*
 * Browser step that reaches the customer portal through ronald's approval email. It clears the
 * browser session, reads the approval notification through the inherited mail helper, opens the
 * link that mail carries and logs in as ronald.
 */
package it.com.tormevex.servicedesk.webdriver.approvals;

import com.atlassian.fugue.Option;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.servicedesk.portal.CustomerLoginPage;
import com.atlassian.servicedesk.portal.RequestDetailsPage;
import com.google.common.collect.Lists;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.util.MailSupport;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.test.util.AssertionErrors;

public class ApprovalsWebdriverTestSupport extends ApprovalsIntegrationTestSupport
{

    private final JiraTestedProduct product;

    public ApprovalsWebdriverTestSupport(final ServiceDeskBackdoor backdoor, final MailSupport mailSupport, final JiraTestedProduct product)
    {
        super(backdoor, mailSupport);
        this.product = product;
    }

    public RequestDetailsPage followNotificationLinkToPortalAsRonald()
    {
        // Deleting all cookies ends any current session, so the link leads to the customer login
        // page.
        logoutExistingUser();
        Option<Document> approveNotificationOption = super.getApprovalNotification();

        AssertionErrors.assertTrue("Expected approval notification to be delivered to ronald", approveNotificationOption.isDefined());

        Document notification = approveNotificationOption.get();

        // The element with id approval-link supplies the target URL, plus the portal id and issue
        // key used to bind the request details page. If the element is missing, getElementById
        // gives null and the attr call throws.
        Element approvalLink = notification.getElementById("approval-link");
        String href = approvalLink.attr("href");
        String portalId = approvalLink.attr("data-portal-id");
        String issueKey = approvalLink.attr("data-issue-key");

        product.getTester().getDriver().navigate().to(href);

        CustomerLoginPage loginPage = product.getPageBinder().bind(CustomerLoginPage.class);
        return loginPage.login("ronald", "ronald", RequestDetailsPage.class, Lists.<Object>newArrayList(portalId, issueKey));
    }

    private void logoutExistingUser()
    {
        product.getTester().getDriver().manage().deleteAllCookies();
    }
}
