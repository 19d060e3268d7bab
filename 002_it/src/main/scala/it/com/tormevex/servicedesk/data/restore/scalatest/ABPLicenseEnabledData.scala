/*
 * Fixes the contents of one integration-test data set, the zip archive named in the companion
 * object, as typed Scala constants that test suites get by mixing in the trait. The two overrides
 * tell the DataSet machinery which archive to restore and which JIRA version it was built with.
 * The remaining vals mirror ids, keys, names and field identifiers held in that archive, so tests
 * can refer to them by name. Several collections are built from the scalar constants, so a change
 * to one scalar flows into the lists and counts that use it.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import it.com.tormevex.servicedesk.data.restore.DataSet

trait ABPLicenseEnabledData extends DataSet {
  /**
   * Delegates to the companion object, so the file name is defined once and can be read without
   * mixing in this trait.
   */
  override def dataSetFileName: String = ABPLicenseEnabledData.dataSetFileName

  /**
   * Reports the archive's JIRA version as 6.4 to DataSet; it has to match the version the zip was
   * actually exported from.
   */
  override def dataSetJIRAVersion = new SoftwareVersion(6, 4)

  // Various string ids that are persisted in the JIRA database, so persisted into the zip files
  val IT_HELP_ISSUE_TYPE_ID = "10000"

  /**
   * The Kudos project's ids come from the archive and hold only if the zip is left unchanged. Its
   * service desk and portal id is 1, and its request types are 1 to 3.
   */
  val KUDOS_KEY = "KUDOS"
  val KUDOS_NAME = "Kudos"
  /**
   * The value 10000 is used here and also for IT_HELP_ISSUE_TYPE_ID, NOMINEE_FIELD_ID and
   * DEFAULT_ISSUE_TYPE_SCHEME_ID, which are different kinds of entity, so take care not to mix up
   * these constants.
   */
  val KUDOS_PROJECT_ID = 10000
  val KUDOS_SERVICE_DESK_ID = 1
  val KUDOS_PORTAL_ID = 1
  val KUDOS_PORTAL_KEY = "kudos"
  val KUDOS_PERMISSION_SCHEME_ID = 10201
  val KUDOS_REQUEST_TYPE_ID = 1
  val KUDOS_BIG_QUICK_REQUEST_TYPE_ID = 2
  val KUDOS_BIG_DETAILED_REQUEST_TYPE_ID = 3
  val KUDOS_BIG_TYPE = "Big Kudos - Detailed"
  val KUDOS_SCREEN_NAME = "Kudos Screen"

  /**
   * The key and name of project ONE are both "ONE". Its service desk and portal id is 2, and its
   * request type ids (4, 5) follow on from the Kudos ones.
   */
  val ONE_KEY = "ONE"
  val ONE_NAME = "ONE"
  val ONE_PROJECT_ID = 10100
  val ONE_SERVICE_DESK_ID = 2
  val ONE_PORTAL_ID = 2
  val ONE_PORTAL_KEY = "one"
  val ONE_PERMISSION_SCHEME_ID = 10200
  /**
   * Holds the same id as ONE_PERMISSION_SCHEME_ID, but as a Long, for callers that need a Long
   * rather than an Int.
   */
  val ONE_PERMISSION_SCHEME_ID_LONG = 10200L
  val ONE_IT_HELP_REQUEST_TYPE_ID = 4
  val ONE_IT_HELP_REQUEST_TYPE_NAME = "Get IT help"
  val ONE_NEW_ACCOUNT_REQUEST_TYPE_ID = 5
  val ONE_SCREEN_NAME = "JIRA Service Desk Screen for Project ONE"

  // Transitions IDs
  val ONE_TRANSITION_RESOLVE = "831"

  /**
   * HelpDesk has only a key and a name here, and it is not part of SERVICE_DESK_LIST.
   */
  val HELPDESK_KEY = "HELPDESK"
  val HELPDESK_NAME = "HelpDesk"

  // Service Desks
  val SERVICE_DESK_LIST = List("Kudos", "ONE")

  // Roles
  val USER_ROLE_NAME: String = "Users"
  val ADMIN_ROLE_NAME: String = "Administrators"
  val CUSTOMERS_ROLE_NAME: String = "Service Desk Customers"
  val TEAM_ROLE_NAME: String = "Service Desk Team"
  val DEVELOPER_ROLE_NAME: String = "Developers"
  val COLLABORATOR_ROLE_NAME: String = "Service Desk Collaborators"

  // Applications
  val AGENT_LICENSE_GROUP_NAME: String = "service-desk-agents"

  // Groups
  val JIRA_USERS_GROUP_NAME: String = "jira-users"
  val JIRA_DEVELOPERS_GROUP_NAME = "jira-developers"
  val JIRA_ADMINISTRATORS_GROUP_NAME = "jira-administrators"

  // Users
  val ASHTON_FULL_NAME = "Ashton Administrator"
  val PATRICIA_FULL_NAME = "Patricia Project Manager"
  val ADMIN_FULL_NAME = "Administer The Punishment"
  val WALDO_FULL_NAME = "Waldo See Waldo Does"
  val RONALD_FULL_NAME = "Ronald Dinyo"
  val BRAD_FULL_NAME = "brad"
  val DILBERT_FULL_NAME = "dilbert"
  val PHB_FULL_NAME = "Pointy Haired Boxx"

  val ASHTON = "ashton"
  val PATRICIA = "patricia"
  val ADMIN = "admin"
  val WALDO = "waldo"
  val RONALD = "ronald"
  val DILBERT = "dilbert"
  val PHB = "phb"
  val BRAD = "brad"
  /**
   * Holds the same username as PHB ("phb"), so both constants refer to the same account.
   */
  val EXTERNAL_USER = "phb"

  val ASHTON_EMAIL = "ashton@example.com"
  val ADMIN_EMAIL = "admin@example.com"
  val PATRICIA_EMAIL = "patricia@example.com"
  val WALDO_EMAIL = "waldo@example.com"
  val RONALD_EMAIL = "ronald@example.com"
  val BRAD_EMAIL = "brad@example.com"
  val DILBERT_EMAIL = "dilbert@example.com"

  // Test helpers
  case class TestUser(displayName: String, username: String, email: String)

  /**
   * Every TestUser is built from the matching full name, username and email constants. PHB has no
   * email constant and so gets no TestUser.
   */
  val ASHTON_USER: TestUser = TestUser(ASHTON_FULL_NAME, ASHTON, ASHTON_EMAIL)
  val ADMIN_USER: TestUser = TestUser(ADMIN_FULL_NAME, ADMIN, ADMIN_EMAIL)
  val PATRICIA_USER: TestUser = TestUser(PATRICIA_FULL_NAME, PATRICIA, PATRICIA_EMAIL)
  val WALDO_USER: TestUser = TestUser(WALDO_FULL_NAME, WALDO, WALDO_EMAIL)
  val RONALD_USER: TestUser = TestUser(RONALD_FULL_NAME, RONALD, RONALD_EMAIL)
  val BRAD_USER: TestUser = TestUser(BRAD_FULL_NAME, BRAD, BRAD_EMAIL)
  val DILBERT_USER: TestUser = TestUser(DILBERT_FULL_NAME, DILBERT, DILBERT_EMAIL)

  /**
   * Both lists hold eight entries in the same order, so the username and full name at one index
   * belong to the same user.
   */
  val ALL_USERS: List[String] = List(ASHTON, PATRICIA, ADMIN, WALDO, RONALD, PHB, DILBERT, BRAD)
  val ALL_USERS_WITH_FULL_NAME: List[String] = List(ASHTON_FULL_NAME, PATRICIA_FULL_NAME, ADMIN_FULL_NAME, WALDO_FULL_NAME, RONALD_FULL_NAME, PHB_FULL_NAME, DILBERT_FULL_NAME, BRAD_FULL_NAME)
  /**
   * Written as literals that equal ADMIN, ASHTON and PATRICIA. AGENTS_WITH_FULL_NAME keeps the
   * same admin, ashton, patricia order.
   */
  val AGENTS: List[String] = List("admin", "ashton", "patricia")
  val AGENTS_WITH_FULL_NAME: List[String] = List(ADMIN_FULL_NAME, ASHTON_FULL_NAME, PATRICIA_FULL_NAME)

  /**
   * Holds the same three people as CUSTOMERS_WITH_FULL_NAME_ALPHABETICAL_ORDER but in another
   * order: admin, patricia, ashton.
   */
  val CUSTOMERS_WITH_FULL_NAME: List[String] = List(ADMIN_FULL_NAME, PATRICIA_FULL_NAME, ASHTON_FULL_NAME)

  // Note the ordering!
  val CUSTOMERS_WITH_FULL_NAME_ALPHABETICAL_ORDER: List[String] = List(ADMIN_FULL_NAME, ASHTON_FULL_NAME, PATRICIA_FULL_NAME)

  val ADMINS_WITH_FULL_NAME: List[String] = List(ADMIN_FULL_NAME, ASHTON_FULL_NAME)

  /**
   * Derived from AGENTS, so it is 3 now and changes whenever AGENTS changes.
   */
  val NUMBER_OF_AGENTS: Int = AGENTS.length

  // Statuses
  val STATUS_REQUESTER_ACTION_NEEDED = "Requester Action Needed"
  val STATUS_RESOLVED = "Resolved"
  val STATUS_FIXED = "Fixed"

  // Custom fields
  val DEFAULT_ISSUE_TYPE_SCHEME_ID: Int = 10000
  /**
   * Each field name is "customfield_" followed by its numeric id, for example 10000 gives
   * customfield_10000. This one is typed out by hand, so it must be changed together with its id.
   */
  val NOMINEE_FIELD_NAME: String = "customfield_10000"
  val NOMINEE_FIELD_ID: Int = 10000
  val NOMINEE_FIELD_CONFIG_ID: Int = 10100
  val ADMINISTRATORS_ONLY_FIELD_NAME: String = "customfield_10400"
  val ADMINISTRATORS_ONLY_FIELD_ID: Int = 10400
  val ADMINISTRATORS_ONLY_FIELD_CONFIG_ID: Int = 10500
  val WALDO_DEFAULT_FIELD_NAME: String = "customfield_10401"
  val WALDO_DEFAULT_FIELD_ID: Int = 10401
  val WALDO_DEFAULT_FIELD_CONFIG_ID: Int = 10501
  val GIFTS_FIELD_ID: Int = 10001
  /**
   * Built from GIFTS_FIELD_ID, so it is "customfield_10001" and always matches that id.
   */
  val GIFT_FIELD_NAME: String = "customfield_" + GIFTS_FIELD_ID

  // Misc stuff
  val KUDOS_ICON_ID = "1"
  /**
   * Held as one literal string next to KUDOS_ICON_ID. Tests compare it as a plain string, so it
   * must stay exactly as written.
   */
  val KUDOS_ICON_DATA = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAALi0lEQVR42sVZe1RU5Rb/7l21Vqu8f/SwREBmeA+vYWbOjJpGaljm+0Hp1co0s6zMNCtFHgMyIAJqCZJWpiCvtAQBhS4a4swwMwwM78cgSnZvS0wFJVFU2Hd/3wiC8pgBWp21fs4wZ8759m/v3/7t74xEGlxIKLigQjInpoQsji0dFEvuYemecva6LFb/dMSR8lfTz9SEFRQbcwxV9fW6cuN1ZYmx80yJETRlxhtl1fWNSoMxP1tdu+vLjMrXV8YX204M0RCXTSriFaAmXXFYiu437puVJK/yMmlrvzsgbt7uQHSStlvtj11raZ7b0PhbYp6urnF/blVHYHIprNijhznRReAbrgWfMA3DS/h+5nYdvBGrh88TSmHv8Uo4UVh38VRRXcbuzMrli3bqnvbcoiYUwyKgrGsmADAwOu/86+b1Kx9X1p2ricssh6VfFcF4uQbc/NUMXlvU4B1YCOKgQpD0AP0MM82+I9isZp+9vqsIkABglf6XqaqNWBFfbI3nCH53aAQKaq8OEHgnaWm+ulhfWV8jTzHANIWGBYJZA5Qf4D0sAocQIiFXvMekUA3IU8tAW25sSjpVvQGr9wgSHTkC7e3toy9c+C25qakJDOeaYUq4Hlw3KUEWbHngfYFWQ3CPSHx2JRRX1hd89F2JB5IjeG54BFpbW6XnzjfWXW2+Bl1Hw8U2eFGhA1GgekQIdEGMMnPdrAJscCiqMDbvSK94zWtLIREHDZFAS0vzjIbzjc032m7Bg0da4UUQYBVGkkAXaJ9Mw8Y/VWSExLzqj2lz90eiXwItzc2vnGu80Hbr9h3o67jedgd8txWNeBW6QBteGqyBLHUtJbFOGFDYp5z6JPBna6sYM9/SX/Bdx9qD1cDfWMAa8q8g4R1gana0aYjLqlhKe2JgGzW2kM6OO8+g5s/euNkOgx2XrrVDWHoDePirhuRE5oA6lU+Ylg3DjQcNYsEDJO4T8FexClxu+j3tast1sOTYnfsruG0epB9wVki3lgC31dD9yt7LtYOS8MCeWILzBid8+awo3eNUTg8RoL57VHXW78rlS2DpcbejE/4dV4ozQdV3ECFFCB3IPvgOpAs/AW7mcpDOWwOylTtBFlAA0tCSQUm4bFJD9NEKOKasVXj0mNjsHywTmR2lG1VR29Bw9+5dGMqRcOZ3XKSPKoToQeZ/CrhX3wKJ0AMkXm6mV6E7e8/5vALSdammagwyK2g/4NS+ue57g0vXoOvO/t7s8nVtrddgqAfKD9wflJFch684qX1fw2BdQSIRIyS9gWS48c+DbGMGVkI/qL2u22+AfL0xgToS3YCyfYdvuOYx3Nuc7ejoGDKBvMorD/UBF1YK3GufY/CC7oA5jgOhUAgCQddnHDsvnbUCCRQz6xxo+0GH3Umd8dbqvcUOdD7gdlZNthwqmXOt+QoM54jJPs+2Fz2Dl32wHyQiIUjE9zNPg58/fz5s2bQJpFIpiOk5sQgksolMarTBB6oC3XIEpZRB8qlqOVUOQUYE9+iH7txuH3LwF1tuwdRwHWZH3a17qf9J4CZNQwJevSTj4uICsbGx7Lrp06czQuwcEpX5bTRdF1Zmavx+thu+EVraC5WvROoeJQtitE/VNVz4bajBX/3zNqz8pgL1r7pvl1QKs1eZGvYBzYtEIvDx8YEFCxaYst+rH9yBm/ACSBdvBukXx/u1WGqrR07XdHyWYOCofGY1Xfqj8w5aodm428mG2LHiJliwy9CreWn2ZCtiTC7zYMP2IOHp6dn3eW8vEAt4JiJrD/XZ2LSZQ9PK4Pvcqk/JjwU1EdHpVTArpgQWfWkwCwsxaCoZGrhXT+9H/co2pqOeJ6AkvPsl0C8oaU4G0vkfgmz9YeZgfTU13Se9GaeHHE3dDwS1lEv/oB5OgzEX4gc3cbTcVD6+fgNmv1+IvUE69z2QfXbMNBOYI/Wz7caZ8PI2HfyiN5aT0qr6s/QZlj7yDWfPwhpvsX+fuh8cJieSfnIYOEX54GshAfoYiwQuEV258RrtaslwNmNhBpB9dJBlkVniUAkwzReb9ThKq3BMVdtGlIb6jilhxUgAR36w5ZCGYPBb8oF7YTo2oOcQgr9PQLY2FQmUm7Wud0AROlFtJykwVMMkRSZ4B2eAWG4ZJCEZIAo7Dty81UOUTk8CiPXx7H7mrO0ReBR+OF3aSX4pVd8QREvBLsIR+NtcLEOMMzi97wmc0HsYwdMGloBYJgH7QDfgb3c2a21bhT0kFBy5RYqqDL8Kd02EcRE2eIJnNnjRdsAPdADReBFwIsmwCHDeEvB+UQT8CHvgRZqx9jY7BB/StSeuEE1ZXcHUr2eBTbg1nnQwD5G40HZ78JiB1uc1vOAp6D0Ei4TAi7E3a327CB4IooWQU6SpJdmqxq/eTFoN1mHPmU9gBx9c3vIckeC7KuCwXoBVNY+ALSZ78h5fHGTVmSQ249ySsONRYLX1GbMuplmy3+jKdMsw3OwLJeD5sgilY88qa04MY8NGw9spqyE575ycrIqvsjlcmH15XLhJVwMGj7LhK5yYXjnhCGQfE0D7x+FTV7Ozzwhgsr/MiwN5snEqmRiiIz9ra7Kej5vCSjOg7jH7gkVeIPUcGenQ+7gu9TRb+136d9zuCrl6ZeOCGMMT7Pf5uGMNy/0zgweWEere8UN3VvKRCt59nhBt03zpUNBe9UtYBukFDbvpz47sPxf8dpY+mVtc8IdDpDPKiPfwhVGo+yBnEE2QDN8yRfdcx8+r283MNg+m/+cg4UxS52cHaiTsiYw+1NNnyyxlY8S7aR8wffVpmTOHZ5nUaWjWRc+Lwek9d+BHWx68jcIKpu59FVSG+txJoVr2U2M3gXf2lI/JL1VfcYh0RZ3Z3b8QF3J5wxPGCzgmH4vgZQLNurePiN2HH+Jk0nykZcFTg7EOGwNJqjRQpNVP7vqFrscPW0py6FTJhpDscBgT+qTpQpohXNB9rhDcZ3uDhwVwn+PNGt75bQ/mMvxwkwVbmvWezrM0cRWc1BsOiYMKCBek6U1AFKgj0uj3H1VVnlZP37cQ2Y7u1QO0EpaCBRxz7+/IoQXeNbjcYySgrFBdnPPNGiv3LScxZm1vAuODDcRWPpe8nrhEcLpM0+KCo9rWku3FXwQqZxuFDaQVHoOArJB5Y0O8CResfJiALLiEuCiWkDFb/0mCs8IXZWhP4MX2SGLc3xY8dUSrraNh18/7IFGZGmyteJLwwycNTMBu2zPERmFN4n/ZvzbxzBEYF85DEjZ/S+bpXArN3gHZ+tyvnaIExDb8WeIQMXlgArzI5whejCSsKIlPftJkg9N2d8s2e8MElS6VDc38veD/QZPK22ZrHgG8CSOBNyIROTuWnTQoWyfvmcHciY7yv04yfOY2btiwaeoMJhuaeRo8jckiAiYSPGK19SnydsoaTlOpL/n0JzlKyp7tBgfb+FkKG8UY5vPLEt8HVbnuv0FZioVUBdiD3fFYTKALmBXC7Z78RKr6R8UJ/ck//Q6uxEe6cSxbvYaexTrnMWmOxcCn7Z0HKcqjkFuSd3DGtwttaOJoAnvGMWQCFLZYRlyMvJG0yi23OG8/utSNd1M3YLnFSASDQLfAUjNCpurwH5IHPUf1TStIyTtud4PFCe8AmkVnfpkye8NP/i+i8+A6Y/qMYVACzgo/JDAKv2jTD8aSsWGj0KmsyPwDfs778r+R55bklu3L/75jzeF18NLemeCxQ4wBO2GF7BghClotXoQDCGKEMDneF1akvMf288eLc84mqZK/Wp6yUuYYxUe5Ps7uzYu07mf90cQ+YkJ/BLREFJJEvEJ2I/YMgjjiFLiDOAZGk5eifnjki4Rq7kDO+fUn1HWpx7W60gztfy4eOvPjzQMFyZ0UCQWH249qTlzO1hZW52hqMvBJKlCeXD9l9s7MUS5BO4ljQDTxkMcOuq4Q1xWGfovx0n2QaSvxfxhyCF5rcjpVAAAAAElFTkSuQmCC"
}

/**
 * Keeps dataSetFileName outside the trait so that it can be read without an instance. The trait's
 * override returns this value.
 */
object ABPLicenseEnabledData {
  val dataSetFileName = "sd-abp-license-enabled.zip"
}
