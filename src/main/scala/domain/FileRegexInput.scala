/*
 * Carries a file search's optional inputs (directory, regex, search value, search flags, file
 * type) and converts them to and from JSON.
 */
package domain

case class FileRegexInput(dirPath: Option[String],
                          regex: Option[String],
                          searchValue: Option[String],
                          deepSearch: Option[Boolean] = None,
                          dirSearch: Option[Boolean] = None,
                          fileType: Option[String])

object FileRegexInput {
  import ai.x.play.json.Encoders.encoder
  import ai.x.play.json.Jsonx

  /**
   * Jsonx builds a combined JSON reader and writer for every field of the case class.
   */
  implicit val format = Jsonx.formatCaseClass[FileRegexInput]
}
