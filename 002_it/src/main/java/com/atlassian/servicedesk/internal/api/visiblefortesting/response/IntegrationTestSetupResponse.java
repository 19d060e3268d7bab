// Product test framework (own code): what the backdoor's testsetup resource answers: the projects it created.
package com.atlassian.servicedesk.internal.api.visiblefortesting.response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IntegrationTestSetupResponse {
    /**
     * Starts as an empty list, so a response without this property gives lookups nothing to find
     * instead of a null. A JSON null passed through the setter replaces it with null.
     */
    private List<ProjectResponse> projectSetupResponses = new ArrayList<>();

    public List<ProjectResponse> getProjectSetupResponses() { return projectSetupResponses; }

    public void setProjectSetupResponses(List<ProjectResponse> projectSetupResponses) { this.projectSetupResponses = projectSetupResponses; }

    public ProjectResponse project(String projectKey) {
        // The key must match exactly, including case, so "sd" does not find "SD".
        return find(project -> projectKey.equals(project.getProjectKey()), projectKey);
    }

    public ProjectResponse projectByName(String projectName) {
        return find(project -> projectName.equals(project.getProjectName()), projectName);
    }

    private ProjectResponse find(Predicate<ProjectResponse> matches, String what) {
        // The first matching project wins and later duplicates are ignored. If none matches, it
        // throws IllegalArgumentException, for example "No project SD in the setup response".
        return projectSetupResponses.stream().filter(matches).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No project " + what + " in the setup response"));
    }
}
