/*
 * JUnit rule that makes sure a named user exists and holds a project role while the wrapped test
 * runs. It creates the user through the backdoor only if it is missing, adds it to the role in the
 * given project, runs the test, and afterwards deletes the user only if this rule created it.
 */
package it.com.tormevex.servicedesk.util.rule;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class ServiceDeskCreateUserRule implements TestRule {

    private final ServiceDeskBackdoor serviceDeskBackdoor;
    private final String projectKey;
    private final String roleName;
    private final String userName;

    public ServiceDeskCreateUserRule(ServiceDeskBackdoor serviceDeskBackdoor, String projectKey, String roleName, String userName) {
        this.serviceDeskBackdoor = serviceDeskBackdoor;
        this.userName = userName;
        this.roleName = roleName;
        this.projectKey = projectKey;
    }


    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The existence check happens before anything is added, so a user that was already
                // there is never deleted by the cleanup below.
                boolean userAlreadyExists = serviceDeskBackdoor.usersAndGroups().userExists(userName);
                if(!userAlreadyExists) {
                    serviceDeskBackdoor.usersAndGroups().addUser(userName);
                }
                String users[] = { userName };
                serviceDeskBackdoor.projectRole().addActors(projectKey, roleName, null, users);
                // The finally block runs the deletion even when the test throws, so a failing test
                // does not leave the created user behind.
                try {
                    base.evaluate();
                } finally {
                    if(!userAlreadyExists) {
                        serviceDeskBackdoor.usersAndGroups().deleteUser(userName);
                    }
                }
            }
        };
    }
}
