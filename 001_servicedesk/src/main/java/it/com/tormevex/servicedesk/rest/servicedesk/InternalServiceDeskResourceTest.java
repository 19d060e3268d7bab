/*
 * Integration test for the internal endpoint that lists the service desks where the current user
 * is a project admin. Fixtures create three users and three service-desk projects, all created by
 * admin, each granting the users a different mix of roles. The expected DTOs are built from those
 * projects, and each test switches the client to one user before calling
 * getServiceDesksByProjectAdmin. Assertions first require a Right result, then check its page. The
 * pagination test also lowers a global maximum page size through the backdoor, so that size is
 * reset before every test and once after the class.
 */
package it.com.tormevex.servicedesk.rest.servicedesk;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.json.models.InternalServiceDeskDTO;
import com.atlassian.servicedesk.webtest.json.models.PagedDTO;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.client.InternalServiceDeskClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Function;
import java.util.stream.Stream;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class InternalServiceDeskResourceTest extends BaseServiceDeskIntegrationTest
{

    // Admin creates every project and holds ADMIN and AGENT in each, so admin is expected to see
    // all three desks.
    @Fixture
    private final UserFixture admin = UserFixture.createUser()
            .build();

    @Fixture
    private final UserFixture user = UserFixture.createUser()
            .build();

    @Fixture
    private final UserFixture agent = UserFixture.createUser()
            .build();

    // The only project where user is ADMIN; agent is AGENT only in every project, so agent never
    // qualifies.
    @Fixture
    private final SDProjectFixture USER_IS_ADMIN_AND_AGENT = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(user, UserRole.ADMIN, UserRole.AGENT)
            .withUser(agent, UserRole.AGENT)
            .build();

    // Here user holds only AGENT, so this desk must be excluded from user's list.
    @Fixture
    private final SDProjectFixture USER_IS_ADMIN = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(user, UserRole.AGENT)
            .withUser(agent, UserRole.AGENT)
            .build();

    // User is not added to this project at all.
    @Fixture
    private final SDProjectFixture USER_HAS_NO_ROLES = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(agent, UserRole.AGENT)
            .build();

    // Declared after the fixture fields because instance initialisers run in textual order, so the
    // fixture objects already exist when get() is called here. Only id, project id and project
    // name are set, and returned items are compared against these with equals.
    private final InternalServiceDeskDTO USER_IS_ADMIN_AND_AGENT_DTO = InternalServiceDeskDTO.builder()
            .setId(USER_IS_ADMIN_AND_AGENT.get().getServiceDeskId())
            .setProjectId(USER_IS_ADMIN_AND_AGENT.get().getProjectId())
            .setProjectName(USER_IS_ADMIN_AND_AGENT.get().getProjectName())
            .build();

    private final InternalServiceDeskDTO USER_IS_ADMIN_DTO = InternalServiceDeskDTO.builder()
            .setId(USER_IS_ADMIN.get().getServiceDeskId())
            .setProjectId(USER_IS_ADMIN.get().getProjectId())
            .setProjectName(USER_IS_ADMIN.get().getProjectName())
            .build();

    private final InternalServiceDeskDTO USER_HAS_NO_ROLES_DTO = InternalServiceDeskDTO.builder()
            .setId(USER_HAS_NO_ROLES.get().getServiceDeskId())
            .setProjectId(USER_HAS_NO_ROLES.get().getProjectId())
            .setProjectName(USER_HAS_NO_ROLES.get().getProjectName())
            .build();

    // Each test calls asUser before its request to choose whose view of the desks is checked.
    private InternalServiceDeskClient internalServiceDeskClient = new InternalServiceDeskClient(environmentData());

    // The pagination test sets the maximum page size to 2. Without this reset, a later test could
    // see its results capped at two.
    @Before
    public void resetMaximumServiceDesksPerPageBefore()
    {
        backdoor.sdGlobalPropertiesBackdoor().resetMaximumServiceDesksPerPage();
    }

    // Static and run once after all tests, so later test classes start from the reset page size.
    @AfterClass
    public static void resetMaximumServiceDesksPerPageAfterClass()
    {
        backdoor.sdGlobalPropertiesBackdoor().resetMaximumServiceDesksPerPage();
    }


    // internal/servicedesk get tests

    @Test
    public void getServiceDesksByProjectAdmin_returns_service_desks_where_current_user_is_agent_and_project_admin_for_1_service_desk()
    {
        // User is admin and agent only in USER_IS_ADMIN_AND_AGENT. Passing null for start and
        // limit leaves both unset in the request.
        internalServiceDeskClient.asUser(user.get());

        final Either<ClientResponse, PagedDTO<InternalServiceDeskDTO>> result =
                internalServiceDeskClient.getServiceDesksByProjectAdmin(null, null);

        // The map only touches a Right; an error response arrives as a Left and fails isRight.
        MatcherAssert.assertThat(String.format("User is project admin and agent for one service desk, " +
                                                 "should return that project, returned : %s", result),
                result.map(PagedDTO::getValues),
                EitherMatchers.isRight(Matchers.containsInAnyOrder(USER_IS_ADMIN_AND_AGENT_DTO)));
    }


    @Test
    public void getServiceDesksByProjectAdmin_returns_service_desks_where_current_user_is_agent_and_project_admin_for_more_than_1_service_desks()
    {
        internalServiceDeskClient.asUser(admin.get());

        final Either<ClientResponse, PagedDTO<InternalServiceDeskDTO>> result =
                internalServiceDeskClient.getServiceDesksByProjectAdmin(null, null);

        MatcherAssert.assertThat(String.format("User manages three service desks, should return list of all, returned : %s", result),
                result.map(PagedDTO::getValues),
                EitherMatchers.isRight(Matchers.containsInAnyOrder(USER_HAS_NO_ROLES_DTO, USER_IS_ADMIN_AND_AGENT_DTO, USER_IS_ADMIN_DTO)));
    }

    @Test
    public void getServiceDesksByProjectAdmin_returns_empty_list_where_user_does_not_manage_any_service_desks()
    {
        // Agent holds AGENT only, so a successful call with an empty list is expected, not an
        // error.
        internalServiceDeskClient.asUser(agent.get());

        final Either<ClientResponse, PagedDTO<InternalServiceDeskDTO>> result =
                internalServiceDeskClient.getServiceDesksByProjectAdmin(null, null);

        MatcherAssert.assertThat(String.format("User is only an agent for all the service desk projects, " +
                                         "should return empty list, returned : %s", result),
                result.map(PagedDTO::getValues),
                EitherMatchers.isRight(Matchers.empty()));
    }

    @Test
    public void getServiceDesksByProjectAdmin_pagination_test()
    {

        internalServiceDeskClient.asUser(admin.get());

        /* Results are sorted in db, sorting them here helps with transparency */
        InternalServiceDeskDTO[] projects = Stream.of(
                USER_IS_ADMIN_AND_AGENT_DTO, USER_IS_ADMIN_DTO, USER_HAS_NO_ROLES_DTO)
                .sorted(Comparator.comparing(InternalServiceDeskDTO::getProjectName))
                .toArray(InternalServiceDeskDTO[]::new);

        // Evaluates to 50, which is above the three desks present. Every start-only call therefore
        // fits on one page, and each of those pages is the last.
        int limitDefault = Math.min(100, 50);
        // Start alone trims from the front. Start 0 returns all three, start 2 returns only the
        // third, and starts 3 and 4 are past the end, returning no values with isLastPage still
        // true.
        getServiceDesksByProjectAdminCase(0, null, limitDefault, true, projects[0], projects[1], projects[2]);
        getServiceDesksByProjectAdminCase(1, null, limitDefault, true, projects[1], projects[2]);
        getServiceDesksByProjectAdminCase(2, null, limitDefault, true, projects[2]);
        getServiceDesksByProjectAdminCase(3, null, limitDefault, true);
        getServiceDesksByProjectAdminCase(4, null, limitDefault, true);
        // Limit alone is echoed back, and isLastPage stays false until the limit covers all three.
        // For example, limit 2 returns the first two with false, and limit 3 returns all three
        // with true.
        getServiceDesksByProjectAdminCase(null, 0, 0, false);
        getServiceDesksByProjectAdminCase(null, 1, 1, false, projects[0]);
        getServiceDesksByProjectAdminCase(null, 2, 2, false, projects[0], projects[1]);
        getServiceDesksByProjectAdminCase(null, 3, 3, true, projects[0], projects[1], projects[2]);
        getServiceDesksByProjectAdminCase(null, 4, 4, true, projects[0], projects[1], projects[2]);

        // From here a requested limit above 2 is reported as 2. For example, limit 4 yields limit
        // 2 and two values, with isLastPage false because a third desk remains.
        backdoor.sdGlobalPropertiesBackdoor().setMaximumServiceDesksPerPage(2L);

        getServiceDesksByProjectAdminCase(null, 1, 1, false, projects[0]);
        getServiceDesksByProjectAdminCase(null, 2, 2, false, projects[0], projects[1]);
        getServiceDesksByProjectAdminCase(null, 3, 2, false, projects[0], projects[1]);
        getServiceDesksByProjectAdminCase(null, 4, 2, false, projects[0], projects[1]);
        // With start 1, limit 1 leaves projects[2] unread, so isLastPage is false. Limit 2 or more
        // reaches the end, so it is true.
        getServiceDesksByProjectAdminCase(1, 1, 1, false, projects[1]);
        getServiceDesksByProjectAdminCase(1, 2, 2, true, projects[1], projects[2]);
        getServiceDesksByProjectAdminCase(1, 3, 2, true, projects[1], projects[2]);
        getServiceDesksByProjectAdminCase(1, 4, 2, true, projects[1], projects[2]);
    }

    // Checks one call's page. A null start is expected back as 0, limitExpected may differ from
    // the requested limit, and valuesExpected must be given in name order, since values are
    // compared as a list.
    private void getServiceDesksByProjectAdminCase(Integer start, Integer limit, Integer limitExpected, Boolean isLastPageExpected, InternalServiceDeskDTO... valuesExpected)
    {
        final Either<ClientResponse, PagedDTO<InternalServiceDeskDTO>> result =
                internalServiceDeskClient.getServiceDesksByProjectAdmin(start, limit);

        // Names are used only to make failure messages readable.
        String[] names = Arrays.stream(valuesExpected).map(InternalServiceDeskDTO::getProjectName).toArray(String[]::new);
        // Formatting a null Integer with %d prints "null", so calls without start or limit still
        // get a readable label.
        String description = String.format("getServiceDesksByProjectAdmin(%d,%d)", start, limit);
        // The doubled percent sign survives as %s, giving a template like "%s.values are (A,B)".
        // The description is filled into that slot later by assertProperty.
        String formatForValues = String.format("%%s.values are (%s)", String.join(",", names));

        // Each property is asserted separately so a failure names the field that differs. The
        // checks stop at the first mismatch.
        assertProperty(result, description, "%s.size is %d", PagedDTO::getSize, valuesExpected.length);
        assertProperty(result, description, "%s.start is %d", PagedDTO::getStart, Option.option(start).getOrElse(0));
        assertProperty(result, description, "%s.limit is %d", PagedDTO::getLimit, limitExpected);
        assertProperty(result, description, "%s.isLastPage is %b", PagedDTO::getIsLastPage, isLastPageExpected);
        assertProperty(result, description, formatForValues, PagedDTO::getValues, Arrays.asList(valuesExpected));
    }

    // Formats the message with the description first and the expected value second; a format with
    // only one slot ignores the extra argument.
    private <T> void assertProperty(Either<ClientResponse, PagedDTO<InternalServiceDeskDTO>> result, String description, String format, Function<? super PagedDTO<InternalServiceDeskDTO>, T> supplier, T expected)
    {
        // The supplier runs only on a Right. Matchers.is compares with equals, so for the values
        // list both content and order must match.
        MatcherAssert.assertThat(String.format(format, description, expected),
                result.map(supplier),
                EitherMatchers.isRight(Matchers.is(expected)));
    }
}
