package it.com.tormevex.servicedesk.data.constants

object ServiceDeskJIRARoleManager {
  val CUSTOMER_ROLE_NAME = "Service Desk Customers" //Jira Name for a Customer role
  val TEAM_ROLE_NAME = "Service Desk Team" //Jira Name for Team roles
  val COLLABORATOR_ROLE_NAME = "Service Desk Collaborators" //Jira Name for the Collaborator roles

  val JIRA_ADMIN_ROLE_NAME = "Administrators" //Jira Administrators

  val AGENT_PROJECT_ROLES_NAMES = Set(JIRA_ADMIN_ROLE_NAME, TEAM_ROLE_NAME)
  /**
   * This is the agent roles plus the collaborator role. Names must match exactly.
   */
  val COLLABORATOR_PROJECT_ROLES_NAMES = Set(JIRA_ADMIN_ROLE_NAME, TEAM_ROLE_NAME, COLLABORATOR_ROLE_NAME)
}
