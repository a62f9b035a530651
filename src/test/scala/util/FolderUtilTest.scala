/*
 * These tests exercise FolderUtil's pure helpers directly on a temporary folder, with no broker or
 * application. Files are written through Rpc.put. Touching Rpc initialises only its eager members;
 * its application and broker connection are lazy and stay unbuilt. The cases cover the station
 * code shapes, code isolation from dated names, the recursive search by code and reference, and
 * the regex search. A final case shows how a missing or empty folder differs from a folder with no
 * matching file.
 */
package util

import java.io.File
import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import util.FolderUtil._

class FolderUtilTest {
  /**
   * JUnit 5 makes a new instance for each test by default, so every test gets its own empty
   * folder.
   */
  val dir: File = Files.createTempDirectory("folders").toFile

  def put(names: String*): Unit = names.foreach(name => controllers.Rpc.put(new File(dir, name).getPath))

  def names(files: Seq[File]): Seq[String] = files.map(_.getName).sorted

  /**
   * Worked pairs: the 13-digit "0123456789012" is accepted but "1123456789012" is not. The
   * 14-digit code passes, but a letter appended to it does not.
   */
  @Test def stationCodeShapes(): Unit = {
    Seq("BSS001ABCD", "12345X6789", "0112ZZ3456", "0123456789012", "A1234567", "12345678901234")
      .foreach(code => assertTrue(isStationCodeExist(code), code))
    Seq("ABCDEFGHIJ", "1123456789012", "AB123456", "1234567890123A", "ST01")
      .foreach(code => assertFalse(isStationCodeExist(code), code))
  }

  /**
   * With .jpg and .png the whole dated pattern is recognised and the code before it is kept, as in
   * "ST_05". With .jpeg only the part before the first underscore comes back.
   */
  @Test def codeIsolatedWithAndWithoutTheDatedPattern(): Unit = {
    assertEquals("ST_05", isolateCode("ST_05_doc_1_20200115-3_photo.jpg"))
    assertEquals("ST_02", isolateCode("ST_02_x_2_20210101-1_piezometry_a.png"))
    assertEquals("ST", isolateCode("ST_05_doc_1_20200115-3_photo.jpeg"))
  }

  /**
   * Both pdf files of BSS000CCCC for that reference are expected, including "ref_42" with its
   * upper-case .PDF extension. Other BSS codes and reference 0043 are left out. The expected order
   * is the listing order reversed. With no code, nothing is expected.
   */
  @Test def recursiveSearchOfReferences(): Unit = {
    put("BSS000CCCC_REF-0042_a.pdf", "BSS000CCCC_ref_42_b.PDF", "BSS999DDDD_REF-0042_c.pdf", "BSS000CCCC_REF-0043.pdf")
    val found = findInDirRec(dir, Seq(".pdf"), Some("BSS000CCCC"), Seq("REF-0042"))
    assertEquals(dir.listFiles.toSeq.filter(f => Seq("a.pdf", "b.PDF").exists(f.getName.endsWith)).reverse, found)
    assertEquals(Nil, findInDirRec(dir, Seq(".pdf"), None, Seq("pdf")))
  }

  /**
   * Worked cases: without deep search only the top-level file matches, and the code matches in
   * lower case too. With a regex and deep search the b file in sub is found. With the folder flag
   * also on, misc.pdf inside ST06_folder comes in, but misc.jpg does not, since it is not a
   * DOCUMENTS extension.
   */
  @Test def regexSearchDeepAndInMatchingFolders(): Unit = {
    put("ST06_a.pdf", "other.pdf", "sub/ST06_b.pdf", "ST06_folder/misc.pdf", "ST06_folder/misc.jpg")
    val path = dir.getPath
    assertEquals(Seq("ST06_a.pdf"), names(findInDirWithRegex(path, None, false, false, Some("DOCUMENTS"), Some("st06"))))
    assertEquals(Seq("ST06_a.pdf", "ST06_b.pdf"), names(findInDirWithRegex(path, Some(".*_[ab].*"), true, false, None, Some("ST06"))))
    assertEquals(Seq("ST06_a.pdf", "ST06_b.pdf", "misc.pdf"),
      names(findInDirWithRegex(path, None, true, true, Some("DOCUMENTS"), Some("ST06"))))
    assertEquals(Seq("ST06_a.pdf", "ST06_b.pdf", "misc.pdf"),
      names(findInDirWithRegex(path, None, true, true, Some("DOCUMENTS"), Some("st06"))))
  }

  /**
   * A missing folder and an empty folder are both expected to give None. A folder holding only a
   * non-matching file in a subfolder gives Some(Nil). The png in the subfolder is then expected to
   * be found.
   */
  @Test def missingOrEmptyFolderAgainstNoMatchingFile(): Unit = {
    assertEquals(None, getAllListOfFilesWithExtensions(new File(dir, "missing"), picturesExtensions))
    assertEquals(None, getAllListOfFilesWithExtensions(dir, picturesExtensions))
    put("sub/a.txt")
    assertEquals(Some(Nil), getAllListOfFilesWithExtensions(dir, picturesExtensions))
    put("sub/a.png")
    assertEquals(Some(Seq("a.png")), getAllListOfFilesWithExtensions(dir, picturesExtensions).map(names))
  }
}
