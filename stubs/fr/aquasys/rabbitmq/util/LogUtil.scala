// Stand-in for the maker's injected logger, on Play's logger.
package fr.aquasys.rabbitmq.util

import play.api.Logger

class LogUtil {
  private val logger = Logger("application")

  def debug(message: String): Unit = logger.debug(message)

  def error(message: String): Unit = logger.error(message)

  def printError(exception: Throwable): Unit = logger.error(exception.getMessage, exception)
}
