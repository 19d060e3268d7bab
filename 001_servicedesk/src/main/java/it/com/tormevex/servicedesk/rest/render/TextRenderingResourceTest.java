/*
 * Integration tests for the plain and customer wiki renderers reached through TextRendererClient,
 * covering access rules and exact HTML. Fixtures create an administrator with a distinctive
 * display name, an external customer, and a service desk project where the first is admin and
 * agent and the second is a customer. setup binds the client to the administrator, and tests that
 * need another identity switch it before their request. Expected HTML embeds context paths and
 * base URLs computed from the test environment, so the strings adapt to where the instance is
 * served.
 */
package it.com.tormevex.servicedesk.rest.render;

import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.TextRendererClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Iterables;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.hamcrest.OptionMatchers;

import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class TextRenderingResourceTest extends BaseServiceDeskIntegrationTest
{
    /**
     * One external link and one ":)" emoticon, so outputs show both link attributes and the
     * emoticon image path.
     */
    private static final String MARKUP = "This is some simple markup with a [link|http://example.com] and :)";
    /**
     * Plain renderer output with no target choice: the emoticon img is self-closed with "/>" and
     * its src sits under the context path's /images.
     */
    private static final String HTML = "<p>This is some simple markup with a <a href=\"http://example.com\" class=\"external-link\" rel=\"nofollow\">link</a> and " +
            "<img class=\"emoticon\" src=\"" + getContextPath() + "/images/icons/emoticons/smile.png\" height=\"16\" width=\"16\" align=\"absmiddle\" alt=\"\" border=\"0\"/></p>";

    /**
     * Requesting a target adds target="_blank" to the link, and here the img ends with ">" rather
     * than "/>".
     */
    private static final String HTML_TARGET = "<p>This is some simple markup with a <a href=\"http://example.com\" class=\"external-link\" rel=\"nofollow\" target=\"_blank\">link</a> and " +
            "<img class=\"emoticon\" src=\"" + getContextPath() + "/images/icons/emoticons/smile.png\" height=\"16\" width=\"16\" align=\"absmiddle\" alt=\"\" border=\"0\"></p>";

    /**
     * Customer renderer output: the emoticon src gains the /servicedesk/customershim prefix and
     * the img ends with ">".
     */
    private static final String SHIMMED_HTML = "<p>This is some simple markup with a <a href=\"http://example.com\" class=\"external-link\" rel=\"nofollow\">link</a> and " +
            "<img class=\"emoticon\" src=\"" + getContextPath() + "/servicedesk/customershim/images/icons/emoticons/smile.png\" " +
            "height=\"16\" width=\"16\" align=\"absmiddle\" alt=\"\" border=\"0\"></p>";

    private static final String SHIMMED_HTML_TARGET = "<p>This is some simple markup with a <a href=\"http://example.com\" class=\"external-link\" rel=\"nofollow\" target=\"_blank\">link</a> and " +
            "<img class=\"emoticon\" src=\"" + getContextPath() + "/servicedesk/customershim/images/icons/emoticons/smile.png\" height=\"16\" width=\"16\" align=\"absmiddle\" alt=\"\" border=\"0\"></p>";

    @Fixture
    private static UserFixture admin = UserFixture.createUser().displayName("I AM the AdminiSTRATOR").build();

    @Fixture
    private static UserFixture externalCustomer = UserFixture.createUser().build();

    /**
     * Gives the customer a role in a real project, so the redirect and customer rendering tests
     * run as a known customer, not an unrelated user.
     */
    @Fixture
    private static SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(externalCustomer, UserRole.CUSTOMER)
            .build();

    private TextRendererClient textRendererClient;

    @Before
    public void setup()
    {
        textRendererClient = new TextRendererClient(environmentData());
        // Default identity; tests needing anonymous or customer access override it before their
        // request.
        textRendererClient.asUser(admin.get());
    }

    @Test
    public void requesting_html_from_wiki_markup_text_anonymous_error()
    {
        textRendererClient.asAnonymous();
        // Expects status 401 and reads the error body for its reason key.
        ErrorCollectionResponse errorCollectionResponse = textRendererClient.wikiRenderingWithError(MARKUP, 401);

        Assert.assertThat("Expect unauthenticated error", errorCollectionResponse.getReasonKey(), CoreMatchers.is("sd.admin.servicedesk.error.authenticated.user.required"));
    }

    @Test
    public void requesting_html_from_customer_wiki_markup_text_anonymous_error()
    {
        textRendererClient.asAnonymous();
        ErrorCollectionResponse errorCollectionResponse = textRendererClient.customerWikiRenderingWithError(MARKUP, 401);

        Assert.assertThat("Expect unauthenticated error", errorCollectionResponse.getReasonKey(), CoreMatchers.is("sd.admin.servicedesk.error.authenticated.user.required"));
    }

    @Test
    public void requesting_html_from_wiki_markup_text_externalCustomer_error()
    {
        textRendererClient.asUser(externalCustomer.get());

        // Returns the raw response so the redirect header can be read instead of followed.
        ClientResponse clientResponse = textRendererClient.wikiRenderingWithRedirect(MARKUP);

        String expectedEndPath = "/servicedesk/customer/portals";

        // A missing header yields an empty list, so first gives none and the assertion fails
        // instead of throwing.
        Option<String> location = Iterables.first(clientResponse.getHeaders().getOrDefault("location", Collections.emptyList()));
        // The location may be relative to the context path or absolute under the base URL; either
        // is accepted.
        Assert.assertThat("Customer should be redirected to the customer portal", location, OptionMatchers.isSome(CoreMatchers.either(CoreMatchers.is(getContextPath() + expectedEndPath)).or(CoreMatchers.is(getBaseUrl() + expectedEndPath))));
    }

    @Test
    public void requesting_html_from_customer_wiki_markup_text_externalCustomer_not_error()
    {
        textRendererClient.asUser(externalCustomer.get());

        String html = textRendererClient.customerWikiRendering(MARKUP);

        Assert.assertThat("Render Html is expected for customer wiki", html, CoreMatchers.is(SHIMMED_HTML));
    }

    @Test
    public void requesting_html_from_wiki_markup_text()
    {
        // Empty input renders to an empty string, not an empty paragraph.
        Assert.assertThat("Render Empty Html is expected for wiki", textRendererClient.wikiRendering(""), CoreMatchers.is(""));

        Assert.assertThat("Render Html is expected for wiki", textRendererClient.wikiRendering(MARKUP, Option.none()), CoreMatchers.is(HTML));
        // Option.some(false) must match Option.none(): only true adds target attributes.
        Assert.assertThat("Render Html is expected for wiki", textRendererClient.wikiRendering(MARKUP, Option.some(false)), CoreMatchers.is(HTML));
        Assert.assertThat("Render Html is expected for wiki", textRendererClient.wikiRendering(MARKUP, Option.some(true)), CoreMatchers.is(HTML_TARGET));

        // With no links, requesting a target changes nothing beyond the usual paragraph wrapping.
        Assert.assertThat("Render Html is expected for wiki", textRendererClient.wikiRendering("This has no links", Option.some(true)), CoreMatchers.is("<p>This has no links</p>"));
    }

    @Test
    public void requesting_html_from_customer_wiki_markup_text()
    {
        Assert.assertThat("Render Empty Html is expected customer for wiki", textRendererClient.customerWikiRendering(""), CoreMatchers.is(""));

        Assert.assertThat("Render Html is expected for customer wiki", textRendererClient.customerWikiRendering(MARKUP, Option.none()), CoreMatchers.is(SHIMMED_HTML));
        Assert.assertThat("Render Html is expected for customer wiki", textRendererClient.customerWikiRendering(MARKUP, Option.some(false)), CoreMatchers.is(SHIMMED_HTML));
        Assert.assertThat("Render Html is expected for customer wiki", textRendererClient.customerWikiRendering(MARKUP, Option.some(true)), CoreMatchers.is(SHIMMED_HTML_TARGET));

        Assert.assertThat("Render Html is expected for customer wiki", textRendererClient.customerWikiRendering("This has no links", Option.some(true)), CoreMatchers.is("<p>This has no links</p>"));
    }

    @Test
    public void requesting_html_from_customer_wiki_markup_text_user_mention_link_as_jira_user()
    {
        // "[~username]" is the wiki mention syntax for a user.
        String markup = "[~"+admin.get().getUsername()+"]";

        // Seen by a Jira user, the mention becomes a profile link carrying the user-hover class,
        // the username in rel and the display name as text.
        Assert.assertThat("Render Html is expected for customer wiki when jira user", textRendererClient.customerWikiRendering(markup), CoreMatchers.is("<p><a href=\""+buildUserUrl(admin.get().getUsername())+"\" class=\"user-hover\" rel=\""+admin.get().getUsername()+"\">"+admin.get().getDisplayName()+"</a></p>"));
    }

    @Test
    public void requesting_html_from_customer_wiki_markup_text_user_mention_link_as_external_user()
    {
        String markup = "[~"+admin.get().getUsername()+"]";

        textRendererClient.asUser(externalCustomer.get());

        // Seen by the external customer, the same mention renders only the display name, with no
        // link.
        Assert.assertThat("Render Html is expected for customer wiki when external customer", textRendererClient.customerWikiRendering(markup), CoreMatchers.is("<p>" + admin.get().getDisplayName() + "</p>"));
    }

    private static String getBaseUrl() {
        // Trailing slashes are stripped so appended paths starting with "/" don't produce a double
        // slash.
        return StringUtils.stripEnd(environmentData().getBaseUrl().toString(), "/");
    }

    private static String getContextPath() {
        // A root context path "/" becomes "", so emoticon src values begin with "/images".
        return StringUtils.stripEnd(environmentData().getBaseUrl().getPath(), "/");
    }

    private static String buildUserUrl(String username) {
        // Matches the href the renderer emits for a mention of this username.
        return getBaseUrl() + "/secure/ViewProfile.jspa?name=" + username;
    }
}
