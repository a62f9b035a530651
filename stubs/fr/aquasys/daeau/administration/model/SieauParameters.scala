// Stand-in for the maker's application parameter row.
package fr.aquasys.daeau.administration.model

import org.joda.time.DateTime

case class SieauParameters(module: String, parameter: String, value: Option[String], updateDate: Option[DateTime])
