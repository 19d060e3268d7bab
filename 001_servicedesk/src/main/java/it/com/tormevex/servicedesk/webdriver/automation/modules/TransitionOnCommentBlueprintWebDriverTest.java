/*
 * Checks that the "Transition on comment" blueprint is offered in the create-rule dialog, and that
 * saving it produces a ruleset whose stored structure is valid. Users and the project are declared
 * as fixtures for the stateless runner and read through get() inside tests. The browser logs in as
 * the admin fixture before each test. The save test names and saves the blueprint in the browser,
 * then fetches the ruleset by the returned id over REST. It walks the rule, its trigger and both
 * IF-THEN blocks, asserting counts and that each checked validation response has no field or
 * global errors.
 */
package it.com.tormevex.servicedesk.webdriver.automation.modules;

import com.atlassian.servicedesk.agent.settings.automation.AutomationEditRulePage;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.IfThenResponse;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleResponse;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.WhenHandlerResponse;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class TransitionOnCommentBlueprintWebDriverTest extends BlueprintWebDriverTestSupport
{

    private static final String TRANSITION_ON_COMMENT_BLUEPRINT_NAME = "Transition on comment";
    private static final String RULESET_NAME = "Transition on comment rule";

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private UserFixture ashton = UserFixture.createUser().build();

    // Project owned by ashton, with admin given ADMIN, JIRA_ADMIN and AGENT roles and ashton given
    // AGENT and ADMIN. This initializer names admin and ashton directly, so Java requires both
    // fields to be declared above it.
    @Fixture private
    SDProjectFixture projectFixture = SDProjectFixture.createProject(ashton)
            .withUser(admin, UserRole.ADMIN, UserRole.JIRA_ADMIN, UserRole.AGENT)
            .withUser(ashton, UserRole.AGENT, UserRole.ADMIN)
            .build();


    @Before
    public void setup()
    {
        // Logs in with the admin fixture's generated credentials rather than fixed ones, so the
        // session matches the user the runner created.
        product.quickLogin(admin.get().getUsername(), admin.get().getPassword());
    }

    @Test
    public void testBlueprintBeingVisible()
    {
        final String projectKey = projectFixture.get().getProjectKey();
        // Only visibility is checked; this test neither opens nor saves the blueprint.
        Assert.assertTrue(isBlueprintVisibleOnCreateRuleDialog(TRANSITION_ON_COMMENT_BLUEPRINT_NAME, projectKey ));
    }

    @Test
    public void testSaveBluePrintAsNewRuleSet()
    {
        // Option.option wraps the password, giving an empty option instead of a null argument if
        // the fixture has no password.
        getAutomationRestClient().as(admin.get().getUsername(), Option.option(admin.get().getPassword()));

        final String projectKey = projectFixture.get().getProjectKey();

        final AutomationEditRulePage editRulePage = this.goToBluePrintPage(TRANSITION_ON_COMMENT_BLUEPRINT_NAME, projectKey);
        editRulePage.enterRulesetName(RULESET_NAME);

        // The id returned by the save is the link between the browser steps above and the REST
        // checks below.
        long ruleSetId = saveRuleAndRetrieveId(editRulePage);

        // The Either holds the raw ClientResponse on the left when the fetch fails, and the parsed
        // ruleset on the right.
        Either<ClientResponse, RuleSetResponse> ruleSetEither = getRuleSetClient().getRuleSet(ruleSetId);

        // Asserting isRight first gives a readable failure; calling right().get() on a left value
        // would throw instead.
        Assert.assertTrue("Ruleset could not be retrieved", ruleSetEither.isRight());

        RuleSetResponse ruleSetResponse = ruleSetEither.right().get();
        Assert.assertEquals(RULESET_NAME, ruleSetResponse.getName());
        // longValue() unboxes the id so that assertEquals(long, long) is chosen; pairing a long
        // with a Long is ambiguous between the long and Object overloads. A null id throws
        // NullPointerException here.
        Assert.assertEquals(ruleSetId, ruleSetResponse.getId().longValue());

        Assert.assertTrue("Ruleset has field validation errors",
                ruleSetResponse.getValidationResponse().getFieldErrors().isEmpty());
        Assert.assertTrue("Ruleset has global validation errors",
                ruleSetResponse.getValidationResponse().getGlobalErrors().isEmpty());

        List<RuleResponse> ruleResponseList = ruleSetResponse.getRules();
        // Exactly one rule is required, so get(0) below is in range.
        Assert.assertEquals(1, ruleResponseList.size());

        RuleResponse ruleResponse = ruleResponseList.get(0);

        List<WhenHandlerResponse> whenHandlerResponseList = ruleResponse.getWhen().getWhenHandlers();
        Assert.assertEquals(1, whenHandlerResponseList.size());

        Assert.assertEquals("Comment added", whenHandlerResponseList.get(0).getName());
        Assert.assertTrue("whenHandler of this ruleset has field validation errors",
                whenHandlerResponseList.get(0).getValidationResponse().getFieldErrors().isEmpty());
        Assert.assertTrue("whenHandler of this ruleset has global validation errors",
                whenHandlerResponseList.get(0).getValidationResponse().getGlobalErrors().isEmpty());

        List<IfThenResponse> ifThenResponseList = ruleResponse.getIfThens();
        // Two IF-THEN blocks are expected. Each is checked below for four conditions and one
        // action, with validation read on the IF and THEN blocks as a whole rather than on each
        // condition or action.
        Assert.assertEquals(2, ifThenResponseList.size());

        Assert.assertEquals(4, ifThenResponseList.get(0).getIf().getIfConditions().size());
        Assert.assertEquals(1, ifThenResponseList.get(0).getThen().getThenActions().size());

        Assert.assertTrue("1st ifCondition of this ruleset has field validation errors",
                ifThenResponseList.get(0).getIf().getValidationResponse().getFieldErrors().isEmpty());
        Assert.assertTrue("1st ifCondition of this ruleset has global validation errors",
                ifThenResponseList.get(0).getIf().getValidationResponse().getGlobalErrors().isEmpty());

        Assert.assertTrue("1st thenAction of this ruleset has field validation errors",
                ifThenResponseList.get(0).getThen().getValidationResponse().getFieldErrors().isEmpty());
        Assert.assertTrue("1st thenAction of this ruleset has global validation errors",
                ifThenResponseList.get(0).getThen().getValidationResponse().getGlobalErrors().isEmpty());

        Assert.assertEquals(4, ifThenResponseList.get(1).getIf().getIfConditions().size());
        Assert.assertEquals(1, ifThenResponseList.get(1).getThen().getThenActions().size());
        Assert.assertTrue("2nd ifCondition of this ruleset has field validation errors",
                ifThenResponseList.get(1).getIf().getValidationResponse().getFieldErrors().isEmpty());
        Assert.assertTrue("2nd ifCondition of this ruleset has global validation errors",
                ifThenResponseList.get(1).getIf().getValidationResponse().getGlobalErrors().isEmpty());

        Assert.assertTrue("2nd thenAction of this ruleset has field validation errors",
                ifThenResponseList.get(1).getThen().getValidationResponse().getFieldErrors().isEmpty());
        Assert.assertTrue("2nd thenAction of this ruleset has global validation errors",
                ifThenResponseList.get(1).getThen().getValidationResponse().getGlobalErrors().isEmpty());
    }
}
