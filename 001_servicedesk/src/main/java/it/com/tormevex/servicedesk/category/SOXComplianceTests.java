package it.com.tormevex.servicedesk.category;

/**
 * Tests that are required to be run for SOX Compliance.
 */
public interface SOXComplianceTests
{
}
