/*
 * Finds the tests to run by scanning each package in HallelujahProperties with the Reflections
 * library, and describes them as DiscoveredTest records that can become Hallelujah TestCaseName
 * values. JUnit discovery reads @Test and @Ignore annotations on public, non-abstract classes and
 * marks each method as ignored or executable. Scala discovery creates an instance of each
 * accessible ServiceDeskFunSuite subtype and reads its test names and tags. It keeps only tests
 * whose tags pass the include and exclude filters. Each package gets its own scanner, and the
 * per-package results are joined into one list.
 */
package hallelujah.test

import java.lang.reflect.{Method, Modifier}

import com.atlassian.buildeng.hallelujah.api.model.TestCaseName
import hallelujah.util.HallelujahProperties
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.restore.DataSet
import org.junit.{Ignore, Test}
import org.reflections.scanners.{MethodAnnotationsScanner, SubTypesScanner, TypeAnnotationsScanner}
import org.reflections.util.{ClasspathHelper, ConfigurationBuilder, FilterBuilder}
import org.reflections.Reflections
import org.scalatest.Suite

import scala.collection.JavaConverters._

object SDTestDiscovery {

  /**
    * This method uses reflections library to find all tests inside packages specified by HallelujahProperties
    * It discovers and returns JUnit tests
    */
  def discoverJUnitTests(hallelujahProperties: HallelujahProperties): List[JUnitDiscoveredDiscoveredTest] = {
    // Each package gets a new Reflections instance, limited to that package's classpath URLs and
    // input filter, so classes from other packages never enter this pass.
    hallelujahProperties.packagesToTest.flatMap { pkg =>
      val reflections = new Reflections(new ConfigurationBuilder()
        .setScanners(new MethodAnnotationsScanner(), new TypeAnnotationsScanner(), new SubTypesScanner())
        .setUrls(ClasspathHelper.forPackage(pkg))
        .filterInputsBy(new FilterBuilder().includePackage(pkg)))

      // types or methods annotated with @Ignore are ignored
      // if we use it on type - all test types are ignored
      // if we use it on method - only this method is ignored
      val testIgnoredTypes = reflections.getTypesAnnotatedWith(classOf[Ignore])
                                        .asScala
                                        .toList
                                        .filter(isAccessible(_, zeroPublicConstructor = false))
                                        .map(_.getName)
      val methodsWithIgnoredAnnotation = reflections.getMethodsAnnotatedWith(classOf[Ignore])
                                                    .asScala
                                                    .toList
                                                    .filter(c => isAccessible(c.getDeclaringClass, zeroPublicConstructor = false))
      // Collects @Test methods whose declaring class carries a class-level @Ignore, so every test
      // of that class is reported as ignored.
      val methodWithClassIgnoreAnnotation = reflections.getMethodsAnnotatedWith(classOf[org.junit.Test])
                                                       .asScala
                                                       .toList
                                                       .filter(m => isAccessible(m.getDeclaringClass, zeroPublicConstructor = false) && testIgnoredTypes.contains(m.getDeclaringClass.getName))
      // Building a Set means a method that has its own @Ignore and also sits in an ignored class
      // appears only once.
      val ignoredMethods = (methodsWithIgnoredAnnotation ::: methodWithClassIgnoreAnnotation).toSet
      // Executable tests are the @Test methods not already in the ignored set, so no method is
      // reported as both ignored and runnable within one package.
      val excecutableMethods = reflections.getMethodsAnnotatedWith(classOf[org.junit.Test])
                                          .asScala
                                          .filter(!ignoredMethods.contains(_))
                                          .filter(m => isAccessible(m.getDeclaringClass, zeroPublicConstructor = false)).toSet

      ignoredMethods.map(convertMethodToTest(_, ignored = true)) ++
      excecutableMethods.map(convertMethodToTest(_, ignored = false))
    }.toList
  }

  def discoverScalaTests(hallelujahProperties: HallelujahProperties): List[ScalaDiscoveredTest] = {

    // 1. By ignoring the test, I mean `IgnoredTests`.
    //    If packages contains `IgnoredTests`,
    //    then `IgnoredTests` and its subclasses will be ignored.

    // 2. if some subclass like `SubIgnoredTests` contains test method `testA`, and annotated with @Ignore,
    //    then `testA` will only be ignored in `SubIgnoredTests`,
    //    other test methods in other classes are still legal.
    hallelujahProperties.packagesToTest.flatMap(
      pkg => {
        // SubTypesScanner(false) keeps subtypes of Object in the scan; the type annotation scanner
        // supports the @Ignore lookup below.
        val reflections = new Reflections(
          new ConfigurationBuilder()
            .setScanners(new SubTypesScanner(false), new TypeAnnotationsScanner())
            .setUrls(ClasspathHelper.forPackage(pkg))
            .filterInputsBy(new FilterBuilder().includePackage(pkg)))
        val subTypes = reflections.getSubTypesOf(classOf[ServiceDeskFunSuite])
          .asScala
          .toList
        val testIgnoredTypes = reflections.getTypesAnnotatedWith(classOf[org.scalatest.Ignore])
          .asScala
          .toList
          .map(_.getName)

        val ignoredTest = List.empty[ScalaDiscoveredTest]
        val ignoredTestName = List.empty[TestCaseName]

        subTypes.flatMap(
          clazz => getScalaClassTests(clazz, hallelujahProperties, testIgnoredTypes.contains(clazz.getName)))

      }
    ).toList

  }

  private def convertMethodToTest(method: Method, ignored: Boolean): JUnitDiscoveredDiscoveredTest = {
    val clazz = method.getDeclaringClass.getName
    JUnitDiscoveredDiscoveredTest(clazz, method.getName, ignored)
  }

  // Lists the tests of a suite class whose tags pass the include and exclude filters
  private def getScalaClassTests(clazz: Class[_ <: ServiceDeskFunSuite], hallelujahProperties: HallelujahProperties, classIgnored: Boolean): List[ScalaDiscoveredTest] =
    // The no-arg constructor check is required here because the suite is instantiated next to read
    // its test names and tags.
    if (isAccessible(clazz, zeroPublicConstructor = true)) {
      // The class is loaded through this object's class loader, and its constructor runs during
      // discovery.
      val testInstance = getSuiteInstance(clazz.getName, getClass.getClassLoader)
      val tests = testInstance.testNames
      // The data set file name is attached only to suites that also implement DataSet; every other
      // suite gets None.
      val datasetFilename = if (classOf[DataSet].isAssignableFrom(clazz)) {
        Option(testInstance.asInstanceOf[DataSet].dataSetFileName)
      } else {
        Option.empty
      }
      tests.flatMap { testName =>
        // Tests with no entry in the tags map are treated as having no tags, so they pass when
        // tagsToInclude is empty.
        val testTags = testInstance.tags.get(testName).getOrElse(Set.empty[String])
        if (isTagsAllowed(
          testTags,
          hallelujahProperties.tagsToInclude,
          hallelujahProperties.tagsToExclude)) {
          List(new ScalaDiscoveredTest(
            className = clazz.getName,
            testName = testName,
            tags = testTags,
            dataSet = datasetFilename,
            ignored = isIgnoredTagPresent(testTags)))
        } else {
          List.empty
        }
      }.toList
    } else {
      List.empty
    }

  /**
   * Example: include {"slow"} and exclude {"flaky"}. Tags {"slow"} pass. Tags {"slow","flaky"}
   * fail the exclude check. Tags {} fail because nothing in them is included.
   */
  private def isTagsAllowed(tags: Set[String], tagsToInclude: Set[String], tagsToExclude: Set[String]) = {
    if (tagsToInclude.isEmpty) {
      // no tags explicitly included => run all tests without excluded tags
      tagsToExclude.intersect(tags).isEmpty
    } else {
      // otherwise run only included tests and only if they are not excluded
      !tagsToInclude.intersect(tags).isEmpty &&
      tagsToExclude.intersect(tags).isEmpty
    }
  }

  /**
   * ScalaTest tags tests registered with ignore using the fully qualified name of
   * org.scalatest.Ignore, which is what this compares against.
   */
  private def isIgnoredTagPresent(tags: Set[String]): Boolean = {
    tags.contains(classOf[org.scalatest.Ignore].getName)
  }

  private def getSuiteInstance(suiteClassName: String, loader: ClassLoader) = {
    try {
      val clazz: Class[_] = loader.loadClass(suiteClassName)
      clazz.newInstance.asInstanceOf[Suite]
    } catch {
      // Any load or construction failure is rethrown as a RuntimeException, which stops the whole
      // discovery call.
      case e: Exception =>
        throw new RuntimeException(e)
    }
  }

  /**
   * A public concrete class passes when zeroPublicConstructor is false; when it is true, the class
   * also needs a public constructor with no parameters.
   */
  private def isAccessible(clazz: Class[_], zeroPublicConstructor: Boolean): Boolean = {
    Modifier.isPublic(clazz.getModifiers) && !Modifier.isAbstract(clazz.getModifiers) &&
      (!zeroPublicConstructor || isPublicZeroParameterConstructorAvailable(clazz))
  }

  /**
   * Filters the class's constructors to those that are public and take zero parameters, then
   * reports whether any remain.
   */
  private def isPublicZeroParameterConstructorAvailable(clazz: Class[_]) =
    org.reflections.ReflectionUtils.getConstructors(
      clazz,
      org.reflections.ReflectionUtils.withModifier(Modifier.PUBLIC),
      org.reflections.ReflectionUtils.withParametersCount(0)).size > 0

}

/**
 * Common shape of both discovery results, letting callers convert either kind into a Hallelujah
 * test case name.
 */
trait DiscoveredTest {
  def className: String
  def testName: String
  def ignored: Boolean

  /**
   * Only the class and test name go into the TestCaseName; the ignored flag and any tags or data
   * set are not carried over.
   */
  def toHallelujahTestCaseName: TestCaseName = {
    new TestCaseName(className, testName)
  }
}

/**
 * Scala results also carry the test's tags and an optional data set file name taken from DataSet
 * suites.
 */
case class ScalaDiscoveredTest(className: String, testName: String, tags: Set[String], dataSet: Option[String], ignored: Boolean) extends DiscoveredTest
case class JUnitDiscoveredDiscoveredTest(className: String, testName: String, ignored: Boolean) extends DiscoveredTest
