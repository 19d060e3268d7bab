/*
 * Browser tests for the "Transition on comment" automation blueprint, run against freshly
 * generated service desk data with the admin account logged in. One test only checks that the
 * blueprint is offered in the create-rule dialog for the first project. The other opens the
 * blueprint, names the ruleset, and saves it through the base-class helper that returns the new
 * ruleset id. It then reads the stored ruleset back through the REST rule-set client rather than
 * from the page. The expected structure is one rule with a single "Comment is added to an issue"
 * WHEN handler and two IF-THEN blocks of three conditions and one action each. No level may carry
 * field or global validation errors.
 */
package it.com.tormevex.servicedesk.webdriver.automation.modules;

import com.atlassian.fugue.Either;
import com.atlassian.servicedesk.agent.settings.automation.AutomationEditRulePage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.IfThenResponse;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleResponse;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.WhenHandlerResponse;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TransitionOnCommentBlueprintWebDriverTest extends BlueprintWebDriverTestSupport {

    private static final String TRANSITION_ON_COMMENT_BLUEPRINT_NAME = "Transition on comment";
    private static final String RULESET_NAME = "Transition on comment rule";

    private IntegrationTestSetupResponse setupData;

    @Before
    public void setup() {
        IntegrationTestSetup simpleTestSetup = IntegrationTestSetupGenerator.aServiceDeskWithAdminAndAshton().buildData();
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);

        product.quickLogin("admin", "admin");
    }

    @Test
    public void testBlueprintBeingVisible() {
        String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();

        assertTrue(isBlueprintVisibleOnCreateRuleDialog(TRANSITION_ON_COMMENT_BLUEPRINT_NAME, projectKey));
    }

    @Test
    public void testSaveBluePrintAsNewRuleSet() {
        getAutomationRestClient().asAdmin();

        String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();

        AutomationEditRulePage editRulePage = goToBluePrintPage(TRANSITION_ON_COMMENT_BLUEPRINT_NAME, projectKey);
        // The name must be entered before saving, because the saved ruleset is later compared
        // against RULESET_NAME.
        editRulePage.enterRulesetName(RULESET_NAME);

        // The returned id is the key for the REST lookup below, so the check does not depend on
        // what the page shows.
        long ruleSetId = saveRuleAndRetrieveId(editRulePage);

        // The Right side holds the parsed ruleset; the Left side holds the raw HTTP response when
        // the call did not produce one.
        Either<ClientResponse, RuleSetResponse> ruleSetEither = getRuleSetClient().getRuleSet(ruleSetId);
        assertTrue("Ruleset could not be retrieved", ruleSetEither.isRight());
        // Reached only after the isRight assertion has passed; on a Left, right().get() would fail
        // with a less readable error.
        RuleSetResponse ruleSetResponse = ruleSetEither.right().get();

        assertEquals(RULESET_NAME, ruleSetResponse.getName());
        // getId() is unboxed so the call binds to the long overload of assertEquals. Mixing long
        // and Long would make the overload choice ambiguous, and a null id would throw here.
        assertEquals(ruleSetId, ruleSetResponse.getId().longValue());
        // These top-level checks cover only the ruleset itself. The nested WHEN, IF and THEN parts
        // carry their own validation responses, checked below.
        assertTrue("Ruleset has field validation errors", ruleSetResponse.getValidationResponse().getFieldErrors().isEmpty());
        assertTrue("Ruleset has global validation errors", ruleSetResponse.getValidationResponse().getGlobalErrors().isEmpty());

        List<RuleResponse> ruleResponseList = ruleSetResponse.getRules();
        // Exactly one rule is expected, so index 0 below is the whole rule.
        assertEquals(1, ruleResponseList.size());
        RuleResponse ruleResponse = ruleResponseList.get(0);

        List<WhenHandlerResponse> whenHandlerResponseList = ruleResponse.getWhen().getWhenHandlers();
        // One WHEN handler is expected; its name identifies the comment-added trigger.
        assertEquals(1, whenHandlerResponseList.size());
        assertEquals("Comment is added to an issue", whenHandlerResponseList.get(0).getName());
        assertTrue("whenHandler of this ruleset has field validation errors",
                whenHandlerResponseList.get(0).getValidationResponse().getFieldErrors().isEmpty());
        assertTrue("whenHandler of this ruleset has global validation errors",
                whenHandlerResponseList.get(0).getValidationResponse().getGlobalErrors().isEmpty());

        List<IfThenResponse> ifThenResponseList = ruleResponse.getIfThens();
        // Two IF-THEN blocks are expected. Index 0 and index 1 are then checked with identical
        // counts: three IF conditions and one THEN action each, plus empty error lists on both
        // sides.
        assertEquals(2, ifThenResponseList.size());

        assertEquals(3, ifThenResponseList.get(0).getIf().getIfConditions().size());
        assertEquals(1, ifThenResponseList.get(0).getThen().getThenActions().size());
        assertTrue("1st ifCondition of this ruleset has field validation errors",
                ifThenResponseList.get(0).getIf().getValidationResponse().getFieldErrors().isEmpty());
        assertTrue("1st ifCondition of this ruleset has global validation errors",
                ifThenResponseList.get(0).getIf().getValidationResponse().getGlobalErrors().isEmpty());
        assertTrue("1st thenAction of this ruleset has field validation errors",
                ifThenResponseList.get(0).getThen().getValidationResponse().getFieldErrors().isEmpty());
        assertTrue("1st thenAction of this ruleset has global validation errors",
                ifThenResponseList.get(0).getThen().getValidationResponse().getGlobalErrors().isEmpty());

        // The second block mirrors the first block's expectations exactly.
        assertEquals(3, ifThenResponseList.get(1).getIf().getIfConditions().size());
        assertEquals(1, ifThenResponseList.get(1).getThen().getThenActions().size());
        assertTrue("2nd ifCondition of this ruleset has field validation errors",
                ifThenResponseList.get(1).getIf().getValidationResponse().getFieldErrors().isEmpty());
        assertTrue("2nd ifCondition of this ruleset has global validation errors",
                ifThenResponseList.get(1).getIf().getValidationResponse().getGlobalErrors().isEmpty());
        assertTrue("2nd thenAction of this ruleset has field validation errors",
                ifThenResponseList.get(1).getThen().getValidationResponse().getFieldErrors().isEmpty());
        assertTrue("2nd thenAction of this ruleset has global validation errors",
                ifThenResponseList.get(1).getThen().getValidationResponse().getGlobalErrors().isEmpty());
    }
}
