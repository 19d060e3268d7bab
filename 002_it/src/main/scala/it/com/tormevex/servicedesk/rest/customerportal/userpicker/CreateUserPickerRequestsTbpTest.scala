package it.com.tormevex.servicedesk.rest.customerportal.userpicker

import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosMigratedTestData

class CreateUserPickerRequestsTbpTest extends CreateUserPickerRequestTestUtils with EnabledKudosMigratedTestData {

  test("Raise On Behalf of, fails validation for incorrect values") {
    form.asPatricia()
    //"" value applies only when "raise on behalf of" field is a custom field
    createRequestWithExpectedStatus(1, 1, 400, Some(""))
    createRequestWithExpectedStatus(1, 1, 400, Some("blahblah"))
    createRequestWithExpectedStatus(1, 1, 400, None)
    // phb is rejected here because nothing in this test adds him to jira-users; the next test adds
    // him first and then succeeds with the same value.
    createRequestWithExpectedStatus(1, 1, 400, Some("phb"))
  }

  test("When Raise On Behalf Of field is a valid user, issue created") {
    form.asPatricia()
    createRequest(1, 1, Some("ashton"))
    // Must precede the phb request below, which otherwise fails as in the validation test.
    backdoor.usersAndGroups().addUserToGroup("phb", "jira-users")
    createRequest(1, 1, Some("phb"))
    form.as("phb", "phb")
    createRequest(1, 1, None)

    //the reporter on the issue differs from the requested reporter
    createRequest(1, 1, Some("ashton"), reporterOnIssue = Some("phb"))
  }

  test("Custom User Picker fields are validated, and must also be a valid customer of portal") {
    form.asPatricia()

    //initially "phb" cannot be the user picker field value because he isn't part of the project
    createRequestWithExpectedStatus(1, 1, 400, Some("ashton"), Some("phb"))
    createRequest(1, 1, Some("ashton"), Some("ashton"))

    //if phb is part of jira-users he is allowed to be chosen as the RC in the user picker field
    backdoor.usersAndGroups().addUserToGroup("phb", "jira-users")
    createRequest(1, 1, Some("ashton"), Some("phb"))
  }
}
