/*
 * Holds a file upload request (station, path, name, content) together with its Play JSON format.
 */
package domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class FileUploadInput(
  stationType: Option[Int],
  stationId: Int,
  path: String,
  name: String,
  content: String
)

object FileUploadInput {
  /**
   * Jsonx derives both reading and writing from the five case class fields.
   */
  implicit val format: Format[FileUploadInput] = Jsonx.formatCaseClass[FileUploadInput]
}
