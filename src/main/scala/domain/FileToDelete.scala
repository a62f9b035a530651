package domain

case class FileToDelete(name: String, fileType: String, stationType: Option[String])

object FileToDelete {
  import play.api.libs.json._
  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders.encoder
  /**
   * Reads FileToDelete from JSON and writes it back.
   */
  implicit val format: Format[FileToDelete] = Jsonx.formatCaseClass[FileToDelete]
}
