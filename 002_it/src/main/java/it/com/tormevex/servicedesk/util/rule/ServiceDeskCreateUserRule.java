/*
 * Makes sure a named user exists and is an actor in a project role while a test runs. Afterwards
 * it deletes the user only if this rule created it.
 */
package it.com.tormevex.servicedesk.util.rule;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class ServiceDeskCreateUserRule implements TestRule {
    private final ServiceDeskBackdoor serviceDeskBackdoor;
    private final String userName;
    private final String roleName;
    private final String projectKey;

    public ServiceDeskCreateUserRule(ServiceDeskBackdoor serviceDeskBackdoor, String projectKey, String roleName, String userName) {
        this.serviceDeskBackdoor = serviceDeskBackdoor;
        this.userName = userName;
        this.roleName = roleName;
        this.projectKey = projectKey;
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Whether the user already existed is recorded so that teardown leaves
                // pre-existing users alone.
                boolean userAlreadyExists = serviceDeskBackdoor.usersAndGroups().userExists(userName);
                if (!userAlreadyExists) {
                    serviceDeskBackdoor.usersAndGroups().addUser(userName);
                }

                String[] userNames = {userName};
                // The role membership is added whether or not the user was just created, and
                // teardown does not remove it, so a pre-existing user keeps the role.
                serviceDeskBackdoor.projectRole().addActors(projectKey, roleName, null, userNames);

                try {
                    base.evaluate();
                } finally {
                    if (!userAlreadyExists) {
                        serviceDeskBackdoor.usersAndGroups().deleteUser(userName);
                    }
                }
            }
        };
    }
}
