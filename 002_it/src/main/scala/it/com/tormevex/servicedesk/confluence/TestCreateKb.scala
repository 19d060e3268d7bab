package it.com.tormevex.servicedesk.confluence

import it.com.tormevex.servicedesk.ServiceDeskFunSuite

import scala.collection.JavaConverters._

class TestCreateKb extends ServiceDeskFunSuite with DefaultConfluenceIntegration {

  // ScalaTest's ignore registers this test but never runs it.
  ignore("Test create KB integration") {

    // Load the issue view page and click Create KB. Using the default space, save it and then check the issue view page for the summary.
    val issueKey = "KUDOS-1"

    val issue = loginToIssueAs(AdminUser, issueKey)
    issue.createKb(space).save()

    val links = product.goToViewIssue(issueKey).getIssueLinkSection.getLinks().asScala.toList
    // With no links, links(0) throws instead of failing the assertion.
    links(0).getRelationship shouldBe "mentioned in"
    links(0).getTitle shouldBe "Test"

  }

}
