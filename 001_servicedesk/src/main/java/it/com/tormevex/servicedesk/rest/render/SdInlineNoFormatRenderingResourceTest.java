/*
 * Integration tests that send one wiki-markup string full of sd-inline-noformat tags to the plain
 * and customer renderers as an administrator and compare the returned HTML with exact strings. The
 * rule is built with both renderer flags, and the default tests expect HTML, written for both
 * flags on. Each feature-off test disables one flag for the site before rendering, which selects
 * one of the other two expected strings. The customer variants expect the same strings with every
 * "<br/>" written as "<br>".
 */
package it.com.tormevex.servicedesk.rest.render;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.TextRendererClient;
import com.google.common.collect.Sets;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class SdInlineNoFormatRenderingResourceTest extends BaseServiceDeskIntegrationTest {

    /**
     * Holds 11 tags, an odd count: pairs wrap wiki bold, the text inside a color macro, raw HTML
     * and a run with blank lines, and a "$" sits directly before a tag, so how that tag is treated
     * decides which text the last tags wrap.
     */
    private final static String MARKUP = "Start of " +
            "{sd-inline-noformat}*something*{sd-inline-noformat}" +
            " good ... maybe!" +
            "\n\nThis color word will be {color:red}{sd-inline-noformat}red{sd-inline-noformat}{color}" +
            "\n\n" +
            "{sd-inline-noformat}<b>Bold</b> text{sd-inline-noformat} and {sd-inline-noformat}" +
            "new\nline\n\n" +
            "this _too_, and\n\n" +
            "me too.{sd-inline-noformat} +The+ ${sd-inline-noformat}End{sd-inline-noformat} is here" +
            "{sd-inline-noformat}";

    /**
     * Both flags on: wiki syntax inside the tags stays literal, raw HTML is escaped twice, spaces
     * become &nbsp; and newlines become <br/>. "${sd-inline-noformat}" stays as text, so the next
     * two tags wrap " is here" and no tag is left over.
     */
    private final static String HTML = "<p>Start of " +
            "<span class=\"sd-inline-noformat\">*something*</span>" +
            " good ... maybe!</p>\n" +
            "\n" +
            "<p>This color word will be <font color=\"red\"><span class=\"sd-inline-noformat\">red</span></font></p>\n" +
            "\n" +
            "<p><span class=\"sd-inline-noformat\">&amp;lt;b&amp;gt;Bold&amp;lt;/b&amp;gt;&nbsp;text</span> " +
            "and <span class=\"sd-inline-noformat\">new<br/>line<br/>" +
            "<br/>this&nbsp;_too_,&nbsp;and<br/><br/>" +
            "me&nbsp;too.</span> <ins>The</ins> ${sd-inline-noformat}End<span class=\"sd-inline-noformat\">&nbsp;is&nbsp;here</span></p>";

    /**
     * With the no-format renderer off, the tags come out literally and each tagged run is split
     * out of its paragraph. The text between tags is rendered normally: *something* becomes <b>,
     * _too_ becomes <em>, raw HTML is escaped once and spaces stay plain.
     */
    private final static String NO_FORMAT_FEATURE_OFF_HTML = "<p>Start of" +
            " </p>\n" +
            "{sd-inline-noformat}<b>something</b>{sd-inline-noformat}\n<p> good ... maybe!</p>\n" +
            "\n" +
            "<p>This color word will be <font color=\"red\">{sd-inline-noformat}red{sd-inline-noformat}</font></p>\n" +
            "\n" +
            "{sd-inline-noformat}&lt;b&gt;Bold&lt;/b&gt; text{sd-inline-noformat}\n" +
            "<p> and </p>\n" +
            "{sd-inline-noformat}new<br/>\n" +
            "line<br/>\n" +
            "<br/>\n" +
            "this <em>too</em>, and<br/>\n" +
            "<br/>\n" +
            "me too.{sd-inline-noformat}\n<p>" +
            " <ins>The</ins> ${sd-inline-noformat}End</p>\n" +
            "{sd-inline-noformat} is here" +
            "{sd-inline-noformat}";

    /**
     * With the variable rule off, "$" no longer keeps the following tag literal, so that tag opens
     * a span around "End", " is here" keeps plain spaces and the eleventh tag has no partner and
     * is emitted as text after the paragraph.
     */
    private final static String CONSIDER_VARIABLE_FORMAT_FEATURE_OFF_HTML = "<p>Start of " +
            "<span class=\"sd-inline-noformat\">*something*</span>" +
            " good ... maybe!</p>\n" +
            "\n" +
            "<p>This color word will be <font color=\"red\"><span class=\"sd-inline-noformat\">red</span></font></p>\n" +
            "\n" +
            "<p><span class=\"sd-inline-noformat\">&amp;lt;b&amp;gt;Bold&amp;lt;/b&amp;gt;&nbsp;text</span> " +
            "and <span class=\"sd-inline-noformat\">new<br/>line<br/>" +
            "<br/>this&nbsp;_too_,&nbsp;and<br/><br/>" +
            "me&nbsp;too.</span> <ins>The</ins> $<span class=\"sd-inline-noformat\">End</span> is here</p>\n" +
            "{sd-inline-noformat}";

    /**
     * Each flag in this set is one a test below may disable; the expected strings assume both
     * start out on.
     */
    @Rule
    public TestRule rule = new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(
            SDIntegrationTestFeatureFlags.RENDERER_CONSIDER_VARIABLE_FORMAT_FEATURE(),
            SDIntegrationTestFeatureFlags.NO_FORMAT_RENDERER()
    ));

    /**
     * Member of jira-administrators.
     */
    @Fixture
    private static UserFixture admin = UserFixture.createUser().groups("jira-administrators").build();

    /**
     * Built anew in setup for each test and bound to the admin fixture.
     */
    private TextRendererClient textRendererClient;

    @Before
    public void setup() {
        textRendererClient = new TextRendererClient(environmentData());
        textRendererClient.asUser(admin.get());
    }

    @Test
    public void requesting_html_from_wiki_markup_text_that_uses_sd_inline_noformat_component() {
        // Option.none() leaves the link-target choice unset; MARKUP has no links, so it does not
        // affect this output.
        final String actualHtml = textRendererClient.wikiRendering(MARKUP, Option.none());

        Assert.assertThat("Render Html is expected for wiki", actualHtml, CoreMatchers.is(HTML));
    }

    @Test
    public void requesting_html_from_wiki_markup_text_that_uses_sd_inline_noformat_component_when_feature_off() {
        // Must run before rendering, since the flag state at request time decides the output.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.NO_FORMAT_RENDERER());
        final String actualHtml = textRendererClient.wikiRendering(MARKUP, Option.none());

        Assert.assertThat("Render Html is expected for wiki", actualHtml, CoreMatchers.is(NO_FORMAT_FEATURE_OFF_HTML));
    }

    @Test
    public void requesting_html_from_wiki_markup_text_that_uses_sd_inline_noformat_component_when_consider_variable_feature_off() {
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.RENDERER_CONSIDER_VARIABLE_FORMAT_FEATURE());
        final String actualHtml = textRendererClient.wikiRendering(MARKUP, Option.none());

        Assert.assertThat("Render Html is expected for wiki", actualHtml, CoreMatchers.is(CONSIDER_VARIABLE_FORMAT_FEATURE_OFF_HTML));
    }

    @Test
    public void requesting_customer_html_from_wiki_markup_text_that_uses_sd_inline_noformat_component() {
        final String actualHtml = textRendererClient.customerWikiRendering(MARKUP, Option.none());

        // Customer rendering is expected to differ only in writing line breaks as "<br>".
        Assert.assertThat("Render Html is expected for customer wiki", actualHtml, CoreMatchers.is(replaceXhtmlLineBreak(HTML)));
    }

    @Test
    public void requesting_customer_html_from_wiki_markup_text_that_uses_sd_inline_noformat_component_when_feature_off() {
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.NO_FORMAT_RENDERER());
        final String actualHtml = textRendererClient.customerWikiRendering(MARKUP, Option.none());

        Assert.assertThat("Render Html is expected for customer wiki", actualHtml, CoreMatchers.is(replaceXhtmlLineBreak(NO_FORMAT_FEATURE_OFF_HTML)));
    }

    @Test
    public void requesting_customer_html_from_wiki_markup_text_that_uses_sd_inline_noformat_component_when_consider_variable_feature_off() {
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.RENDERER_CONSIDER_VARIABLE_FORMAT_FEATURE());
        final String actualHtml = textRendererClient.customerWikiRendering(MARKUP, Option.none());

        Assert.assertThat("Render Html is expected for customer wiki", actualHtml, CoreMatchers.is(replaceXhtmlLineBreak(CONSIDER_VARIABLE_FORMAT_FEATURE_OFF_HTML)));
    }

    /**
     * The pattern holds no regex metacharacters, so it matches literally: "new<br/>line" becomes
     * "new<br>line".
     */
    private static String replaceXhtmlLineBreak(String html) {
        return html.replaceAll("<br/>", "<br>");
    }
}
