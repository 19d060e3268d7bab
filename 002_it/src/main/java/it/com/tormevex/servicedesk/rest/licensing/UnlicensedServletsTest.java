/*
 * Integration tests that send HEAD requests to service desk URLs, record the status while the
 * license is installed, delete the license, and check the status again. setup builds an anonymous
 * REST client and captures the original license, and tearDown reinstalls it, so one test's
 * deletion does not reach the next. Each test pairs a before and an after status for one endpoint,
 * which shows whether that endpoint's response changes once the license is gone.
 */
package it.com.tormevex.servicedesk.rest.licensing;

import com.atlassian.httpclient.api.HttpStatus;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertThat;

public class UnlicensedServletsTest extends BaseServiceDeskIntegrationTest {

    private String originalLicense;
    private RestClient restClient;

    @Before
    public void setup() {
        // The client targets the running instance's base URL taken from the environment data.
        restClient = new RestClient(environmentData().getBaseUrl().toString(), "");
        // Anonymous access, so statuses reflect an unauthenticated caller; only the last test
        // switches to admin.
        restClient.asAnonymous();
        originalLicense = backdoor.applicationLicenseBackdoorClient().getLicense("jira-servicedesk");
    }

    @After
    public void tearDown() {
        backdoor.applicationLicenseBackdoorClient().updateLicense("jira-servicedesk", originalLicense);
    }

    @Test
    public void verifyNoCustomerPortalRedirectToLoginWhenSDIsNotLicensed() {
        WebResource resource = restClient.resource("/servicedesk/customer/portal/9");
        ClientResponse response;

        // HEAD is used because only the status code is asserted, not the body.
        response = resource.head();
        assertThat("customer portal should redirect, when SD licensed", response.getStatus(), equalTo(HttpStatus.SEE_OTHER.code));

        // Deleting the license in the middle of the test changes the expected status from 303
        // SEE_OTHER to 403 FORBIDDEN. tearDown restores the license afterwards.
        backdoor.applicationLicenseBackdoorClient().deleteLicense("jira-servicedesk");

        response = resource.head();
        assertThat("customer portal should not redirect, when SD is not licensed", response.getStatus(), equalTo(HttpStatus.FORBIDDEN.code));
    }

    @Test
    public void verifyNoCustomershimRedirectWhenSDIsNotLicensed() {
        WebResource resource = restClient.resource("/servicedesk/customershim/images");
        ClientResponse response;

        response = resource.head();
        // While licensed, the customershim path is expected to answer 302 FOUND.
        assertThat("customershim should redirect, when SD licensed", response.getStatus(), equalTo(HttpStatus.FOUND.code));

        backdoor.applicationLicenseBackdoorClient().deleteLicense("jira-servicedesk");

        response = resource.head();
        // Once the license is deleted, the same path is expected to answer 404 NOT_FOUND.
        assertThat("customershim should not redirect, when SD is not licensed", response.getStatus(), equalTo(HttpStatus.NOT_FOUND.code));
    }

    @Test
    public void verifySDInfoIsStillAvailableWhenNotLicensed() {
        WebResource resource = restClient.resource("/rest/servicedeskapi/info");
        ClientResponse response;

        response = resource.head();
        assertThat("service desk info should be present", response.getStatus(), equalTo(HttpStatus.OK.code));

        backdoor.applicationLicenseBackdoorClient().deleteLicense("jira-servicedesk");

        response = resource.head();
        // The info endpoint is expected to return 200 both before and after deletion.
        assertThat("service desk info should be present", response.getStatus(), equalTo(HttpStatus.OK.code));
    }

    @Test
    public void verifySDAlwaysIsStillAvailableWhenNotLicensed() {
        WebResource resource = restClient.resource("/rest/servicedesk/always/1/health/startedOk");
        ClientResponse response;

        response = resource.head();
        assertThat("health info should be available from API", response.getStatus(), equalTo(HttpStatus.OK.code));

        backdoor.applicationLicenseBackdoorClient().deleteLicense("jira-servicedesk");

        response = resource.head();
        // After deletion this endpoint is expected to return 400 BAD_REQUEST rather than the 200
        // it gave while licensed.
        assertThat("health info should be available from API", response.getStatus(), equalTo(HttpStatus.BAD_REQUEST.code));
    }

    @Test
    public void verifySDAPINotAvailableWhenNotLicensed() {
        // Admin credentials make the first request succeed with 200. The later 403 then comes from
        // deleting the license, since the credentials have not changed.
        restClient.asAdmin();
        WebResource resource = restClient.resource("/rest/servicedeskapi/servicedesk");
        ClientResponse response;

        response = resource.head();
        assertThat("service desk API should be available and return OK", response.getStatus(), equalTo(HttpStatus.OK.code));

        backdoor.applicationLicenseBackdoorClient().deleteLicense("jira-servicedesk");

        response = resource.head();
        assertThat("service desk API should not be available and return FORBIDDEN", response.getStatus(), equalTo(HttpStatus.FORBIDDEN.code));
    }
}
