/*
 * Stands in for a real Confluence. It starts a WireMock server on a free port, links Jira to it
 * with a reciprocal trusted apps link, and forces 2LO for the test's duration. Each evaluation
 * builds a new server and a new backdoor client and stores them, with the new link id, in fields.
 * After the test the server is stopped, the links are deleted and 2LO forcing is switched off.
 * Tests reach the running server through getWiremockServer to add their own stubs.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.common.ConsoleNotifier;
import com.github.tomakehurst.wiremock.core.WireMockConfiguration;

import it.com.tormevex.servicedesk.backdoor.AppLinksBackdoorClient;
import it.com.tormevex.servicedesk.util.WireMockUtil;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Use to run tests that require Confluence. This class creates an applink to a wiremock server
 */
public class MockedConfluenceRule implements TestRule {
    /**
     * WireMock resolves body files named in stubs under this directory, relative to the working
     * directory of the test run.
     */
    private static final String WIREMOCK_PAYLOADS_PATH = "src/test/resources/wiremock-payloads";

    private WireMockServer wireMockServer;
    private AppLinksBackdoorClient jiraAppLinksBackdoorClient;
    private String appLinkId;
    private final JIRAEnvironmentData envData;

    public MockedConfluenceRule(JIRAEnvironmentData environmentData) {
        this.envData = environmentData;
    }

    private WireMockServer setupWiremock() {
        // dynamicPort lets WireMock pick a free port, so the link target must be built from port()
        // after start.
        wireMockServer = new WireMockServer(WireMockConfiguration.options()
                .notifier(new ConsoleNotifier(true))
                .withRootDirectory(WIREMOCK_PAYLOADS_PATH)
                .dynamicPort()
        );

        wireMockServer.start();

        createDefaultAppLinkStubs(wireMockServer);

        return wireMockServer;
    }

    private void createDefaultAppLinkStubs(WireMockServer wireMockServer) {
        // WireMock prefers the lower priority number, so this priority 1 stub wins over the
        // catch-all at priority 2 for the manifest URL.
        wireMockServer.addStubMapping(WireMock.get(WireMock.urlEqualTo("/rest/applinks/1.0/manifest"))
                .atPriority(1)
                .willReturn(WireMock.aResponse().withStatus(200)
                        .withHeader("Content-Type", "text/xml")
                        .withBodyFile("applinks/rest-applinks-1.0-manifest.xml"))
                .build());

        WireMockUtil.addJSONMappingForGET(wireMockServer, WireMock.urlEqualTo("/rest/applinks/latest/capabilities"), "applinks/rest-applinks-latest-capabilities.json");

        // Fallback for every other request
        wireMockServer.addStubMapping(WireMock.any(WireMock.urlMatching(".*"))
                .atPriority(2)
                .willReturn(WireMock.aResponse().withStatus(200)
                        .withHeader("Content-Type", "application/json")
                        .withBody("Don't mock me!"))
                .build());
    }

    /**
     * Returns the server from the latest evaluation. It is null before the rule first runs and
     * already stopped once the test has ended.
     */
    public WireMockServer getWiremockServer() {
        return wireMockServer;
    }

    /**
     * The id of the app link made when the rule last evaluated; null before that.
     */
    public String getAppLinkId() {
        return appLinkId;
    }

    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {

            @Override
            public void evaluate() throws Throwable {
                WireMockServer wireMockServer = setupWiremock();
                jiraAppLinksBackdoorClient = new AppLinksBackdoorClient(envData);
                jiraAppLinksBackdoorClient.deleteAllAppLinks();

                // The target is localhost plus the port picked at start; for example, port 54321
                // gives localhost:54321 as the host part.
                appLinkId = jiraAppLinksBackdoorClient.createReciprocalTrustedAppsLink(
                        String.format("http://localhost:%d", wireMockServer.port()));

                // Switched on only after the link exists and undone in finally, so 2LO forcing
                // covers the test body.
                jiraAppLinksBackdoorClient.force2LO();

                try {
                    base.evaluate();
                } finally {
                    wireMockServer.stop();
                    jiraAppLinksBackdoorClient.deleteAllAppLinks();
                    jiraAppLinksBackdoorClient.doNotForce2LO();
                }
            }
        };

    }
}
