/*
 * Holds a file's name, new name, type and optional station type, with a JSON format.
 */
package domain

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class FileToUpdate(name: String, newName: String, fileType: String, stationType: Option[String])

object FileToUpdate {
  /**
   * Jsonx derives both reading and writing from the case class fields.
   */
  implicit val format: Format[FileToUpdate] = Jsonx.formatCaseClass[FileToUpdate]
}
