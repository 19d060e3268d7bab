package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.fixtures.TestKitObjects

trait AgentClient extends TestKitObjects {
  val SD_AGENTS_GROUP = "service-desk-agents"

  /**
    * Adds an agent to the agents group.
    * @param username Username and display name.
    * @param password The password.
    * @param email The email.
    */
  def addAgent(username: String, password: String, email: String): Unit = {
    // The username doubles as the display name. The user must exist before the group add below.
    backdoor.usersAndGroups.addUser(username, password, username, email)
    backdoor.usersAndGroups.addUserToGroup(username, SD_AGENTS_GROUP)
  }
}
