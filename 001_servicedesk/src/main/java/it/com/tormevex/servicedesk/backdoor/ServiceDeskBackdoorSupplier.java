/*
 * Functional interface that adapts a source of service desk backdoors to the standard Supplier,
 * with get simply delegating to getServiceDeskBackdoor.
 */
package it.com.tormevex.servicedesk.backdoor;

import java.util.function.Supplier;

@FunctionalInterface
public interface ServiceDeskBackdoorSupplier extends Supplier<ServiceDeskBackdoor>
{
    ServiceDeskBackdoor getServiceDeskBackdoor();

    @Override
    default ServiceDeskBackdoor get()
    {
        return getServiceDeskBackdoor();
    }
}
