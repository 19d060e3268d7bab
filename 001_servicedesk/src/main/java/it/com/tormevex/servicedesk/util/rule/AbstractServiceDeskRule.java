/*
 * Base for test rules that need a service desk backdoor, which can be given either as a ready
 * instance or as a supplier that is asked when needed.
 */
package it.com.tormevex.servicedesk.util.rule;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoorSupplier;

import java.util.function.Function;

import org.junit.rules.TestRule;

/**
 * This "rule" stores just a backdoor
 */
public abstract class AbstractServiceDeskRule implements TestRule {
    /**
     * Right holds a fixed backdoor and left holds a supplier. getBackdoor calls the supplier's get
     * on every call, so repeated calls see new instances if the supplier makes them.
     */
    private final Either<ServiceDeskBackdoorSupplier, ServiceDeskBackdoor> backdoorEither;

    public AbstractServiceDeskRule(final ServiceDeskBackdoor backdoor) {
        this.backdoorEither = Either.right(backdoor);
    }

    public AbstractServiceDeskRule(final ServiceDeskBackdoorSupplier backdoorSupplier) {
        this.backdoorEither = Either.left(backdoorSupplier);
    }

    protected ServiceDeskBackdoor getBackdoor() {
        return backdoorEither.fold(
                ServiceDeskBackdoorSupplier::get,
                Function.identity()
        );
    }
}
