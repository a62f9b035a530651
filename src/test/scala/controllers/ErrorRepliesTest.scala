/*
 * These tests send malformed, forbidden or unresolvable requests to the file jobs over the broker
 * and check the numeric error code in each reply, or that one is present at all. They also check
 * that nothing lands outside its folder. A final group covers the folder-per-station layout, read
 * filters and the component tree's counts and labels. Every call goes through the Rpc helpers, so
 * all tests share one application and one reply queue. Each test uses file names with their own
 * number (ST137, escape138, filter140) so tests writing to the same environment folders do not see
 * each other's files.
 */
package controllers

import java.io.File

import controllers.Rpc._
import fr.aquasys.rabbitmq.api.constant.FileRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsValue, Json}

/**
 * The rules and error paths that the jobs rest on, through the broker.
 */
class ErrorRepliesTest {
  /**
   * Both paths come from environment variables and are joined to file names with no separator
   * added, so each variable must already end with one.
   */
  val (pictures, root) = (dir("PICTURES_DIRECTORY"), dir("UPLOAD_DIRECTORY"))

  /**
   * `.get` on a missing field throws, so a reply that carries no error makes the test fail there
   * instead of at the assertion.
   */
  def error(reply: JsValue): JsValue = (reply \ "error").get

  /**
   * `ON CONFLICT DO NOTHING` keeps the insert from failing when an earlier run left the row. The
   * `finally` removes the row so later tests see the flat layout again. With the parameter on, the
   * file named with `piezometry` is expected under ST137/piezometry/, although its stationType is
   * the number 0. The plain name is expected under ST137/. The read is expected to list those two
   * files and not ST137_c.jpg, which sits loose in the pictures folder.
   */
  @Test def stationFolderWhenDocFolderOrganisationIsOn(): Unit = {
    sql("INSERT INTO sieau_parameters VALUES ('SIEAU', 'docFolderOrganisation', 'OUI', NULL) ON CONFLICT DO NOTHING")
    try {
      put(pictures + "ST137_c.jpg")
      for ((name, stationType) <- Seq("ST137_piezometry_a.jpg" -> Json.obj("stationType" -> 0), "ST137_b.jpg" -> Json.obj()))
        call(FILE_PICTURE_STATION_ADD_FTP, Json.obj("stationId" -> 1, "path" -> "", "name" -> name, "content" -> content()) ++ stationType)
      assertTrue(new File(pictures + "ST137/piezometry/ST137_piezometry_a.jpg").isFile)
      assertTrue(new File(pictures + "ST137/ST137_b.jpg").isFile)
      assertEquals(Seq("ST137_b.jpg", "ST137_piezometry_a.jpg"),
        names(call(FILE_PICTURES_STATION_READ, Json.obj("code" -> "ST137"))).sorted)
    } finally sql("DELETE FROM sieau_parameters WHERE parameter = 'docFolderOrganisation'")
  }

  /**
   * Each pair is expected to give 400: a text fileLimit, a text deepSearch, a delete with no
   * fields, a station read without a code, and an upload without content. The routing key is
   * passed as the assertion message so a failure names the job.
   */
  @Test def inputsThatDoNotValidate(): Unit = Seq(FILE_COMPONENT_TREE -> Json.obj("fileLimit" -> "x"),
    FILE_FTP_REGEX_READ -> Json.obj("deepSearch" -> "x"), FILE_DELETE -> Json.obj(), FILE_PICTURES_STATION_READ -> Json.obj(),
    FILE_UPLOAD -> Json.obj("name" -> "a.pdf")).foreach { case (key, input) => assertEquals(Json.toJson(400), error(call(key, input)), key) }

  /**
   * An .exe picture is expected to be refused with 415 before anything is written. Document
   * content "abc" has no comma separating a data-URI header from the base64 part, and is expected
   * to give 400.
   */
  @Test def uploadsOfAWrongTypeOrWithoutAComma(): Unit = {
    assertEquals(Json.toJson(415), error(call(FILE_PICTURE_STATION_ADD_FTP,
      Json.obj("stationId" -> 1, "path" -> "", "name" -> "ST130.exe", "content" -> content()))))
    assertFalse(new File(pictures + "ST130.exe").exists)
    assertEquals(Json.toJson(400), error(call(FILE_DOCUMENT_STATION_ADD_FTP,
      Json.obj("stationId" -> 1, "path" -> "", "name" -> "ST131.pdf", "content" -> "abc"))))
  }

  @Test def pathsThatLeaveTheirFolder(): Unit = {
    // The request carries both `name` and `filename`, plus `dirPath`, so each upload job finds the
    // field it reads. The name is merged in per key below.
    val upload = Json.obj("stationId" -> 1, "path" -> "", "content" -> content(), "dirPath" -> "DATA")
    Seq(FILE_PICTURE_STATION_ADD_FTP -> "../escape138.jpg", FILE_PICTURE_PUBLIC_ADD_FTP -> "../../escape138.png",
      FILE_UPLOAD -> "../escape138.pdf", FILE_UPLOAD_FTP -> "../escape138.txt", FILE_SYSTEM_UPLOAD_FILE -> "../escape138.txt")
      .foreach { case (key, name) =>
        assertTrue((call(key, upload ++ Json.obj("name" -> name, "filename" -> name)) \ "error").isDefined, key)
      }
    // `path`, `rootDir` and `dirPath` are all set to climb out of the root, so whichever field a
    // job reads is an escaping one.
    Seq(FILE_SYSTEM_CREATE_DIR, FILE_SYSTEM_DELETE_DIR, FILE_SYSTEM_DELETE_FILE, FILE_COMPONENT_TREE, FILE_FTP_REGEX_READ, FILE_READ_FTP)
      .foreach(key => assertTrue((call(key, Json.obj("path" -> "../x", "rootDir" -> "../", "dirPath" -> "../")) \ "error").isDefined, key))
    // The last check looks in the root's parent, the root itself and DATA for any file whose name
    // starts with escape138. It expects none.
    Seq(new File(root).getParentFile, new File(root), new File(root + "DATA"))
      .foreach(folder => assertEquals(Nil, folder.listFiles.filter(_.getName.startsWith("escape138")).toSeq))
  }

  /**
   * An unknown fileType is expected to give 400 and leave the named file in place. A name or path
   * that does not exist is expected to give 404 for delete, rename and both system deletes.
   */
  @Test def unknownTypeOrMissingFile(): Unit = {
    val file = put(pictures + "ST139_keep.jpg")
    Seq(FILE_DELETE, FILE_UPDATE).foreach(key => assertEquals(Json.toJson(400),
      error(call(key, Json.obj("name" -> "ST139_keep.jpg", "newName" -> "b.jpg", "fileType" -> "unknown"))), key))
    assertTrue(file.exists)
    Seq(FILE_DELETE -> Json.obj("name" -> "missing139.jpg", "fileType" -> "picture"),
      FILE_UPDATE -> Json.obj("name" -> "missing139.jpg", "newName" -> "b.jpg", "fileType" -> "picture"),
      FILE_SYSTEM_DELETE_FILE -> Json.obj("path" -> "missing139.txt"), FILE_SYSTEM_DELETE_DIR -> Json.obj("path" -> "missing139"))
      .foreach { case (key, input) => assertEquals(Json.toJson(404), error(call(key, input)), key) }
  }

  /**
   * Worked cases: `*bc*` matches xBCx.csv too, so the match ignores case. `a*.txt` and `ab*` both
   * give ab.txt and abc.txt. An exact name with no star returns only that file.
   */
  @Test def readFilters(): Unit = {
    Seq("abc.txt", "xBCx.csv", "ab.txt").foreach(f => put(root + "filter140/" + f))
    def read(filter: String) = names(call(FILE_READ_FTP, Json.obj("path" -> "filter140", "filter" -> filter))).sorted
    assertEquals(Seq("abc.txt", "xBCx.csv"), read("*bc*"))
    assertEquals(Seq("ab.txt", "abc.txt"), read("a*.txt"))
    assertEquals(Seq("ab.txt", "abc.txt"), read("ab*"))
    assertEquals(Seq("ab.txt"), read("ab.txt"))
  }

  /**
   * With withFiles and fileLimit 2, the label still counts all three csv files: "tree141 (3
   * fichiers)". Only the folder and two csv entries are listed, with the folder first. The png in
   * sub is typed "image". Without withFiles each label is the bare name plus a trailing space,
   * gathered depth first: the root, then sub.
   */
  @Test def treeFileLimitAndWithFiles(): Unit = {
    Seq("a.csv", "b.csv", "c.csv", "sub/d.png").foreach(f => put(root + "tree141/" + f))
    val tree = call(FILE_COMPONENT_TREE, Json.obj("rootDir" -> "tree141", "withFiles" -> true, "fileLimit" -> 2))
    assertEquals("tree141 (3 fichiers)", (tree \ "label").as[String])
    def types(tree: JsValue) = (tree \ "children").as[Seq[JsValue]].map(child => (child \ "fileType").as[String])
    assertEquals(Seq("folder", "csv", "csv"), types(tree))
    assertEquals(Seq("image"), types((tree \ "children" \ 0).get))
    val folders = call(FILE_COMPONENT_TREE, Json.obj("rootDir" -> "tree141"))
    assertEquals(Seq("tree141 ", "sub "), (folders \\ "label").map(_.as[String]).toSeq)
  }
}
