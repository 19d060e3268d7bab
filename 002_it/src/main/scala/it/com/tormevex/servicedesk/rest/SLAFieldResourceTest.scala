/*
 * An integration test that drives the SLA field REST client through create, list and delete as
 * several users, then checks that bad requests are refused with the right HTTP status. Each client
 * call returns an Either: Right holds the value and Left holds a ClientResponse whose status is
 * checked. A user set with as() stays in force for every later call, so the steps must run in this
 * order.
 */
package it.com.tormevex.servicedesk.rest

import com.sun.jersey.api.client.ClientResponse
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ServiceDeskTestData

@RunWith(classOf[JUnitRunner])
class SLAFieldResourceTest extends ServiceDeskFunSuite
                           with RestSupport
                           with ServiceDeskTestMatcher
                           with ServiceDeskTestData
                           with ServiceDeskDataRestore {

  /**
   * Casts the Left side to ClientResponse, so any other Left type fails the test with a
   * ClassCastException.
   */
  private def assertCreateError(name: String, expectedStatusCode: Int): Unit = {
    val result = sLAFieldClient.createField(name)
    result.isLeft should be(true)
    result.left.get.asInstanceOf[ClientResponse].getStatus should be(expectedStatusCode)
  }

  private def assertDeleteError(name: Long, expectedStatusCode: Int): Unit = {
    val result = sLAFieldClient.deleteField(name)
    result.isLeft should be(true)
    result.left.get.asInstanceOf[ClientResponse].getStatus should be(expectedStatusCode)
  }

  test("Create Get Delete Field") {

    sLAFieldClient.as("user_one")
    var fields = sLAFieldClient.getAllFields()
    fields.isRight should be(true)
    // The test assumes the restored data starts with no fields.
    fields.right.get.size should equal(0)

    var field1 = sLAFieldClient.createField("toto")
    var field2 = sLAFieldClient.createField("tata")

    field1.isRight should be(true)
    field2.isRight should be(true)

    field1.right.get.getName should be("toto")
    field2.right.get.getName should be("tata")

    fields = sLAFieldClient.getAllFields()
    fields.isRight should be(true)
    fields.right.get.size should equal(2)
    // Expects a listing sorted by name, since "tata" was created second but comes first.
    fields.right.get.get(0).getName should be("tata")
    fields.right.get.get(1).getName should be("toto")

    // Deletes "tata" at index 0, which leaves only "toto" and a count of 1.
    sLAFieldClient.deleteField(fields.right.get.get(0).getId())

    fields = sLAFieldClient.getAllFields()
    fields.isRight should be(true)
    fields.right.get.size should equal(1)

    sLAFieldClient.as("user_two")
    var field3 = sLAFieldClient.createField("tutu")
    field3.isRight should be(true)
    field3.right.get.getName should be("tutu")

    assertCreateError(null, 400)
    assertCreateError("    " , 400)
    // "toto" still exists, so this duplicate name must give 400 even though user_two is now
    // acting.
    assertCreateError("toto"  , 400)

    assertDeleteError(-1, 400)

    sLAFieldClient.as("user_three")
    // user_three is expected to be refused outright with 403.
    assertCreateError("tete", 403)
  }

}
