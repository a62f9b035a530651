/*
 * An upload request of a file name, its content and a station type, read and written as JSON
 * through a format that Jsonx derives from the case class.
 */
package domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class FileUpload(name: String, content: String, stationType: Option[String] = None)

object FileUpload {
  /**
   * stationType may be absent.
   */
  implicit val format: Format[FileUpload] = Jsonx.formatCaseClass[FileUpload]
}
