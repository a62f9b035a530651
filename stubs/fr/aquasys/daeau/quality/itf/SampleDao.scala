// Stand-in for the maker's sample DAO, with anorm on the schema of stubs/schema.sql.
package fr.aquasys.daeau.quality.itf

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSampleDao])
trait SampleDao {
  def getAllRefMainLabo(idStation: Double): Seq[String]

  def getAllNumLabo(idStation: Double): Seq[String]

  def getOperationFilesRefNewMethod(idStation: Double, idOperation: Double): Seq[String]
}

class AnormSampleDao @Inject()(database: Database) extends SampleDao {
  def getAllRefMainLabo(idStation: Double): Seq[String] = database.withConnection { implicit c =>
    SQL"SELECT refmainlabo FROM samples WHERE idstation = ${idStation.toInt} AND refmainlabo IS NOT NULL"
      .as(scalar[String].*)
  }

  def getAllNumLabo(idStation: Double): Seq[String] = database.withConnection { implicit c =>
    SQL"SELECT numlabo FROM samples WHERE idstation = ${idStation.toInt} AND numlabo IS NOT NULL".as(scalar[String].*)
  }

  def getOperationFilesRefNewMethod(idStation: Double, idOperation: Double): Seq[String] =
    database.withConnection { implicit c =>
      SQL"""SELECT ref FROM samples, LATERAL (VALUES (refmainlabo), (numlabo)) refs(ref)
            WHERE idstation = ${idStation.toInt} AND idoperation = ${idOperation.toInt} AND ref <> ''"""
        .as(scalar[String].*)
    }
}
