/*
 * Package-private value pairing a class name with a test name, both plain strings.
 */
package hallelujah.test

private case class Test(className: String, testName: String)
