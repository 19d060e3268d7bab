/*
 * Before each test, runs the inherited setup and clears the mail backdoor queue. Unless restoring
 * is switched off, it then checks that the test class may restore data, restores the mixed-in
 * DataSet's zip, and waits for the plugin only when the data set has a valid license. The
 * self-type supplies backdoor, the Suite and the DataSet members.
 */
package it.com.tormevex.servicedesk.data.restore

import it.com.tormevex.servicedesk.atb.testscanner.TestScannerUtils
import it.com.tormevex.servicedesk.fixtures.{TestKitObjects, TestSetupSupport}
import org.scalatest.{BeforeAndAfterEach, Suite}

/**
  * Optionally restores a preconfigured service desk database backup before running the test method.
  * Unless the SHOULD_RESTORE_DATA_PROPERTY system property is set to false, the backup is restored and,
  * for data sets with a valid license, the test waits until the service desk plugin reports it started ok.
  */
trait ServiceDeskDataRestore extends BeforeAndAfterEach with WaitForPluginReady {
  self: TestKitObjects with Suite with DataSet =>

  val SHOULD_RESTORE_DATA_PROPERTY = "ServiceDeskDataRestoreRule.shouldUseDataRestore"

  override def beforeEach() {
    super.beforeEach()
    backdoor.mailBackdoorClient().wipeQueue()
    if (shouldRestoreData) {
      // Throws instead of restoring when the scanner does not expect this test class to use a data
      // restore.
      if (!TestScannerUtils.isDataRestoreExpectedTest(getClass)) {
        throw new RuntimeException("Test " + getClass.getName + " is attempting a DataRestore with " + classOf[ServiceDeskDataRestore].getSimpleName +
          " but is not expected, as it must be using " + classOf[TestSetupSupport].getSimpleName)
      }
      backdoor.restoreDataFromResource(dataSetFileName, null)

      //Some DataSets may leave an invalid license. This could be considered as a negative test scenario.
      //In the rest of cases we check that after restoration the plugin is set up and functional.
      if (hasValidLicense) waitForPluginReadyForTesting()
    }
  }

  /**
   * With no property set, data is restored. toBoolean accepts only true or false in any case and
   * throws on any other value.
   */
  private def shouldRestoreData(): Boolean = {
    //Set this property to false to skip the restore and the wait for the plugin
    Option(System.getProperty(SHOULD_RESTORE_DATA_PROPERTY)).forall(_.toBoolean)
  }
}
