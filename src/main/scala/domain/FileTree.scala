/*
 * A recursive tree node, whose optional children are nested nodes, with a Play JSON format.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class FileTree(id: String, label: String, fileType: String, children: Option[scala.collection.Seq[FileTree]] = None)

object FileTree {
  /**
   * Jsonx derives this format, and nested children are read and written through this same
   * implicit.
   */
  implicit val format: Format[FileTree] = Jsonx.formatCaseClass[FileTree]
}
