/*
 * Extends the JQL searcher test base with a ServiceDeskBackdoor field, filled through @Inject
 * under ServiceDeskStatelessTestRunner and exposed through the ServiceDeskBackdoorSupplier getter,
 * so subclasses get Service Desk test helpers without building a backdoor themselves.
 */
package it.com.tormevex.servicedesk.rest.jql;

import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoorSupplier;

import javax.inject.Inject;

import org.junit.runner.RunWith;

@RunWith(value = ServiceDeskStatelessTestRunner.class)
public abstract class AbstractServiceDeskCustomFieldSearcherTest extends AbstractFieldSearcherTest implements ServiceDeskBackdoorSupplier {
    @Inject
    protected ServiceDeskBackdoor serviceDeskBackdoor;

    @Override
    public ServiceDeskBackdoor getServiceDeskBackdoor() {
        return serviceDeskBackdoor;
    }
}
