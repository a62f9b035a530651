package constants

/**
 * Station types that requests carry, and the folders of models that they select.
 */
object StationTypeConstants {
  val STATION_TYPE_PIEZOMETER = "piezometry"
  val STATION_TYPE_PIEZOMETER_RESEARCH = "piezometryResearch"
  val STATION_TYPE_HYDROMETER = "hydrometry"
  val STATION_TYPE_HYDROMETER_RESEARCH = "hydrometryResearch"
  val STATION_TYPE_PLUVIOMETER = "pluviometry"
  val STATION_TYPE_PLUVIOMETER_RESEARCH = "pluviometryResearch"
  val STATION_TYPE_QUALITOMETER = "quality"
  val STATION_TYPE_QUALITOMETER_RESEARCH = "qualityResearch"
  val STATION_TYPE_INSTALLATION = "installation"
}
