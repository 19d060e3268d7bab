// Stand-in for the outside library com.atlassian.event: only the members this suite calls.
package com.atlassian.event.api;

/** Publishes events to the listeners registered with it. */
public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);

    void unregisterAll();
}
