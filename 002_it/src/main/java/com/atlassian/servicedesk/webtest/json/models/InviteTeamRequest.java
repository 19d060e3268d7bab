// Product test framework (own code): who to invite to a project's team: new agents by email, users to promote, agents to allocate.
package com.atlassian.servicedesk.webtest.json.models;

import org.codehaus.jackson.annotate.JsonProperty;

public class InviteTeamRequest {
    @JsonProperty private String[] agentsToAdd = new String[0];
    @JsonProperty private String[] agentsToPromote = new String[0];
    @JsonProperty private String[] agentsToAllocate = new String[0];

    public void setAgentsToAdd(String[] agentsToAdd) { this.agentsToAdd = agentsToAdd; }
    public void setAgentsToPromote(String[] agentsToPromote) { this.agentsToPromote = agentsToPromote; }
    public void setAgentsToAllocate(String[] agentsToAllocate) { this.agentsToAllocate = agentsToAllocate; }
}
