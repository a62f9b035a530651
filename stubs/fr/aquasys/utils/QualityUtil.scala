// Stand-in for the maker's quality helpers: the documents that carry an operation's reference.
package fr.aquasys.utils

import java.io.File

import play.api.libs.json.{JsObject, Json}

object QualityUtil {
  def getOperationFilesWithRef(ref: String): Seq[JsObject] = {
    def walk(dir: File): Seq[File] = Option(dir.listFiles).toSeq.flatten.flatMap(f => if (f.isDirectory) walk(f) else Seq(f))
    sys.env.get("DOCUMENTS_DIRECTORY").toSeq.flatMap(dir => walk(new File(dir))).filter(_.getName.contains(ref))
      .map(f => Json.obj("name" -> f.getName, "path" -> f.getPath, "size" -> f.length()))
  }
}
