// Product test framework (own code): the wiki host the knowledge-base tests link to, at the tested product's base URL (system property http.confluence.url, by default the local stand-in).
package com.atlassian.servicedesk.test.utils;

import com.atlassian.Products;
import com.atlassian.confluence.test.ConfluenceInjectedBaseUrlSelector;
import com.atlassian.confluence.test.rest.ConfluenceJacksonClientBuilder;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.VersionedRpcBaseResolver;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;

public final class ConfluenceConfiguration {
    public static final ConfluenceTestedProduct CONFLUENCE_PRODUCT = Products.CONFLUENCE();
    public static final String CONFLUENCE_URL = CONFLUENCE_PRODUCT.getProductInstance().getBaseUrl();
    public static final String CONFLUENCE_INSTANCE_ID = CONFLUENCE_PRODUCT.getProductInstance().getInstanceId();
    public static final ConfluenceRpcClient CONFLUENCE_RPC =
            new ConfluenceRpcClient(new ConfluenceInjectedBaseUrlSelector(CONFLUENCE_URL), VersionedRpcBaseResolver.V2);
    public static final ConfluenceRestClient CONFLUENCE_REST_CLIENT =
            new ConfluenceRestClient(new ConfluenceInjectedBaseUrlSelector(CONFLUENCE_URL), ConfluenceJacksonClientBuilder.newClient());

    private ConfluenceConfiguration() {
    }
}
