// Stand-in for the maker's station types: the words that file names and folders carry.
package fr.aquasys.utils

object StationTypeUtil {
  val PIEZOMETRY = "piezometry"
  val QUALITY = "quality"
  val HYDROMETRY = "hydrometry"
  val PLUVIOMETRY = "pluviometry"
  val INSTALLATION = "installation"
  val PRODUCTION = "production"
  val DISTRIBUTION = "distribution"

  private val types = Seq(PIEZOMETRY, QUALITY, HYDROMETRY, PLUVIOMETRY, INSTALLATION, PRODUCTION, DISTRIBUTION)

  def StationType(index: Int): String = types(index)

  def StationType(name: String): String = types.find(_.equalsIgnoreCase(name)).getOrElse(name)
}
