/*
 * Wraps a REST client rooted at the func-test license endpoint under the instance base URL,
 * switched to admin before any call, so tests can read, set and remove a license for each
 * application key. Reads and deletes address /products/{key}, while updates post a JSON body
 * naming the product and license key to /products.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.annotate.JsonProperty;

public class ApplicationLicenseBackdoorClient
{
    private static final String REST_PATH = "/rest/func-test/1.0/sal/license";
    public static final String SERVICE_DESK_APPLICATION_KEY = "jira-servicedesk";

    private final RestClient licenseBackdoorClient;

    public ApplicationLicenseBackdoorClient(JIRAEnvironmentData env)
    {
        licenseBackdoorClient = new RestClient(env.getBaseUrl().toExternalForm(), REST_PATH);
        // Admin mode is set once here and then shared by every later request through this client.
        licenseBackdoorClient.asAdmin();
    }

    public String getLicense(String applicationKey)
    {
        return licenseBackdoorClient.resource("/products/" + applicationKey)
                .get(String.class);
    }

    public void updateLicense(String applicationKey, String licenseKey)
    {
        licenseBackdoorClient.resource("/products")
                .type(MediaType.APPLICATION_JSON_TYPE)
                .post(new LicensePayload(applicationKey, licenseKey));
    }

    public boolean deleteLicense(String applicationKey)
    {
        return licenseBackdoorClient.resource("/products/" + applicationKey)
                .delete(Boolean.class);
    }

    /**
     * Jackson's JsonProperty annotations make this serialise to a JSON object with the fields
     * productKey and licenseKey.
     */
    private static class LicensePayload
    {
        @JsonProperty
        public String productKey;
        @JsonProperty
        public String licenseKey;

        public LicensePayload(final String productKey, final String licenseKey)
        {
            this.productKey = productKey;
            this.licenseKey = licenseKey;
        }
    }

}
