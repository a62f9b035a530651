/*
 * These tests send one request per file job over the broker, as another service would, using the
 * Rpc helpers. Each test lays down files in the environment folders or rows in the database, then
 * checks the JSON reply and what is left on disk. Every test names its files with its own number
 * (ST101, read119), so tests sharing a folder do not disturb one another. Two tests call
 * FilesController and the Picture parser directly through the application's injector rather than
 * over the broker.
 */
package controllers

import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, File}
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import javax.imageio.ImageIO

import anorm._
import controllers.Rpc._
import fr.aquasys.rabbitmq.api.constant.FileRouting._
import model.picture.Picture
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import ping.PingController
import play.api.db.Database
import play.api.libs.json.{JsDefined, JsString, JsValue, Json}
import util.FolderUtil

/**
 * One test a job, through the broker as the other services call it.
 */
class FileJobsTest {
  /**
   * The folder paths are read from environment variables and must end with a separator, since file
   * names are appended directly.
   */
  val (pictures, documents, root) = (dir("PICTURES_DIRECTORY"), dir("DOCUMENTS_DIRECTORY"), dir("UPLOAD_DIRECTORY"))

  /**
   * A tree request with no root lists the folders made at start. Each `id` is the path relative to
   * the root, such as "DATA/PERITEC".
   */
  @Test def componentTreeHoldsTheFoldersMadeAtStart(): Unit = {
    val ids = (call(FILE_COMPONENT_TREE, Json.obj()) \\ "id").map(_.as[String])
    Seq("CARTO", "CMS", "DATA/PERITEC", "DOCUMENTS", "EDITION", "EXPORT", "MODELES/PIEZOMETRIE/BILANS",
      "MODELES/QUALITE/BILANS", "MODELES/MAIL", "MODELES/XSD", "MODELES/installations", "MODELES/PERITEC", "PHOTOS",
      "_DATA", "_PICTO", "_PUBLIC").foreach(folder => assertTrue(ids.contains(folder), folder))
  }

  /**
   * `delete` only removes EDITION if it is empty. Building a new OnStartupController is then
   * expected to create the folder again.
   */
  @Test def startupMakesTheFolders(): Unit = {
    new File(root + "EDITION").delete()
    new OnStartupController()
    assertTrue(new File(root + "EDITION").isDirectory)
  }

  /**
   * The ping job wraps whatever JSON it receives under "pong".
   */
  @Test def pingAnswers(): Unit =
    assertEquals(Json.obj("pong" -> Json.obj("a" -> 1)), Json.parse(raw(PingController.FILE_PING, """{"a":1}""")))

  /**
   * ST1012_photo.jpg is expected to be left out even though it begins with ST101, and so is the
   * pdf. The picture in the quality subfolder is listed when no stationType is given, but not when
   * stationType is piezometry.
   */
  @Test def stationPicturesOfItsCodeAndType(): Unit = {
    Seq("ST101_photo.jpg", "ST1012_photo.jpg", "quality/ST101_q.jpg", "ST101_doc.pdf").foreach(f => put(pictures + f))
    assertEquals(Seq("ST101_photo.jpg", "ST101_q.jpg"), names(call(FILE_PICTURES_STATION_READ, Json.obj("code" -> "ST101"))).sorted)
    assertEquals(Seq("ST101_photo.jpg"), names(call(FILE_PICTURES_STATION_READ,
      Json.obj("code" -> "ST101", "stationType" -> "piezometry"))))
  }

  /**
   * Only the pdf counts as a station document; the jpg with the same code is left out.
   */
  @Test def stationDocuments(): Unit = {
    Seq("ST102_rapport.pdf", "ST102_photo.jpg").foreach(f => put(documents + f))
    assertEquals(Seq("ST102_rapport.pdf"), names(call(FILE_DOCUMENTS_STATION_READ, Json.obj("code" -> "ST102"))))
  }

  /**
   * deepSearch lets the regex reach the file in subfolder a. fileType DOCUMENTS leaves out the jpg
   * even though its name matches ST103.*.
   */
  @Test def filesMatchingARegex(): Unit = {
    Seq("a/ST103_1.csv", "ST103_2.csv", "other.csv", "ST103_3.jpg").foreach(f => put(root + "regex103/" + f))
    assertEquals(Seq("ST103_1.csv", "ST103_2.csv"), names(call(FILE_FTP_REGEX_READ, Json.obj("dirPath" -> "regex103",
      "regex" -> "ST103.*", "deepSearch" -> true, "fileType" -> "DOCUMENTS"))).sorted)
  }

  /**
   * Deleting first makes reruns start clean. Operation 1 has both a main reference and a lab
   * number, so two files are expected. The file for operation 2's reference is expected to be left
   * out.
   */
  @Test def documentsOfAnOperation(): Unit = {
    sql("DELETE FROM samples WHERE idstation = 901",
      "INSERT INTO samples VALUES (901, 1, 'REFOP1', 'NUMOP1'), (901, 2, 'REFOP2', NULL)")
    Seq("x_REFOP1.pdf", "x_NUMOP1.pdf", "x_REFOP2.pdf").foreach(f => put(documents + f))
    assertEquals(Seq("x_NUMOP1.pdf", "x_REFOP1.pdf"), names(call(FILE_DOCUMENTS_OPERATION_READ,
      Json.obj("idStation" -> 901, "idOperation" -> 1))).sorted)
  }

  /**
   * Station 902's BSS code is BSS000AAAA. Files are expected for both its main reference R-0042
   * and its lab number N77. The file with the same reference under another BSS code is expected to
   * be left out.
   */
  @Test def documentsOfAllTheStationsOperations(): Unit = {
    sql("DELETE FROM samples WHERE idstation = 902", "DELETE FROM qualitometers WHERE id = 902",
      "INSERT INTO qualitometers VALUES (902, 'BSS000AAAA')", "INSERT INTO samples VALUES (902, 1, 'R-0042', 'N77')")
    Seq("BSS000AAAA_R-0042_analyse.pdf", "BSS999ZZZZ_R-0042_analyse.pdf", "BSS000AAAA_N77_1.csv")
      .foreach(f => put(documents + f))
    assertEquals(Seq("BSS000AAAA_N77_1.csv", "BSS000AAAA_R-0042_analyse.pdf"),
      names(call(FILE_DOCUMENTS_OPERATION_ALl_READ, Json.obj("idStation" -> 902))).sorted)
  }

  /**
   * Other tests also write to the pictures folder, so this test checks only that its two files are
   * present, including the one in a subfolder.
   */
  @Test def everyPicture(): Unit = {
    Seq("ST104_all.jpg", "sub104/ST105_b.png").foreach(f => put(pictures + f))
    val all = names(call(FILE_PICTURES_STATION_READ_FTP, Json.obj()))
    assertTrue(all.contains("ST104_all.jpg") && all.contains("ST105_b.png"))
  }

  /**
   * A model under PIEZOMETRIE is expected for stationType piezometry, with a url that is the
   * folder relative to the root, "/MODELES/PIEZOMETRIE/".
   */
  @Test def modelsOfAType(): Unit = {
    put(dir("MODELS_DIRECTORY") + "PIEZOMETRIE/model104.odt")
    val models = call(FILE_MODELS_READ_FTP, Json.obj("stationType" -> "piezometry")).as[Seq[JsValue]]
    assertTrue(models.exists(model => model \ "name" == JsDefined(JsString("model104.odt")) &&
      model \ "url" == JsDefined(JsString("/MODELES/PIEZOMETRIE/"))))
  }

  /**
   * The lower-case name "banner106" is expected to find Banner106.png, so the lookup ignores case
   * and extension.
   */
  @Test def publicPicture(): Unit = {
    put(dir("PUBLIC_DIRECTORY") + "Banner106.png")
    assertEquals(Seq("Banner106.png"), names(call(FILE_PICTURES_PUBLIC_READ, Json.obj("name" -> "banner106"))))
  }

  /**
   * The profile picture is found by its name without an extension.
   */
  @Test def profilePicture(): Unit = {
    put(pictures + "user107.png")
    assertEquals(Seq("user107.png"), names(call(FILE_PROFILE_PICTURE_READ, Json.obj("name" -> "user107"))))
  }

  /**
   * The content is the file name's own bytes, so `holds` can tell which upload wrote a file. The
   * caller's fields are merged last and so replace the defaults `stationId` 1 and `path` "". The
   * reply is returned as raw text.
   */
  def upload(key: String, name: String, fields: (String, Json.JsValueWrapper)*): String =
    raw(key, (Json.obj("name" -> name, "content" -> content(name.getBytes), "stationId" -> 1, "path" -> "") ++
      Json.obj(fields: _*)).toString)

  /**
   * `holds` is true only if the file exists and its content equals its name, which is what
   * `upload` writes.
   */
  def holds(path: String, name: String): Boolean = new File(path + name).isFile &&
    new String(Files.readAllBytes(new File(path + name).toPath)) == name

  @Test def stationPictureUpload(): Unit = {
    assertEquals("""{"insert":1}""", upload(FILE_PICTURE_STATION_ADD_FTP, "ST108_up.jpg"))
    assertTrue(holds(pictures, "ST108_up.jpg"))
  }

  @Test def stationDocumentUpload(): Unit = {
    upload(FILE_DOCUMENT_STATION_ADD_FTP, "ST109_up.pdf")
    assertTrue(holds(documents, "ST109_up.pdf"))
  }

  @Test def mapUpload(): Unit = {
    upload(FILE_CARTO_UPLOAD, "ST110.kml")
    assertTrue(holds(dir("MAP_DIRECTORY"), "ST110.kml"))
  }

  @Test def uploadToAFolderOfTheRoot(): Unit = {
    // "été 111.txt" is expected to be stored as ete_111.txt, with the accent dropped and the space
    // replaced by an underscore. The reply is expected to carry that stored name.
    assertEquals(Json.obj("insert" -> 1, "name" -> "ete_111.txt"), Json.parse(upload(FILE_UPLOAD_FTP, "été 111.txt", "path" -> "DATA")))
    assertTrue(new File(root + "DATA/ete_111.txt").isFile)
  }

  /**
   * Both uploads use the same stationType key, so the second is expected to remove the file the
   * first stored.
   */
  @Test def publicPictureReplacesTheOneStoredUnderItsParameter(): Unit = {
    val public = dir("PUBLIC_DIRECTORY")
    upload(FILE_PICTURE_PUBLIC_ADD_FTP, "logo112a.png", "stationType" -> "logo112")
    upload(FILE_PICTURE_PUBLIC_ADD_FTP, "logo112b.png", "stationType" -> "logo112")
    assertTrue(holds(public, "logo112b.png") && !new File(public + "logo112a.png").exists)
  }

  /**
   * A quality model is expected under QUALITE. The peritec model is then renamed and deleted
   * through the generic update and delete jobs, with fileType model, each answering a count of 1.
   */
  @Test def modelUpload(): Unit = {
    upload(FILE_MODELS_ADD_FTP, "model113.odt", "stationType" -> "quality")
    assertTrue(holds(dir("MODELS_DIRECTORY") + "QUALITE/", "model113.odt"))
    upload(FILE_MODELS_ADD_FTP, "model113p.odt", "stationType" -> "peritec")
    val peritec = Json.obj("fileType" -> "model", "stationType" -> "peritec")
    assertEquals(Json.obj("update" -> 1), call(FILE_UPDATE, peritec ++ Json.obj("name" -> "model113p.odt", "newName" -> "model113q.odt")))
    assertEquals(Json.obj("delete" -> 1), call(FILE_DELETE, peritec ++ Json.obj("name" -> "model113q.odt")))
  }

  /**
   * user114.png is expected to replace user114.jpg but leave user1140.jpg, which only shares a
   * prefix. A name with no extension is still expected to answer insert 1.
   */
  @Test def profilePictureReplacesTheOldOne(): Unit = {
    Seq("user114.jpg", "user1140.jpg").foreach(f => put(pictures + f))
    upload(FILE_PROFILE_PICTURE_ADD_FTP, "user114.png")
    assertTrue(holds(pictures, "user114.png") && !new File(pictures + "user114.jpg").exists)
    assertTrue(new File(pictures + "user1140.jpg").exists)
    assertEquals("""{"insert":1}""", upload(FILE_PROFILE_PICTURE_ADD_FTP, "user114"))
  }

  /**
   * The generic upload job is expected to store into the CMS folder.
   */
  @Test def cmsUpload(): Unit = {
    upload(FILE_UPLOAD, "page115.pdf")
    assertTrue(holds(dir("CMS_DIRECTORY"), "page115.pdf"))
  }

  /**
   * The system upload reads `filename` and `dirPath` rather than `name` and `path`. The stored
   * file is expected to get rw-r--r-- permissions.
   */
  @Test def systemUpload(): Unit = {
    assertEquals("""{"insert":1}""", raw(FILE_SYSTEM_UPLOAD_FILE,
      Json.obj("dirPath" -> "DATA", "filename" -> "sys116.txt", "content" -> content("sys116.txt".getBytes)).toString))
    assertTrue(holds(root + "DATA/", "sys116.txt"))
    assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(root + "DATA/sys116.txt").toPath)))
  }

  @Test def deleteAPicture(): Unit = {
    val file = put(pictures + "ST117_del.jpg")
    assertEquals("""{"delete":1}""", raw(FILE_DELETE, """{"name":"ST117_del.jpg","fileType":"picture"}"""))
    assertFalse(file.exists)
  }

  @Test def renameADocument(): Unit = {
    val file = put(documents + "ST118_old.pdf")
    assertEquals("""{"update":1}""", raw(FILE_UPDATE,
      """{"name":"ST118_old.pdf","newName":"ST118_new.pdf","fileType":"document"}"""))
    assertTrue(!file.exists && new File(documents + "ST118_new.pdf").isFile)
  }

  @Test def filesOfAFolder(): Unit = {
    Seq("a.txt", "b.csv").foreach(f => put(root + "read119/" + f))
    assertEquals(Seq("a.txt", "b.csv"), names(call(FILE_READ_FTP, Json.obj("path" -> "read119"))).sorted)
  }

  /**
   * Both 20 by 10 images are expected to come back base64-encoded, still 20 wide at tx 0.5. This
   * holds whether they sit in the pictures folder or the CMS folder. The URL job is expected to
   * write a compress- copy beside the original, joined with an extra "/", and to return that path.
   * The copy keeps height 10. A wbmp image is expected to get a path in the same way.
   */
  @Test def compressedPicture(): Unit = {
    Seq(pictures + "ST120_c.jpg", dir("CMS_DIRECTORY") + "cms120.jpg").foreach(file =>
      ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "jpg", new File(file)))
    for (name <- Seq("ST120_c.jpg", "cms120.jpg")) {
      val image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder.decode(
        raw(FILE_GET_COMPRESS_PICTURE, s"""{"name":"$name","tx":0.5}"""))))
      assertEquals(20, image.getWidth)
    }
    val path = raw(FILE_GET_URL_COMPRESS_PICTURE, """{"name":"ST120_c.jpg"}""")
    assertEquals(pictures + "/compress-ST120_c.jpg", path)
    assertEquals(10, ImageIO.read(new File(path)).getHeight)
    ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_BINARY), "wbmp", new File(pictures + "ST120_w.wbmp"))
    assertEquals(pictures + "/compress-ST120_w.wbmp", raw(FILE_GET_URL_COMPRESS_PICTURE, """{"name":"ST120_w.wbmp"}"""))
  }

  /**
   * Creating one level is expected to succeed. Asking for a/b, two levels at once, is expected to
   * give an error.
   */
  @Test def createDir(): Unit = {
    new File(root + "made121").delete()
    assertEquals("""{"insert":1}""", raw(FILE_SYSTEM_CREATE_DIR, """{"path":"made121"}"""))
    assertTrue(new File(root + "made121").isDirectory)
    assertTrue((call(FILE_SYSTEM_CREATE_DIR, Json.obj("path" -> "made121/a/b")) \ "error").isDefined)
  }

  @Test def deleteFile(): Unit = {
    val file = put(root + "DATA/del122.txt")
    assertEquals("""{"delete":1}""", raw(FILE_SYSTEM_DELETE_FILE, """{"path":"DATA/del122.txt"}"""))
    assertFalse(file.exists)
  }

  /**
   * The folder still holds a subfolder with a file, yet the delete is expected to remove it all.
   */
  @Test def deleteDir(): Unit = {
    put(root + "dir123/sub/f.txt")
    assertEquals("""{"delete":1}""", raw(FILE_SYSTEM_DELETE_DIR, """{"path":"dir123"}"""))
    assertFalse(new File(root + "dir123").exists)
  }

  /**
   * The controller is called directly. Its JSON string is expected to list only the OP-0124 file,
   * not OP-0125 under the same BSS code.
   */
  @Test def filesOfAnOperationFound(): Unit = {
    Seq("BSS000BBBB_OP-0124.pdf", "BSS000BBBB_OP-0125.pdf").foreach(f => put(documents + f))
    assertEquals(Seq("BSS000BBBB_OP-0124.pdf"), names(Json.parse(app.injector.instanceOf[FilesController]
      .getFilesOperationFTP(Some("BSS000BBBB"), Some("OP-0124"), None, FolderUtil.documentsExtensions))))
  }

  /**
   * The temporary table lives only on this connection. A NULL photosite is expected to parse as
   * the default of Picture(2), and the JSON is expected to use the names id and pictureSite.
   */
  @Test def pictureRow(): Unit = app.injector.instanceOf[Database].withConnection { implicit c =>
    SQL("CREATE TEMP TABLE piezometers (codepiezometre integer, photosite text)").execute()
    SQL("INSERT INTO piezometers VALUES (1, 'site.jpg'), (2, NULL)").execute()
    val rows = SQL("SELECT * FROM piezometers ORDER BY codepiezometre").as(Picture.parser.*)
    assertEquals(Seq(Picture(1, Some("site.jpg")), Picture(2)), rows)
    assertEquals(Json.obj("id" -> 1, "pictureSite" -> "site.jpg"), Json.toJson(rows.head))
  }
}
