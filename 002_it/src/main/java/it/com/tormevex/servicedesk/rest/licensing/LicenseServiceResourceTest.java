/*
 * Integration tests that swap the service desk application license through backdoor clients and
 * check what the license service reports: whether the license is valid, whether the agent limit is
 * exceeded, and the agent capacity. setup captures the instance's current license, and tearDown
 * writes it back after every test. Between those two steps, each test puts the license client into
 * admin mode, installs or deletes a license, and then queries. The limit test creates six agents
 * under a 100-agent license and then installs a 5-agent license, so the same agents now exceed the
 * capacity.
 */
package it.com.tormevex.servicedesk.rest.licensing;

import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;

import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

public class LicenseServiceResourceTest extends BaseServiceDeskIntegrationTest {
    /**
     * An opaque key written verbatim through updateSDLicense. testServiceDeskLicensed expects it
     * to be valid with the agent limit not exceeded.
     */
    private static final String UNLIMITED_AGENTS_LICENSE = "AAAB0A0ODAoPeNqFkslu2zAQhu98CgK9GaBmTzdUJMlefEMLFNCc6nKmIYMzb5cHYfxm3D0Ar0nmjc3DN6Kku/kboy0yZa0SNU+cSP8aD1XqMXPasfuqYAzg3hFGGQf1cg77og4AKPrr2IAYcLjBz9ZPegKKGSbeGys9JkuGB5KJORqei8GiBdS1YbT8OJUvtgphC49g1I/z++W/IjbV9a3zkHVJ7G1XoIbjTiEVlwwZxD5R+b7YCajHDdcgBNtU2TITnb/nwAjITjfFKls5X9C6x0gvIBBP4/gx4lLscO7bgcb1fn32eWW+WMC1Hri3Kl5RkjaoeVMQplLuhJRcjrl4Dj1/2PjQXnkufg33KnKTrmGLZu0hDr3uI7JFOq+pDb34ySjBu85beAtWsVDs7zqj2i4le5mky+PboYH/9uQgTnkKY9RTHXsPP4GcYFyIKfru+IhXGElxj0dl1uKRcBrwUJhi+Il9VzHYqFAVsvNDaAnfTy5/0etq0mlO616i4RTXrkBpbSa0I62FVUP1yiUg6KX/D5N5HsKZnP7XXieI0mZ/q85CNMxp41kUSQVsC2Pr2tqKyAPRkAEwAVninbs1sS2h8ZP03tUayJlF0Nj09X1NYBjHRPHxXVDDnYQOgmZ7T5RYv1cVJsghDnLBzZ6gY1iQpyH0jCFRARAzuWbIEJ==X01o3";
    /**
     * testAgentLicenseCapacity expects a capacity of 5 with this key installed. That is one below
     * the six agents that testAgentsLicenseLimitExceeded creates.
     */
    private static final String MAX_5_AGENTS_LICENSE = "AAAB0A0ODAoPeNqFkktv4jAUhff+FZZmh+VTyCKFOmQ5vWfNtSEvOPt4SNqcNpjOVgrIz88qZ3EGbRc32XZgfe637gg+AQrslpS9ZrverANa2a1VH2uFXS9Uw8v1NDFSLr4cv29q+CUE6K6oqDQ3JFxixVVYtvnlqh9SnKVs/DXLlQTkgBC0zGMEufCb9ZSpMRYPBEsq7UU/wo2//of81WHnWhYVboOluKf9RdRJzdAZxQGc38SeHqxR3zWOU5dI6mL6iIMwT0WW1nFVKrsjER1gDf3GjdDuxMyAcH7bIZrWycsAprxufbyoGY7cTC/DcstpR5HuEzVsOdvForZXE/tlIK/g+lmGMu+HZsX8arMfgBvMGGgzDCCmildNSHmnLeS2bwr9E/b4B2POZJWq+cTJpM6+syM5/UGg1ltz+Bh0ov6uOJTV3cUKOXgG5nnWz4ZKRyRcgmQGUa7ANA2eNnXKEOpNIZGCsP5DEQoB7lVCKh7lrDCrsi6E73ygrMugO+SUJR6NGOyh+TDYEDedoTOTVMlK98HpmsZev3Fkxk+Bd/kY76lJiPIgwGeTGdal94U1scknvfaZuBjTTm3zs2iChfoJI0sjfh6VFccHxE+MJH7XDUbOITsJy9gAqobUM4vfQEP3omgaCNEbFbSIumcGeMU0Z+5IGa7yL81La3EnNu==N40t0";
    /**
     * testAgentLicenseCapacity expects a capacity of 100 with this key installed.
     */
    private static final String MAX_100_AGENTS_LICENSE = "AAABzw0ODAoPeNqFUslu2zAQvesrBujNAGNG6CmGJjqZhLNlqseCQnU17HULWlOKBjk83t+D7vGfUK2XM+SSm4pZFiOxPocod7UOsmcZWR3BUHFYSEIafsAkrFB+n1BYxzkuYhXc2qkAADjVr8NgesiS6nRVbu9AbmRoEOXSNhMvyLac26GeAwR4MfV4NbLthhimjd0lol6/98m/3v15fAxXVHCmBkzGHNrst7O744rufgZaew4oiaIlxaxS8/hYmB08Spx8PEyq0DbZ5GgVkJFWz1jj4ZvclskFBc5e3RN1SiOx0VfL+ZMc/euM0jd83l22T4wCZjbveJbrPkI9wg7V4L78/+BzRPyElBUhr9dC1ggj36NeahMeBMdUGx8IfWiPSrkXvaLlBKmTpOaqrrkqWr8evY9/TkiRscQr+NxsBwwXO8RtAtCHOtlmhIBpCQaNwkGyDMInplqLQY3+32XUWqBE/XbjWSFVROC35CXz5hL1ZLowlpzlFd7F13LDopjhlgmsYdFIIBGdvYj6gmLw5GCkM2tqMiOLQjyr3+2Sk4Bs/4Mj4Lf8k0gGybUWDYoUg0En5pGQjGlsTtqEGNW5/h/toxFuXqLI0Rj7F8DBMaFhHJWQMZAUTat32ILZE6wfapU3YbcaHPfxPlBvTkO/BQVTbalcdgYmQvGMAguOIm==H40z3";
    /**
     * Holds the license in place before each test so tearDown can reinstall it.
     */
    private String originalLicense;

    @Before
    public void setup() {
        originalLicense = backdoor.applicationLicenseBackdoorClient().getLicense("jira-servicedesk");
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when an assertion fails. Without this restore, a deleted or
        // swapped license would carry into later tests.
        updateSDLicense(originalLicense);
    }

    private void updateSDLicense(String license) {
        backdoor.applicationLicenseBackdoorClient().updateLicense("jira-servicedesk", license);
    }
    @Test
    public void testServiceDeskLicensed() {
        // Each test switches the license client to admin before it makes any license-service
        // query.
        backdoor.licenseServiceBackdoorClient().asAdmin();
        updateSDLicense(UNLIMITED_AGENTS_LICENSE);
        assertTrue(backdoor.licenseServiceBackdoorClient().isLicenseValid());
        assertFalse(backdoor.licenseServiceBackdoorClient().isAgentLimitExceeded());
    }

    @Test
    public void testServiceDeskUnlicensed() {
        backdoor.licenseServiceBackdoorClient().asAdmin();
        // With no license, both checks report false, so an unlicensed instance does not count as
        // over the agent limit.
        backdoor.applicationLicenseBackdoorClient().deleteLicense("jira-servicedesk");
        assertFalse(backdoor.licenseServiceBackdoorClient().isLicenseValid());
        assertFalse(backdoor.licenseServiceBackdoorClient().isAgentLimitExceeded());
    }

    @Test
    public void testAgentLicenseCapacity() {
        backdoor.licenseServiceBackdoorClient().asAdmin();
        updateSDLicense(MAX_5_AGENTS_LICENSE);

        // The long literal matters: the capacity is compared as a Long, and equalTo(5) with an int
        // would never match a boxed Long.
        assertThat(backdoor.licenseServiceBackdoorClient().getAgentLicenseCapacity(), equalTo(5l));

        updateSDLicense(MAX_100_AGENTS_LICENSE);
        assertThat(backdoor.licenseServiceBackdoorClient().getAgentLicenseCapacity(), equalTo(100l));
    }

    @Test
    public void testAgentsLicenseLimitExceeded() {
        backdoor.licenseServiceBackdoorClient().asAdmin();
        // The 100-agent license goes in first, so the six agents below are added while capacity is
        // ample and both checks start valid and not exceeded.
        updateSDLicense(MAX_100_AGENTS_LICENSE);

        assertTrue(backdoor.licenseServiceBackdoorClient().isLicenseValid());
        assertFalse(backdoor.licenseServiceBackdoorClient().isAgentLimitExceeded());

        List<UserWithRoles> users = new ArrayList<>();
        // Six agents: 6 > 5 once the smaller license is installed, and 6 <= 100 before it.
        for (int i=0; i<6; i++) {
            users.add(UserWithRoles.agentUser());
        }
        // A random ten-character key, so the project key is not fixed across runs.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        IntegrationTestSetup setup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        backdoor.testSetupBackdoor().setupTestData(setup);

        // Installing the 5-agent license after the agents exist leaves it valid but over capacity,
        // which is why the limit check flips to true.
        updateSDLicense(MAX_5_AGENTS_LICENSE);
        assertTrue(backdoor.licenseServiceBackdoorClient().isLicenseValid());
        assertTrue(backdoor.licenseServiceBackdoorClient().isAgentLimitExceeded());
    }
}
