package it.com.tormevex.servicedesk.category;

/**
 * Marker interface for tests that check agent counting.
 */
public interface AgentCountTests {
}
