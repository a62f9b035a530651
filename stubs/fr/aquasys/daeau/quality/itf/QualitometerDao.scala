// Stand-in for the maker's qualitometer DAO, with anorm on the schema of stubs/schema.sql.
package fr.aquasys.daeau.quality.itf

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormQualitometerDao])
trait QualitometerDao {
  def getBSSCode(idStation: Double): Option[String]
}

class AnormQualitometerDao @Inject()(database: Database) extends QualitometerDao {
  def getBSSCode(idStation: Double): Option[String] = database.withConnection { implicit c =>
    SQL"SELECT bsscode FROM qualitometers WHERE id = ${idStation.toInt}".as(scalar[String].singleOpt)
  }
}
