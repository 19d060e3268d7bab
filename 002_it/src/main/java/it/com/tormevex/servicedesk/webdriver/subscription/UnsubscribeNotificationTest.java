/*
 * Checks end to end that a customer can stop email notifications on a request through the link in
 * its confirmation email. The test creates a request as the customer over REST and confirms
 * through the notification client that the customer is subscribed. It then pulls the unsubscribe
 * link from the captured mail, opens it in a browser with cookies cleared, and confirms the
 * subscription is gone. Last, it requests the same link with extra characters appended through an
 * unauthenticated REST client and expects a 401.
 */
package it.com.tormevex.servicedesk.webdriver.subscription;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.servicedesk.customer.unsubscribe.UnsubscribeConfirmPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.client.requestnotification.NotificationSubscriptionClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.fugue.Option.none;
import static com.atlassian.fugue.Option.some;
import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.CUSTOMER_ORG_NOTIFICATION_SUBSCRIPTION;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.UNSUBSCRIBE_FROM_EMAIL;
import static java.lang.Math.toIntExact;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class UnsubscribeNotificationTest extends BaseServiceDeskWebDriverTest {

    /**
     * Order matters here: the base class rule is outermost, then the two feature flags are
     * applied, then outgoing mail is enabled. This way the mail sent during the test reaches
     * mailSupport, which getEmailForCustomer reads.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(
                        CUSTOMER_ORG_NOTIFICATION_SUBSCRIPTION(),
                        UNSUBSCRIBE_FROM_EMAIL())))
            .around(new OutgoingMailEnabledRule(backdoor, mailSupport));

    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);

    @Fixture
    private UserFixture customer = UserFixture.createUser().build();

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    /**
     * The customer must hold the customer role on this desk to raise the request that triggers the
     * confirmation mail.
     */
    @Fixture
    private SDProjectFixture sdProject = SDProjectFixture.createProject(admin)
            .withUser(admin, ADMIN, AGENT)
            .withUser(customer, CUSTOMER)
            .build();

    @Test
    public void unsubscribe_from_email() {
        String issueId = createRequestAsCustomer();

        boolean statusBeforeUnsubscibe = isUserSubscribedToEmail(customer.get(), issueId);
        assertTrue("User should be subscribed to issue", statusBeforeUnsubscibe);

        // Reading the link also asserts that it carries a jwt token. The same link is reused below
        // in its altered form.
        String unsubscribeLink = getUnsubscribeLink();
        unsubscribeFromLink(unsubscribeLink);

        boolean statusAfterUnsubscibe = isUserSubscribedToEmail(customer.get(), issueId);
        assertFalse("User should be unsubscribed from issue", statusAfterUnsubscibe);

        // This runs after the successful unsubscribe and only checks that an altered link is
        // refused.
        unsubscribeFromInvalidTokenLink(unsubscribeLink);
    }


    /**
     * Authenticates the shared customer request client as the customer and creates a request of
     * the "Get IT help" type with no extra fields. The type id is narrowed with toIntExact, which
     * throws ArithmeticException if it does not fit in an int. The issueId from the response map
     * is returned as text.
     */
    private String createRequestAsCustomer() {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.as(this.customer.get().getUsername(), some(this.customer.get().getPassword()));
        Map<String, Object> requestResponse = customerRequestClient.createRequest(
                sdProject.get().getServiceDeskId(),
                toIntExact(getRequestTypeByName(sdProject.get(), "Get IT help").getId()),
                "I need some help",
                some("Wifi is broken"),
                new HashMap<>()
        );
        return requestResponse.get("issueId").toString();
    }

    /**
     * Returns the first request type whose name matches exactly. If the project has none, it
     * throws a RuntimeException naming the missing type.
     */
    private RequestTypeResponse getRequestTypeByName(ProjectResponse project, String name) {
        return project
                .getRequestTypeResponses()
                .stream()
                .filter(requestType -> requestType.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("No request type by name %s", name)));
    }

    /**
     * A Left response means the check itself failed and ends the test through fail. Otherwise the
     * Right value is the subscription flag.
     */
    private boolean isUserSubscribedToEmail(UserResponse user, String issueId) {
        NotificationSubscriptionClient notificationSubscriptionClient = backdoor.requestNotificationClient();
        notificationSubscriptionClient.as(user.getUsername(), some(user.getPassword()));
        Either<ClientResponse, Boolean> response = notificationSubscriptionClient.isSubscribed(issueId);
        if (response.isLeft()) {
            fail("Failed to check user subscription status");
        }
        return response.right().get();
    }

    /**
     * Deleting all cookies drops the browser session, so the unsubscribe link is opened with no
     * user logged in.
     */
    private void logOutExistingUser() {
        product.getTester().getDriver().manage().deleteAllCookies();
    }

    private UnsubscribeConfirmPage unsubscribeFromLink(String url) {
        logOutExistingUser();
        product.getTester().getDriver().navigate().to(url);
        // The page binder takes a path relative to the application, so the base URL prefix is
        // stripped. For example, a link made of the base URL followed by /unsub?jwt=t becomes
        // /unsub?jwt=t.
        String relativePath = url.replace(environmentData().getBaseUrl().toString(), "");
        return product.getPageBinder().bind(UnsubscribeConfirmPage.class, relativePath);
    }

    private void unsubscribeFromInvalidTokenLink(String url) {
        logOutExistingUser();
        final String relativePath = url.replace(environmentData().getBaseUrl().toString(), "");

        // A fresh RestClient against the base URL makes this request outside the browser and its
        // cleared session.
        RestClient restClient = new RestClient(environmentData().getBaseUrl().toExternalForm(), "");
        // The link with the extra characters appended must be rejected, which the asserts below
        // require to be a Left response with HTTP status 401.
        Either<ClientResponse, String> string = restClient.getString(relativePath + "adfc");
        assertTrue(string.isLeft());
        assertTrue(string.left().get().getStatus() == 401);
    }

    /**
     * Fails the test when no confirmation mail reached the customer. Since jsoup's getElementById
     * returns null when the id is absent, a mail without the unsubscribe-link element ends in a
     * NullPointerException at attr.
     */
    private String getUnsubscribeLink() {
        Option<Document> requestCreatedConfirm = getEmailForCustomer();
        assertTrue("Expect request created confirm to be delivered to customer", requestCreatedConfirm.isDefined());
        Element unsubscribeLink = requestCreatedConfirm.get().getElementById("unsubscribe-link");

        String url = unsubscribeLink.attr("href");
        assertTrue("Expect unsubscription link must have the token", url.contains("jwt"));
        return url;
    }

    /**
     * Reads the link from the confirmation mail and opens it in one call, clearing cookies before
     * the mail is even read.
     */
    private UnsubscribeConfirmPage unsubscribeFromLink() {
        logOutExistingUser();
        Option<Document> requestCreatedConfirm = getEmailForCustomer();
        assertTrue("Expect request created confirm to be delivered to customer", requestCreatedConfirm.isDefined());
        Element unsubscribeLink = requestCreatedConfirm.get().getElementById("unsubscribe-link");

        String url = unsubscribeLink.attr("href");
        assertTrue("Expect unsubscription link must have the token", url.contains("jwt"));
        product.getTester().getDriver().navigate().to(url);
        String relativePath = url.replace(environmentData().getBaseUrl().toString(), "");
        return product.getPageBinder().bind(UnsubscribeConfirmPage.class, relativePath);
    }

    /**
     * Flushes the mail queue first so that sent messages can be read. It returns none when the
     * customer's address has no messages. Otherwise it returns the HTML body of the first message
     * whose subject contains "confirmed", and none if no subject matches, because orElse(null) is
     * wrapped by Option.option.
     */
    private Option<Document> getEmailForCustomer() {
        mailSupport.flushQueue();

        List<MimeMessage> messages = mailSupport.getMessagesForEmail(customer.get().getEmail());
        if (messages.isEmpty()) {
            return none();
        }
        return Option.option(
                messages.stream()
                        .filter(message ->  {
                            try {
                                // getSubject declares the checked MessagingException, which a
                                // stream lambda cannot throw, so it is rethrown unchecked.
                                return message.getSubject().contains("confirmed");
                            } catch (MessagingException e) {
                                throw new RuntimeException(e);
                            }
                        })
                        .map(mailSupport::getHtmlMailContent).findFirst().orElse(null)
        );
    }
}
