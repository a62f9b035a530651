/*
 * Holds three optional file-tree settings, convertible to and from JSON through an implicit Play
 * format.
 */
package domain.input

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.Format

case class FileTreeInput(
  rootDir: Option[String] = None,
  withFiles: Option[Boolean] = None,
  fileLimit: Option[Int] = None
)

object FileTreeInput {
  /**
   * Found implicitly wherever Play JSON reads or writes this type.
   */
  implicit val format: Format[FileTreeInput] = Jsonx.formatCaseClass[FileTreeInput]
}
