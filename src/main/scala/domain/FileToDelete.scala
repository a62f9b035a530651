package domain

case class FileToDelete(name: String, fileType: String, stationType: Option[String])

object FileToDelete {
  import play.api.libs.json._
  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders.encoder
  /**
   * Name says Writes, but Format also reads FileToDelete from JSON.
   */
  implicit val FileToDeleteWrites: Format[FileToDelete] = Jsonx.formatCaseClass[FileToDelete]
}
