/*
 * Drives a license REST resource on the server under test, so that tests can read, set or remove
 * the license stored for one application key. One RestClient is built and switched to admin in the
 * constructor, then shared by all three methods. Reads and deletes put the key in the URL path,
 * while updates send it inside a JSON body built from LicensePayload. The public string constants
 * are license values exposed to callers and are not used inside this class.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.annotate.JsonProperty;

public class ApplicationLicenseBackdoorClient {

    /**
     * Path prefix handed to the RestClient; the resource calls below add "/products" or
     * "/products/{key}" to it, so the key "jira-servicedesk" is read from
     * .../sal/license/products/jira-servicedesk.
     */
    private static final String REST_PATH = "/rest/func-test/1.0/sal/license";
    public static final String SERVICE_DESK_APPLICATION_KEY = "jira-servicedesk";
    public static final String UNLIMITED_AGENTS_LICENSE = "AAAB0A0ODAoPeNqFkslu2zAQhu98CgK9GaBmTzdUJMlefEMLFNCc6nKmIYMzb5cHYfxm3D0Ar0nmjc3DN6Kku/kboy0yZa0SNU+cSP8aD1XqMXPasfuqYAzg3hFGGQf1cg77og4AKPrr2IAYcLjBz9ZPegKKGSbeGys9JkuGB5KJORqei8GiBdS1YbT8OJUvtgphC49g1I/z++W/IjbV9a3zkHVJ7G1XoIbjTiEVlwwZxD5R+b7YCajHDdcgBNtU2TITnb/nwAjITjfFKls5X9C6x0gvIBBP4/gx4lLscO7bgcb1fn32eWW+WMC1Hri3Kl5RkjaoeVMQplLuhJRcjrl4Dj1/2PjQXnkufg33KnKTrmGLZu0hDr3uI7JFOq+pDb34ySjBu85beAtWsVDs7zqj2i4le5mky+PboYH/9uQgTnkKY9RTHXsPP4GcYFyIKfru+IhXGElxj0dl1uKRcBrwUJhi+Il9VzHYqFAVsvNDaAnfTy5/0etq0mlO616i4RTXrkBpbSa0I62FVUP1yiUg6KX/D5N5HsKZnP7XXieI0mZ/q85CNMxp41kUSQVsC2Pr2tqKyAPRkAEwAVninbs1sS2h8ZP03tUayJlF0Nj09X1NYBjHRPHxXVDDnYQOgmZ7T5RYv1cVJsghDnLBzZ6gY1iQpyH0jCFRARAzuWbIEJ==X01o3";

    public static final String MAX_5_AGENTS_LICENSE = "AAAB0A0ODAoPeNqFkktv4jAUhff+FZZmh+VTyCKFOmQ5vWfNtSEvOPt4SNqcNpjOVgrIz88qZ3EGbRc32XZgfe637gg+AQrslpS9ZrverANa2a1VH2uFXS9Uw8v1NDFSLr4cv29q+CUE6K6oqDQ3JFxixVVYtvnlqh9SnKVs/DXLlQTkgBC0zGMEufCb9ZSpMRYPBEsq7UU/wo2//of81WHnWhYVboOluKf9RdRJzdAZxQGc38SeHqxR3zWOU5dI6mL6iIMwT0WW1nFVKrsjER1gDf3GjdDuxMyAcH7bIZrWycsAprxufbyoGY7cTC/DcstpR5HuEzVsOdvForZXE/tlIK/g+lmGMu+HZsX8arMfgBvMGGgzDCCmildNSHmnLeS2bwr9E/b4B2POZJWq+cTJpM6+syM5/UGg1ltz+Bh0ov6uOJTV3cUKOXgG5nnWz4ZKRyRcgmQGUa7ANA2eNnXKEOpNIZGCsP5DEQoB7lVCKh7lrDCrsi6E73ygrMugO+SUJR6NGOyh+TDYEDedoTOTVMlK98HpmsZev3Fkxk+Bd/kY76lJiPIgwGeTGdal94U1scknvfaZuBjTTm3zs2iChfoJI0sjfh6VFccHxE+MJH7XDUbOITsJy9gAqobUM4vfQEP3omgaCNEbFbSIumcGeMU0Z+5IGa7yL81La3EnNu==N40t0";

    public static final String MAX_100_AGENTS_LICENSE = "AAABzw0ODAoPeNqFUslu2zAQvesrBujNAGNG6CmGJjqZhLNlqseCQnU17HULWlOKBjk83t+D7vGfUK2XM+SSm4pZFiOxPocod7UOsmcZWR3BUHFYSEIafsAkrFB+n1BYxzkuYhXc2qkAADjVr8NgesiS6nRVbu9AbmRoEOXSNhMvyLac26GeAwR4MfV4NbLthhimjd0lol6/98m/3v15fAxXVHCmBkzGHNrst7O744rufgZaew4oiaIlxaxS8/hYmB08Spx8PEyq0DbZ5GgVkJFWz1jj4ZvclskFBc5e3RN1SiOx0VfL+ZMc/euM0jd83l22T4wCZjbveJbrPkI9wg7V4L78/+BzRPyElBUhr9dC1ggj36NeahMeBMdUGx8IfWiPSrkXvaLlBKmTpOaqrrkqWr8evY9/TkiRscQr+NxsBwwXO8RtAtCHOtlmhIBpCQaNwkGyDMInplqLQY3+32XUWqBE/XbjWSFVROC35CXz5hL1ZLowlpzlFd7F13LDopjhlgmsYdFIIBGdvYj6gmLw5GCkM2tqMiOLQjyr3+2Sk4Bs/4Mj4Lf8k0gGybUWDYoUg0En5pGQjGlsTtqEGNW5/h/toxFuXqLI0Rj7F8DBMaFhHJWQMZAUTat32ILZE6wfapU3YbcaHPfxPlBvTkO/BQVTbalcdgYmQvGMAguOIm==H40z3";

    private final RestClient licenseBackdoorClient;


    public ApplicationLicenseBackdoorClient(JIRAEnvironmentData env) {
        licenseBackdoorClient = new RestClient(env.getBaseUrl().toExternalForm(), REST_PATH);
        // asAdmin is applied once, on the shared client, before any method can send a request, so
        // every call made through this instance carries whatever credentials it sets.
        licenseBackdoorClient.asAdmin();
    }

    /**
     * Return a license key for a specific application.
     * @param applicationKey the application key.
     * @return returns a JIRA license key
     */
    public String getLicense(final String applicationKey) {
        // The key is concatenated into the path unchanged, and the response body is returned
        // unparsed as the license string.
        return  licenseBackdoorClient.resource("/products/" + applicationKey).get(String.class);
    }

    /**
     * Sets a new license on an application.
     * @param applicationKey the application key.
     * @param licenseKey the application license key.
     */
    public void updateLicense(final String applicationKey, final String licenseKey) {
        // Unlike get and delete, the key travels in the JSON body rather than the path; the post
        // returns nothing to the caller, so success is not reported back.
        licenseBackdoorClient
                .resource("/products")
                .type(MediaType.APPLICATION_JSON_TYPE)
                .post(new LicensePayload(applicationKey, licenseKey));
    }

    /**
     * Delete a license key for a specific application.
     * @param applicationKey the application key.
     */
    public boolean deleteLicense(final String applicationKey) {
        // The DELETE response body is read as a Boolean and unboxed, so the caller gets the
        // server's own true or false answer.
        return ((Boolean) licenseBackdoorClient.resource("/products/"+applicationKey).delete(Boolean.class)).booleanValue();
    }

    /**
     * JSON body for updateLicense; Jackson writes both public fields under their own names, so the
     * applicationKey reaches the server as productKey.
     */
    private static class LicensePayload {
        public LicensePayload(final String productKey, final String licenseKey) {
            this.productKey = productKey;
            this.licenseKey = licenseKey;
        }

        @JsonProperty
        public String licenseKey;

        @JsonProperty
        public String productKey;
    }
}
