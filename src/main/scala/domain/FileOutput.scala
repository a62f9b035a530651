package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

/**
 * Both optional fields default to None, so callers may leave them out.
 */
case class FileOutput(url: String, name: String, size: Long, updateDate: Long, isDirectory: Option[Boolean] = None, stationCode: Option[String] = None)

object FileOutput {
  /**
   * Declared as Writes, so this implicit only serializes FileOutput to JSON.
   */
  implicit val fileOutputWrites: Writes[FileOutput] = Jsonx.formatCaseClass[FileOutput]
}
