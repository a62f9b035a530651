/*
 * A file name paired with its content, read and written as JSON through a format derived by Jsonx.
 */
package domain.cms

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class FileUploadCms(name: String, content: String)

object FileUploadCms {
  implicit val format: Format[FileUploadCms] = Jsonx.formatCaseClass[FileUploadCms]
}
