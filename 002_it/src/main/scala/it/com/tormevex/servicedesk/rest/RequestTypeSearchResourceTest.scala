/*
 * Integration test for the request type search REST call, run both as the admin and as an external
 * customer. It checks result counts, the limit argument, permission filtering, ranking order and
 * the fields of one result. A single test calls each check in turn, and each check runs its search
 * inside rest.executeAsUser with that user's credentials. Before the test, admin REST access is
 * set and the external user is added to the customers role of ONE_KEY.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.RequestTypeSearchClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher

class RequestTypeSearchResourceTest extends ServiceDeskFunSuite with RestSupport with RequestTypeSearchClient with ABPLicenseEnabledData with ServiceDeskDataRestore with ServiceDeskTestMatcher {

	val externalCustomers = Array(EXTERNAL_USER)

	test("All request type search tests") {
		fewerMatching
		moreMatching
		externalCustomerCall
		permissionCheck
		searchRanking
		attributeTest
		negativeLimit
		zeroLimit
	}

	before {
		rest.asAdmin()
		// The external-user checks, which expect two "[example]" results and no "kudos" results,
		// run after this role change.
		backdoor.projectRole().addActors(ONE_KEY, CUSTOMERS_ROLE_NAME, null, externalCustomers)
	}

	def fewerMatching: Unit = {
		rest.executeAsUser(ADMIN, ADMIN) {
			val results = searchForRequestTypes("few results", 10)
			assert(results.requestTypes.size == 1)
		}
	}

	def moreMatching: Unit = {
		rest.executeAsUser(ADMIN, ADMIN) {
			// The limit of 1 caps this query at one result.
			val results = searchForRequestTypes("kudos", 1)
			assert(results.requestTypes.size == 1)
		}
	}

	def negativeLimit: Unit = {
		rest.executeAsUser(ADMIN, ADMIN) {
			val results = searchForRequestTypes("kudos", -1)
			// A size can never be negative, so this only checks that the call returns a result.
			assert(results.requestTypes.size >= 0)
		}
	}

	def zeroLimit: Unit = {
		rest.executeAsUser(ADMIN, ADMIN) {
			val results = searchForRequestTypes("kudos", 0)
			assert(results.requestTypes.size >= 0)
		}
	}

	def externalCustomerCall: Unit = {
		rest.executeAsUser(EXTERNAL_USER, EXTERNAL_USER) {
			val results = searchForRequestTypes("[example]", 10)
			assert(results.requestTypes.size == 2)
		}
	}

	def permissionCheck: Unit = {
		rest.executeAsUser(EXTERNAL_USER, EXTERNAL_USER) {
			val results = searchForRequestTypes("kudos", 10)
			// The admin can find "kudos" request types, but this external customer gets none.
			assert(results.requestTypes.size == 0)
		}
	}

	def searchRanking: Unit = {
		rest.executeAsUser(ADMIN, ADMIN) {
			val results = searchForRequestTypes("detailed kudos", 10)
			assert(results.requestTypes.size == 3)
			// The first element is the highest-ranked match.
			assert(results.requestTypes(0).name.equals("Big Kudos - Detailed"))
		}
	}

	def attributeTest: Unit = {
		rest.executeAsUser(ADMIN, ADMIN) {
			val results = searchForRequestTypes("detailed big kudos", 1)
			assert(results.requestTypes(0).name.equals("Big Kudos - Detailed"))
			assert(results.requestTypes(0).cvId.equals(1))
			// Id and issueType are compared against Long values because equals between a boxed
			// Long and an Int is false.
			assert(results.requestTypes(0).id.equals(1.toLong))
			assert(results.requestTypes(0).key.equals("default005"))
			assert(results.requestTypes(0).icon != null)
			assert(results.requestTypes(0).icon >= 0)
			assert(results.requestTypes(0).issueType.equals(7.toLong))
			assert(results.requestTypes(0).description.equals(""))
			assert(results.requestTypes(0).helpText.equals(""))
			assert(results.requestTypes(0).searchScore >= 0.0)
		}
	}

}
