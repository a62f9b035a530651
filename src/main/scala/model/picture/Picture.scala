/*
 * Reads a Picture from an Anorm SQL row and writes Pictures to JSON; a separate reader pulls only
 * the integer id from incoming JSON.
 */
package model.picture


import anorm.{RowParser, ~}
import anorm.SqlParser.{get, _}
import play.api.libs.json.{JsPath, Json, Reads, Writes}

case class Picture(
                    id: Int,
                    pictureSite: Option[String] = None
                    )

object Picture {

  val parser: RowParser[Picture] = {
    get[Int]("codepiezometre") ~
      get[Option[String]]("photosite") map {
      case id  ~ pictureSite => Picture(id, pictureSite)
    }
  }

  // Play JSON Writes for Picture
  implicit val pictureWrites: Writes[Picture] = Json.writes[Picture]
  /**
   * Not implicit, so callers must pass it explicitly; it fails if "id" is absent or not an
   * integer.
   */
  val idReads: Reads[Int] = (JsPath \ "id").read[Int]

}
