/*
 * Snapshots Confluence's global anonymous-access and unlicensed-authenticated-access flags before
 * a test and puts them back afterwards. Before the test it posts a request built with no arguments
 * to the unlicensed-access endpoint as admin and reads both flags from the reply. After the test,
 * in a finally block, it sets anonymous access through the RPC admin session and posts the saved
 * unlicensed flag back over REST. It then asserts that the reply matches both saved values. The
 * two boolean fields carry the snapshot from the setup step to the restore step.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.atlassian.confluence.test.ConfluenceInjectedBaseUrlSelector;
import com.atlassian.confluence.test.rpc.VersionedRpcBaseResolver;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.fugue.Either;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.util.RestAssertUtil;
import it.com.tormevex.servicedesk.util.rule.requestresponse.GlobalUnlicensedAccessRequest;
import it.com.tormevex.servicedesk.util.rule.requestresponse.GlobalUnlicensedAccessResponse;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class ConfluenceGlobalUnlicensedAnonymousRestoreRule implements TestRule {
    /**
     * The same endpoint is posted to before and after the test, and each reply carries both flags.
     */
    private static final String CONFLUENCE_GLOBAL_UNLICENSED_ACCESS_POST_ENDPOINT = "/rest/knowledge-base/1.0/permissions/global/unlicensedaccess";
    private RestClient restClient;
    private ConfluenceRpcClient confluenceRpc;
    private boolean globalUnlicensedAccessBeforeUs;
    private boolean globalAnoymousAccessBeforeUs;

    /**
     * Both clients point at the same confluenceUrl, and no remote call is made until the rule is
     * evaluated.
     */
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
                GlobalUnlicensedAccessRequest request = new GlobalUnlicensedAccessRequest();
                Either<ClientResponse, GlobalUnlicensedAccessResponse> responseEither = restClient.asAdmin().postJSON(
                        CONFLUENCE_GLOBAL_UNLICENSED_ACCESS_POST_ENDPOINT,
                        request, GlobalUnlicensedAccessResponse.class);
                RestAssertUtil.assertRestResponseIsOK("Failed to get global unlicensed access config", responseEither);
                // The assertion above fails the test unless the call was OK, so get() is reached
                // only when the right side holds a parsed body.
                GlobalUnlicensedAccessResponse response = responseEither.right().get();

                globalUnlicensedAccessBeforeUs = response.isUnlicensedAuthenticatedAccessEnabled();
                globalAnoymousAccessBeforeUs = response.isAnonymousAccessEnabled();

                // The finally block makes the restore run even when the test throws; if the
                // restore itself throws, Java discards the test's own exception in favour of the
                // new one.
                try {
                    base.evaluate();
                } finally {
                    //restore confluence anonymous access to what it was before the test
                    if (globalAnoymousAccessBeforeUs) {
                        // Anonymous access is set over RPC, not REST, and before the REST post so
                        // that the reply below already reflects it.
                        confluenceRpc.getAdminSession().getSystemComponent().enableAnonymousAccess();
                    } else {
                        confluenceRpc.getAdminSession().getSystemComponent().disableAnonymousAccess();
                    }

                    //make sure the global settings get set back
                    request = new GlobalUnlicensedAccessRequest(globalUnlicensedAccessBeforeUs);
                    responseEither = restClient.asAdmin().postJSON(
                            CONFLUENCE_GLOBAL_UNLICENSED_ACCESS_POST_ENDPOINT,
                            request,
                            GlobalUnlicensedAccessResponse.class);
                    RestAssertUtil.assertRestResponseIsOK("Failed to get global unlicensed access config", responseEither);

                    response = responseEither.right().get();
                    // The flags in the final reply must equal the snapshot: if anonymous access
                    // was off before and the test turned it on, the disable call above must have
                    // taken effect or this fails.
                    Assert.assertThat(response.isAnonymousAccessEnabled(), CoreMatchers.is(globalAnoymousAccessBeforeUs));
                    Assert.assertThat(response.isUnlicensedAuthenticatedAccessEnabled(), CoreMatchers.is(globalUnlicensedAccessBeforeUs));
                }
            }

        };
    }
}
