/*
 * A JUnit rule that makes a service desk project available while a test runs: as admin, it checks
 * whether the project key is already accessible as a service desk, creates the project from the
 * given input only when it is not, runs the test, and then deletes only a project it created
 * itself, so existing projects are left untouched.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.atlassian.jira.rest.v2.issue.project.ProjectInputBean;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class ServiceDeskCreateServiceDeskProjectRule implements TestRule
{
    private final ProjectInputBean project;
    private final ServiceDeskBackdoor serviceDeskBackdoor;

    public ServiceDeskCreateServiceDeskProjectRule(final ServiceDeskBackdoor backdoor, final ProjectInputBean project)
    {
        this.project = project;
        this.serviceDeskBackdoor = backdoor;
    }

    @Override
    public Statement apply(final Statement base, final Description description)
    {
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                // Both clients are switched to admin before the accessibility check and the create
                // call.
                serviceDeskBackdoor.sdBackdoorClient().asAdmin();
                serviceDeskBackdoor.projectClient().asAdmin();
                final boolean serviceDeskAlreadyExists = serviceDeskBackdoor.sdBackdoorClient().isServiceDeskAccessible(project.getKey());
                if (!serviceDeskAlreadyExists)
                {
                    serviceDeskBackdoor.projectClient().createProject(project);
                }
                try
                {
                    base.evaluate();
                }
                finally
                {
                    // Sitting in finally, the cleanup also runs when the test fails or throws.
                    if (!serviceDeskAlreadyExists)
                    {
                        serviceDeskBackdoor.projectClient().deleteProject(project.getKey());
                    }
                }
            }
        };
    }
}
