// Stand-in for the maker's application parameter DAO, with anorm on the schema of stubs/schema.sql.
package fr.aquasys.daeau.administration.itf

import anorm.SqlParser.{get => column, scalar}
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.administration.model.SieauParameters
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def get(parameter: String): Option[SieauParameters]

  def getString(parameter: String, module: String): Option[String]

  def update(parameters: SieauParameters): Int
}

class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {
  private val parser = column[String]("module") ~ column[String]("parameter") ~ column[Option[String]]("value") ~
    column[Option[java.util.Date]]("updatedate") map {
    case module ~ parameter ~ value ~ date => SieauParameters(module, parameter, value, date.map(new DateTime(_)))
  }

  def get(parameter: String): Option[SieauParameters] = database.withConnection { implicit c =>
    SQL"SELECT * FROM sieau_parameters WHERE parameter = $parameter LIMIT 1".as(parser.singleOpt)
  }

  def getString(parameter: String, module: String): Option[String] = database.withConnection { implicit c =>
    SQL"SELECT value FROM sieau_parameters WHERE parameter = $parameter AND module = $module"
      .as(scalar[Option[String]].singleOpt).flatten
  }

  def update(parameters: SieauParameters): Int = database.withConnection { implicit c =>
    val date = parameters.updateDate.map(_.toDate)
    SQL"""INSERT INTO sieau_parameters (module, parameter, value, updatedate)
          VALUES (${parameters.module}, ${parameters.parameter}, ${parameters.value}, $date)
          ON CONFLICT (module, parameter) DO UPDATE SET value = EXCLUDED.value, updatedate = EXCLUDED.updatedate"""
      .executeUpdate()
  }
}
