/*
 * Snapshots Confluence's anonymous access flag and unlicensed authenticated access flag before
 * each test, and puts them back afterwards even when the test throws. Both values are read from
 * the response of a POST to the knowledge base permissions endpoint. The restore uses two
 * channels: the RPC admin session for anonymous access, then the same REST endpoint for unlicensed
 * access. The last REST response is checked against both saved values.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.atlassian.confluence.test.ConfluenceInjectedBaseUrlSelector;
import com.atlassian.confluence.test.rpc.VersionedRpcBaseResolver;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.util.RestAssertUtil;
import it.com.tormevex.servicedesk.util.rule.requestresponse.GlobalUnlicensedAccessRequest;
import it.com.tormevex.servicedesk.util.rule.requestresponse.GlobalUnlicensedAccessResponse;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * This rule records Confluence's global unlicensed access and anonymous access settings before a test method runs
 * and restores them after the test completes.
 */
public class ConfluenceGlobalUnlicensedAnonymousRestoreRule implements TestRule {
    private final static String CONFLUENCE_GLOBAL_UNLICENSED_ACCESS_POST_ENDPOINT = "/rest/knowledge-base/1.0/permissions/global/unlicensedaccess";

    private RestClient restClient;
    private ConfluenceRpcClient confluenceRpc;
    /**
     * The saved state lives in fields and is overwritten on each evaluation, so it holds only the
     * most recent test's snapshot.
     */
    private boolean globalUnlicensedAccessBeforeUs;
    private boolean globalAnoymousAccessBeforeUs;

    public ConfluenceGlobalUnlicensedAnonymousRestoreRule(String confluenceUrl) {
        ConfluenceInjectedBaseUrlSelector urlSelector = new ConfluenceInjectedBaseUrlSelector(confluenceUrl);
        restClient = new RestClient(confluenceUrl, "");
        confluenceRpc = new ConfluenceRpcClient(urlSelector, VersionedRpcBaseResolver.V2);
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // A request from the no-argument constructor is posted here to read the settings.
                // Its response carries both flags.
                GlobalUnlicensedAccessRequest request = new GlobalUnlicensedAccessRequest();
                Either<ClientResponse, GlobalUnlicensedAccessResponse> responseEither = restClient.asAdmin()
                        .postJSON(CONFLUENCE_GLOBAL_UNLICENSED_ACCESS_POST_ENDPOINT, request,
                                GlobalUnlicensedAccessResponse.class);
                // Everything before the try block runs unguarded: an exception here skips both the
                // test and the restore.
                RestAssertUtil.assertRestResponseIsOK("Failed to get global unlicensed access config", responseEither);
                GlobalUnlicensedAccessResponse response = responseEither.right().get();
                globalUnlicensedAccessBeforeUs = response.isUnlicensedAuthenticatedAccessEnabled();
                globalAnoymousAccessBeforeUs = response.isAnonymousAccessEnabled();

                try {
                    base.evaluate();
                } finally {

                    // Done before the REST call below, whose response is then expected to report
                    // the restored anonymous flag.
                    if (globalAnoymousAccessBeforeUs) {
                        confluenceRpc.getAdminSession().getSystemComponent().enableAnonymousAccess();
                    } else {
                        confluenceRpc.getAdminSession().getSystemComponent().disableAnonymousAccess();
                    }

                    // This time the request is built with the saved unlicensed flag, so posting it
                    // sends the old value back.
                    request = new GlobalUnlicensedAccessRequest(globalUnlicensedAccessBeforeUs);
                    responseEither = restClient.asAdmin()
                            .postJSON(CONFLUENCE_GLOBAL_UNLICENSED_ACCESS_POST_ENDPOINT, request,
                                    GlobalUnlicensedAccessResponse.class);
                    RestAssertUtil.assertRestResponseIsOK("Failed to get global unlicensed access config", responseEither);
                    response = responseEither.right().get();
                    // These checks run inside finally. If the test itself threw and a check here
                    // fails, the check's error replaces the test's exception.
                    Assert.assertThat(response.isAnonymousAccessEnabled(), CoreMatchers.is(globalAnoymousAccessBeforeUs));
                    Assert.assertThat(response.isUnlicensedAuthenticatedAccessEnabled(), CoreMatchers.is(globalUnlicensedAccessBeforeUs));
                }
            }
        };

    }
}
