/*
 * Integration tests that drive the series REST endpoints of one report through addSeriesClient and
 * reportClient. They check validation messages, HTTP status codes and the per-report series limit.
 * Before each test the id of the report named "Created vs Resolved" is looked up and stored in a
 * shared var, and every test targets that report. Each test first sets the acting user with `as`
 * and then makes create, edit or delete calls. The *WithFailure calls take the expected status and
 * return the error collection for `contain` checks, while the success calls are unwrapped with
 * `.right.get`, which throws and fails the test if the call did not succeed.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.fugue.converters.ScalaConverters._
import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionError
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.Report
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import it.com.tormevex.servicedesk.fixtures.BasicTestSetup
import it.com.tormevex.servicedesk.fixtures.RestSupport

import scala.collection.JavaConverters._

/**
 * JUnitRunner lets a JUnit launcher run this ScalaTest suite.
 */
@RunWith(classOf[JUnitRunner])
class SeriesResourceTest extends ServiceDeskFunSuite with RestSupport with TestConstants with ServiceDeskAdminClient with ServiceDeskTestMatcher with BasicTestSetup {
  /**
   * Starts as null and is reassigned in `before` ahead of every test; the id is kept as a String
   * because every client call below takes ids as strings.
   */
  var createdVsResolvedReportId: String = _

  // Runs before each test, so every test reads the report id afresh rather than relying on an
  // earlier test.
  before {
    // The Java list is converted with asScala and searched by exact name; `.get` throws
    // NoSuchElementException if no report has that name, which aborts the test before it runs.
    createdVsResolvedReportId = backdoor.reportClient.getServiceDeskAllReport(projectOneResponse.getServiceDeskId.toInt)
      .asScala
      .find(report => report.getName == "Created vs Resolved")
      .get
      .getId
      .toString
  }

  /**
   * Many different validation problems that are returned when we try to add a bad series.
   */
  test("Add Series Errors") {
    // Every later call on addSeriesClient is made as the project-one admin until `as` is called
    // again.
    addSeriesClient.as(ADMIN_FOR_PROJECT_ONE, com.atlassian.fugue.Option.none())

    //Test validation errors
    var errorsResponse = addSeriesClient.createSeriesWithFailure(projectOneKey, createdVsResolvedReportId, "sd.series.type.created.count", "", "#d04437", "", 400)
    // Arguments are project key, report id, series type, label, colour, JQL and expected status;
    // each expected error pairs a message with the form field key it belongs to.
    errorsResponse.getErrors should contain(new ErrorCollectionError("The label for the series may not be empty", "s-label"))
    //Validate label is not too long
    errorsResponse = addSeriesClient.createSeriesWithFailure(projectOneKey, createdVsResolvedReportId, "sd.series.type.created.count", "This is over 63 characters long This is over 63 characters long ", "#d04437", "", 400)
    // The label is the same 32-character phrase twice, 64 characters in all, well over the 40 in
    // the message.
    errorsResponse.getErrors should contain(new ErrorCollectionError("The label for the series must be less than 40 characters", "s-label"))

    //Validate data is in correct type
    errorsResponse = addSeriesClient.createSeriesWithFailure(projectOneKey, createdVsResolvedReportId, "Invalid series data type", "This is a valid name", "#d04437", "", 400)
    // An unrecognised type string is rejected against the s-type field.
    errorsResponse.getErrors should contain(new ErrorCollectionError("Cannot create a series with that data type", "s-type"))

    //Validate data is in correct type
    errorsResponse = addSeriesClient.createSeriesWithFailure(projectOneKey, createdVsResolvedReportId, "", "This is a valid name ", "#d04437", "", 400)
    // An empty type produces the same s-type message as an unknown one.
    errorsResponse.getErrors should contain(new ErrorCollectionError("Cannot create a series with that data type", "s-type"))

    //Validate data is in correct type
    errorsResponse = addSeriesClient.createSeriesWithFailure(projectOneKey, createdVsResolvedReportId, "sd.series.type.comment.response.time", "This is a valid name", "#d04437", "", 400)
    // This type string is also rejected for this report with the same message.
    errorsResponse.getErrors should contain(new ErrorCollectionError("Cannot create a series with that data type", "s-type"))

    //Validate report id
    errorsResponse = addSeriesClient.createSeriesWithFailure(projectOneKey, "100", "sd.series.type.created.count", "This is a valid name", "#d04437", "", 404)
    // Report "100" is expected not to exist, so the request gets 404; this error has a message but
    // no field key.
    errorsResponse.getErrors should contain(new ErrorCollectionError("Report not found"))

    //Validate project key
    errorsResponse = addSeriesClient.createSeriesWithFailure(projectOneKey + "ABC", createdVsResolvedReportId, "sd.series.type.created.count", "This is a valid name", "#d04437", "", 404)
    // Appending "ABC" turns the key into an unknown project, which is reported with 404 rather
    // than a field error.
    errorsResponse.getErrors should contain(new ErrorCollectionError("Project was not found"))

    //Validate colour for series
    errorsResponse = addSeriesClient.createSeriesWithFailure(projectOneKey, createdVsResolvedReportId, "sd.series.type.created.count", "This is a valid name", "", "", 400)
    // An empty colour is reported against s-colour with status 400.
    errorsResponse.getErrors should contain(new ErrorCollectionError("Please select a color", "s-colour"))

    //Validate JQL for series
    //Query not parsable
    errorsResponse = addSeriesClient.createSeriesWithFailure(projectOneKey, createdVsResolvedReportId, "sd.series.type.created.count", "This is a valid name", "#d04437", "derpy derpy derp derp", 400)
    // The parser error text must match exactly, including the operator list and the line and
    // character position.
    errorsResponse.getErrors should contain(new ErrorCollectionError("Error in the JQL Query: Expecting operator but got 'derpy'. The valid operators are '=', '!=', '<', '>', '<=', '>=', '~', '!~', 'IN', 'NOT IN', 'IS' and 'IS NOT'. (line 1, character 7)", "s-jql"))

    //Query not executable
    errorsResponse = addSeriesClient.createSeriesWithFailure(projectOneKey, createdVsResolvedReportId, "sd.series.type.created.count", "This is a valid name", "#d04437", "Priority = doesntexist", 400)
    // This query parses but names a value that does not exist, so the failure is reported against
    // s-jql.
    errorsResponse.getErrors should contain(new ErrorCollectionError("The value 'doesntexist' does not exist for the field 'Priority'.", "s-jql"))
  }

  /**
   * Add, edit and delete a series with valid information.
   */
  test("Create and edit and delete series Successfully") {
    // Each edit below must succeed; `.right.get` throws on any failure, which fails the test.
    addSeriesClient.as(ADMIN_FOR_PROJECT_ONE, com.atlassian.fugue.Option.none())
    //Add
    val seriesId = addSeriesClient.createSeries(projectOneKey, createdVsResolvedReportId, "sd.series.type.created.count", "This is a valid name", "#d04437", "Priority = Blocker")
      .right
      .get
      .getSeries.get(0).getId.toString

    //Edit
    addSeriesClient.editSeries(projectOneKey, createdVsResolvedReportId, seriesId, "sd.series.type.created.count", "This is a valid name", "#d04437", "Priority = Blocker").right.get
    // seriesId came from the first entry (index 0) of the series list in the report returned by
    // create; this edit changes only the JQL.
    addSeriesClient.editSeries(projectOneKey, createdVsResolvedReportId, seriesId, "sd.series.type.created.count", "This is a valid name", "#d04437", "Priority = Major").right.get
    // Unlike an empty label or colour, an empty JQL is accepted on edit.
    addSeriesClient.editSeries(projectOneKey, createdVsResolvedReportId, seriesId, "sd.series.type.created.count", "This is a valid name", "#d04437", "").right.get
    // Changes the label while restoring the original JQL.
    addSeriesClient.editSeries(projectOneKey, createdVsResolvedReportId, seriesId, "sd.series.type.created.count", "This is a valid modified name", "#d04437", "Priority = Blocker").right.get
    // Sending exactly the same values again must still succeed.
    addSeriesClient.editSeries(projectOneKey, createdVsResolvedReportId, seriesId, "sd.series.type.created.count", "This is a valid modified name", "#d04437", "Priority = Blocker").right.get
    // A third identical edit, also expected to succeed.
    addSeriesClient.editSeries(projectOneKey, createdVsResolvedReportId, seriesId, "sd.series.type.created.count", "This is a valid modified name", "#d04437", "Priority = Blocker").right.get

    //Delete
    addSeriesClient.deleteSeries(projectOneKey, createdVsResolvedReportId, seriesId)
  }

  /**
   * Only 20 series are allowed for one report.
   */
  test("Cannot add 21st Series") {
    // The report starts with two series in this run, so only 18 more fit before the limit.
    addSeriesClient.as(ADMIN_FOR_PROJECT_ONE, com.atlassian.fugue.Option.none())
    //When a report contains two series be default. Add 18 more.
    for (i <- 3 to 20) {
      // The range 3 to 20 is inclusive, so 18 creates run, bringing the report to 20 series; each
      // label carries its index.
      addSeriesClient.createSeries(projectOneKey, createdVsResolvedReportId, "sd.series.type.created.count", s"This is a valid name $i", "#d04437", "Priority = Major").right.get
    }
    //This is the 21st. This should fail.
    val errorCollectionError = addSeriesClient.createSeriesWithFailure(projectOneKey, createdVsResolvedReportId, "sd.series.type.created.count", "This is a valid name 21", "#d04437", "", 400)

    // getErrors is passed through the fugue ScalaConverters toScala before matching; the limit
    // error has no field key.
    errorCollectionError.getErrors.toScala should contain(new ErrorCollectionError("You cannot add more than 20 series to your report"))
  }

  /**
   * Many different validation problems that are returned when we try to edit a series badly.
   */
  test("Edit Series Errors") {
    // reportClient keeps its own caller, so it needs its own `as` call besides the one on
    // addSeriesClient.
    reportClient.as(ADMIN_FOR_PROJECT_ONE, com.atlassian.fugue.Option.none())
    addSeriesClient.as(ADMIN_FOR_PROJECT_ONE, com.atlassian.fugue.Option.none())

    // Uses whichever series is first in the report; every edit below is expected to fail, so that
    // series should not change.
    val seriesId = reportClient.getReport(projectOneKey, createdVsResolvedReportId).getSeries.get(0).getId.toString

    // The edit calls take the series id right after the report id; otherwise the arguments are in
    // the same order as in create.
    var errorsResponse = addSeriesClient.editSeriesWithFailure(projectOneKey, createdVsResolvedReportId, seriesId, "sd.series.type.created.count", "", "#d04437", "", 400)
    errorsResponse.getErrors should contain(new ErrorCollectionError("The label for the series may not be empty", "s-label"))

    //Validate label is not too long
    errorsResponse = addSeriesClient.editSeriesWithFailure(projectOneKey, createdVsResolvedReportId, seriesId, "sd.series.type.created.count", "This is over 63 characters long This is over 63 characters long ", "#d04437", "", 400)
    errorsResponse.getErrors should contain(new ErrorCollectionError("The label for the series must be less than 40 characters", "s-label"))

    //Validate data is in correct type
    errorsResponse = addSeriesClient.editSeriesWithFailure(projectOneKey, createdVsResolvedReportId, seriesId, "Invalid series data type", "This is a valid name", "#d04437", "", 400)
    errorsResponse.getErrors should contain(new ErrorCollectionError("Cannot create a series with that data type", "s-type"))

    //Validate data is in correct type
    errorsResponse = addSeriesClient.editSeriesWithFailure(projectOneKey, createdVsResolvedReportId, seriesId, "", "This is a valid name ", "#d04437", "", 400)
    errorsResponse.getErrors should contain(new ErrorCollectionError("Cannot create a series with that data type", "s-type"))

    //Validate report id
    errorsResponse = addSeriesClient.editSeriesWithFailure(projectOneKey, createdVsResolvedReportId + "9999999", seriesId, "sd.series.type.created.count", "This is a valid name", "#d04437", "", 404)
    // Appending digits to a valid id gives an unknown report and 404.
    errorsResponse.getErrors should contain(new ErrorCollectionError("Report not found"))

    //Validate report id 2
    errorsResponse = addSeriesClient.editSeriesWithFailure(projectOneKey, "bad", seriesId, "sd.series.type.created.count", "This is a valid name", "#d04437", "", 404)
    // A non-numeric report id is also expected to give 404 "Report not found" rather than 400.
    errorsResponse.getErrors should contain(new ErrorCollectionError("Report not found"))

    //Validate project key
    errorsResponse = addSeriesClient.editSeriesWithFailure(projectOneKey + "NOTAPROJECTKEY", createdVsResolvedReportId, seriesId, "sd.series.type.created.count", "This is a valid name", "#d04437", "", 404)
    // An unknown project key gives 404 even though the report and series ids are valid.
    errorsResponse.getErrors should contain(new ErrorCollectionError("Project was not found"))

    //Validate colour for series
    errorsResponse = addSeriesClient.editSeriesWithFailure(projectOneKey, createdVsResolvedReportId, seriesId, "sd.series.type.created.count", "This is a valid name", "", "", 400)
    // Edit checks colour in the same way as create.
    errorsResponse.getErrors should contain(new ErrorCollectionError("Please select a color", "s-colour"))

    //Validate JQL for series
    //Query not parsable
    errorsResponse = addSeriesClient.editSeriesWithFailure(projectOneKey, createdVsResolvedReportId, seriesId, "sd.series.type.created.count", "This is a valid name", "#d04437", "derpy derpy derp derp", 400)
    // The edit path must return the same parser message text as create.
    errorsResponse.getErrors should contain(new ErrorCollectionError("Error in the JQL Query: Expecting operator but got 'derpy'. The valid operators are '=', '!=', '<', '>', '<=', '>=', '~', '!~', 'IN', 'NOT IN', 'IS' and 'IS NOT'. (line 1, character 7)", "s-jql"))

    //Query not executable
    errorsResponse = addSeriesClient.editSeriesWithFailure(projectOneKey, createdVsResolvedReportId, seriesId, "sd.series.type.created.count", "This is a valid name", "#d04437", "Priority = doesntexist", 400)
    // A query that parses but names an unknown value fails on edit too.
    errorsResponse.getErrors should contain(new ErrorCollectionError("The value 'doesntexist' does not exist for the field 'Priority'.", "s-jql"))
  }

  /**
   * Tests for trying to delete a series with incorrect information
   */
  test("Delete Series failed when provide incorrect information") {
    addSeriesClient.as(ADMIN_FOR_PROJECT_ONE, com.atlassian.fugue.Option.none())

    // The series created here is the one the later calls try to delete; the returned Report
    // supplies both ids.
    val report: Report = addSeriesClient.createSeries(projectOneKey, createdVsResolvedReportId, "sd.series.type.created.count", "My awesome report", "#d04437", "Priority = Major").right.get

    val validProjectKey = projectOneKey
    val validReportId = report.getId.toString
    val validSeriesId = report.getSeries.get(0).getId.toString

    // Each call breaks exactly one of the three ids, so the 404 message shows which lookup failed.
    var errorCollectionError = addSeriesClient.deleteSeriesWithFailure(validProjectKey + "MISS", validReportId, validSeriesId, 404)
    errorCollectionError.getErrors should contain(new ErrorCollectionError("Project was not found"))

    // A report id with "99" appended must not match any report.
    errorCollectionError = addSeriesClient.deleteSeriesWithFailure(validProjectKey, validReportId + "99", validSeriesId, 404)
    errorCollectionError.getErrors should contain(new ErrorCollectionError("Report not found"))

    errorCollectionError = addSeriesClient.deleteSeriesWithFailure(validProjectKey, validReportId, validSeriesId + "99", 404)
    // The bad series id only affects this call; the real series is deleted afterwards with the
    // valid ids.
    errorCollectionError.getErrors should contain(new ErrorCollectionError("Series not found"))

    //Cleanup
    addSeriesClient.deleteSeries(validProjectKey, validReportId, validSeriesId)
  }
  /**
   * Tests for trying to delete a series with correct information but as an agent
   */
  test("Delete Series As Agent") {
    // All calls below are made as the project-one agent, and only their statuses are checked.
    addSeriesClient.as(AGENT_FOR_PROJECT_ONE, com.atlassian.fugue.Option.none())

    // An unknown project gives 404 for the agent, as it does for the admin.
    addSeriesClient.deleteSeriesWithFailure("MISS", createdVsResolvedReportId, createdVsResolvedReportId, 404)
    // An unknown report gives 404, not 403.
    addSeriesClient.deleteSeriesWithFailure(projectOneKey, "99", createdVsResolvedReportId, 404)
    // With a valid project and report, even an unknown series gives 403, so these statuses expect
    // the permission refusal to come after the project and report lookups.
    addSeriesClient.deleteSeriesWithFailure(projectOneKey, createdVsResolvedReportId, "99", 403)
    // The report id is reused as the series id, and 403 is expected.
    addSeriesClient.deleteSeriesWithFailure(projectOneKey, createdVsResolvedReportId, createdVsResolvedReportId, 403)
  }
}
