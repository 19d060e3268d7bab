/*
 * WebDriver tests that create, edit and delete an SLA metric on the SLA page of a fresh project.
 * Each test goes through createSla. That helper logs in, enters new-metric mode, sets a random
 * name, the start, pause and stop conditions and one goal, then saves and returns the SelectedSla
 * view. The tests read goals back as GoalData and compare JQL, target and calendar with what was
 * entered.
 */
package it.com.tormevex.servicedesk.webdriver.sla;

import com.atlassian.servicedesk.admin.sla.GoalData;
import com.atlassian.servicedesk.admin.sla.SelectedSla;
import com.atlassian.servicedesk.admin.sla.SlaEdit;
import com.atlassian.servicedesk.admin.sla.SlaPage;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class SlaTest extends BaseServiceDeskWebDriverTest {
    @Fixture
    private static UserFixture admin = UserFixture.createUser().build();
    /**
     * Unlike the static admin, this project fixture is an instance field.
     */
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();

    @Test
    public void create_sla() {
        // Goal values in order: JQL, target time, calendar name.
        GoalData goal = new GoalData("priority=Blocker", "1h", "Sample 9-5 Calendar");
        String slaName = RandomStringUtils.randomAlphanumeric(25);

        SelectedSla selectedSla = createSla(slaName, goal);

        List<GoalData> goals = selectedSla.getGoals();
        assertThat("Sla name is correct", selectedSla.getName(), is(slaName));
        // Two goal rows are expected, and the first one must hold the values entered.
        assertThat("Number of sla goals is correct", goals.size(), is(2));
        GoalData actualGoal = goals.get(0);
        assertThat("Goal JQL is correct", actualGoal.getJql(), is(goal.getJql()));
        assertThat("Goal target is correct", actualGoal.getGoal(), is(goal.getGoal()));
        assertThat("Goal calendar is correct", actualGoal.getCalendar(), is(goal.getCalendar()));
    }

    @Test
    public void edit_sla() {
        GoalData goal1 = new GoalData("priority=Blocker", "1h", "Sample 9-5 Calendar");
        GoalData goal2 = new GoalData("issuetype=Purchase", "5h", "Default 24/7 calendar");
        String slaName = RandomStringUtils.randomAlphanumeric(25);

        SelectedSla selectedSla = createSla(slaName, goal1);
        assertThat("Sla name is correct", selectedSla.getName(), is(slaName));

        // The edit deletes the existing goals and adds goal2. The chain's save ends the goal
        // entry, and slaEdit.save() saves the metric and returns the view checked below.
        SlaEdit slaEdit = selectedSla.edit();
        slaEdit
                .deleteGoals()
                .addGoal()
                .jql(goal2.getJql())
                .goal(goal2.getGoal())
                .calendar(goal2.getCalendar())
                .save();
        selectedSla = slaEdit.save();

        List<GoalData> goals = selectedSla.getGoals();
        assertThat("Number of sla goals is correct", goals.size(), is(2));
        GoalData goalData = goals.get(0);
        assertThat("Goal JQL is correct", goalData.getJql(), is(goal2.getJql()));
        assertThat("Goal target is correct", goalData.getGoal(), is(goal2.getGoal()));
        assertThat("Goal calendar is correct", goalData.getCalendar(), is(goal2.getCalendar()));
    }

    @Test
    public void delete_sla() {
        GoalData goal = new GoalData("priority=Blocker", "1h", "Sample 9-5 Calendar");
        String slaName = RandomStringUtils.randomAlphanumeric(25);

        SelectedSla selectedSla = createSla(slaName, goal);
        // delete returns the SelectedSla shown afterwards, whose name must differ from the deleted
        // one.
        selectedSla = selectedSla.delete();

        assertThat(String.format("Sla [%s] deleted successfully", slaName), selectedSla.getName(), not(slaName));
    }

    private SelectedSla createSla(String slaName, GoalData goal) {

        SlaPage slaPage = loginToSlaPage();
        // The calendar button is expected to be hidden while the page is in new-metric mode.
        SlaEdit slaEdit = slaPage.enterNewMetricMode();

        assertThat("Calendar button should NOT be present on create new metric mode", slaPage.isCalendarButtonPresent(), is(false));

        // The condition strings are passed to the toggles exactly as given. The goal's save ends
        // the goal entry, and the metric itself is saved on the return line.
        slaEdit.name(slaName)
                .toggleStartCondition("com.atlassian.servicedesk:issue-created-sla-condition-factory:issue-created-hit-condition")
                .togglePauseCondition("com.atlassian.servicedesk:status-sla-condition-factory:3")
                .toggleStopCondition("com.atlassian.servicedesk:resolution-sla-condition-factory:resolution-set-hit-condition")
                .addGoal()
                .jql(goal.getJql())
                .goal(goal.getGoal())
                .calendar(goal.getCalendar())
                .save();

        return slaEdit.save();
    }

    private SlaPage loginToSlaPage() {
        return login(admin, SlaPage.class, testProject.get().getProjectKey());
    }
}
