/*
 * Wraps a log4j logger that takes messages by name. Info and debug build a message only when their
 * level is enabled, while error and warn always build it.
 */
package it.com.tormevex.servicedesk

class Logger(log4j: org.apache.log4j.Logger) {

  def error(m: => String) {
    log4j.error(m)
  }

  def error(m: => String, t: Throwable) {
    log4j.error(m, t)
  }

  def warn(m: => String) {
    log4j.warn(m)
  }

  def warn(m: => String, t: Throwable) {
    log4j.warn(m, t)
  }

  def info(m: => String) {
    if (log4j.isInfoEnabled) {
      log4j.info(m)
    }
  }

  def info(m: => String, t: Throwable) {
    if (log4j.isInfoEnabled) {
      log4j.info(m, t)
    }
  }

  def debug(m: => String) {
    if (log4j.isDebugEnabled) {
      log4j.debug(m)
    }
  }

  def debug(m: => String, t: Throwable) {
    if (log4j.isDebugEnabled) {
      log4j.debug(m, t)
    }
  }
}

object Logger {
  def getLogger(cls: Class[_]) = new Logger(org.apache.log4j.Logger.getLogger(cls))
}

trait Logging {
  /**
   * getClass gives the runtime class, so each subclass that mixes this in logs under its own class
   * name.
   */
  val log = Logger.getLogger(getClass)
}
