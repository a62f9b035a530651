/*
 * Lists and filters files on disk by extension group, by name fragments, by station-code-like
 * tokens, by modification date and by a regex-driven search. The recursive searches keep an
 * explicit worklist of directories in tail-recursive methods. findInDirRec normalizes its search
 * values and hands them to findInDirsRec. findInDirWithRegex builds a filter closure that
 * findInDirsRecWithRegex applies directory by directory, and it switches to getAllFilesInDirsRec
 * below directories whose names match the search value. The extension lists are shared by all
 * these filters.
 */
package util

import java.io.File

import fr.aquasys.utils.StationTypeUtil
import org.joda.time.{DateTime, Duration}

import scala.annotation.tailrec

object FolderUtil{
  /**
   * Both letter cases are listed because getListOfFilesWithExtensions and
   * getAllListOfFilesWithExtensions compare with a case-sensitive endsWith, so a mixed-case name
   * such as ".Jpg" does not match there.
   */
  val picturesExtensions = Seq(".jpg", ".JPG", ".jpeg", ".JPEG", ".png", ".PNG", ".gif", ".GIF", ".img", ".IMG", ".jpe",
    ".JPE",".bmp", ".BMP", ".tif",".TIF",".emf", ".EMF", ".heif",".HEIF")
  val documentsExtensions = Seq(".doc", ".DOC", ".docx", ".DOCX", ".pdf", ".PDF", ".xls", ".XLS", ".xlsx", ".csv", ".CSV", ".XLSX", ".xlsm", ".XLSM", ".ods", ".xsd", ".XSD",
    ".ODS", ".odt", ".ODT", ".zip", ".ZIP", ".xml", ".XML", ".odp", ".ODP", ".ppt", ".PPT", ".pptx", ".PPTX", ".txt", ".TXT", ".sql", ".SQL", ".bat",
    ".jasper", ".BAT", ".kml", ".KML", ".qml", ".QML" )
  val cartoExtensions = Seq(".kml", ".KML")

  def getListOfFilesWithExtensions(dir: File, extensions: Seq[String]): Seq[File] = {
    // A null directory, or a null from listFiles, yields an empty Seq instead of an exception.
    if ( dir != null && dir.listFiles != null)
     dir.listFiles.filter(_.isFile).toSeq.filter { file =>
       extensions.exists(file.getName.endsWith(_))
     }
    else
      Seq()
  }

  def getListOfFilesWithExpression(listOfFile : Seq[File], expression : String): Seq[File] = {
    listOfFile.filter { file =>
      // The expression must be followed by a space, underscore or hyphen. For example, "ABC"
      // matches "ABC_2020.pdf" but not "ABC.pdf".
      file.getName.contains(expression + " ") || file.getName.contains(expression + "_") || file.getName.contains(expression + "-")
    }
  }

  def getAllListOfFilesWithExtensions(dir: File, extensions: Seq[String]):Option[Seq[File]] = {
    // Returns None for a missing directory or an empty tree, but Some(empty) when files exist and
    // none has a listed extension.
    if(!dir.exists) None
    else{
      val listSubDirectory = recursiveListFiles(dir)
      if(listSubDirectory != null && listSubDirectory.nonEmpty){
        // recursiveListFiles also returns directories, so only plain files are kept here.
        val listFilesSubdir = listSubDirectory.flatMap(f => if(f == null || f.isDirectory) None else List(f))
        Some(listFilesSubdir.filter { f =>
          extensions.exists(f.getName.endsWith(_))
        })
      }
      else None
    }
  }

  /**
   * Tests a name token by its length: 10 characters for "BSS…", for the shape "12345X6789" or for
   * anything holding "ZZ"; 13 digits starting with 0; one alphanumeric plus 7 digits; or 14
   * digits.
   */
  def isStationCodeExist(chaine : String): Boolean = {
    if( chaine.length == 10)
      chaine.toUpperCase.startsWith("BSS") || chaine.matches("([0-9]{5}[a-zA-Z]{1}[0-9]{4})") || chaine.toUpperCase.contains("ZZ")
    else if( chaine.length == 13)
      chaine.startsWith("0") && chaine.matches("([0-9]{13})")
    else if (chaine.length == 8)
      chaine.matches("([a-zA-Z0-9]{1}[0-9]{7})")
    else if (chaine.length == 14)
      chaine.matches("([0-9]{14})")
    else false
  }

  def findInDirRec(dir : File, extensions : Seq[String], codeStation : Option[String], searchValues : Seq[String]) : Seq[File] = {
    if (searchValues.isEmpty)
      Seq()
    else {
      // "0123-ab_004" is lower-cased, split into ["0123","ab","004"], stripped of leading zeros
      // and joined as "123 ab 4", the form findInDirsRec looks for inside formatted file names.
      val searchValuesFormated = searchValues.map(_.toLowerCase.split("[-,._]").map(_.replaceAll("^[0]*", "")).mkString(" "))
      findInDirsRec(List(dir), List(), extensions, codeStation, searchValuesFormated)
    }
  }

  def findInDirWithRegex(dirPath: String, regex: Option[String], deepSearch: Boolean, dirSearch: Boolean,
                         fileType: Option[String], searchValue: Option[String]): List[File] = {
    val dir = new File(dirPath)
    // Fails fast on a missing root instead of returning an empty list.
    if (!dir.exists) throw new Exception(s"Dirpath does not exists : $dirPath")

    def filterFiles(files: List[File]): List[File] = {
      val filteredRegex = regex match {
        // matches needs the whole file name to fit the regex, and an empty regex disables this
        // filter.
        case Some(regexValue) if regexValue.nonEmpty => files.filter(_.getName.matches(regexValue))
        case _ => files
      }

      // The search value is compared case-insensitively as a substring of the name.
      val filteredSearchValue = searchValue.map(_.toUpperCase) match {
        case Some(sv) if sv.nonEmpty => filteredRegex.filter(_.getName.toUpperCase.contains(sv))
        case _ => filteredRegex
      }

      fileType match {
        case Some("DOCUMENTS") =>
          filteredSearchValue.filter(f => documentsExtensions.exists(ext => f.getName.toUpperCase.endsWith(ext.toUpperCase)))
        case Some("PICTURES") =>
          filteredSearchValue.filter(f => picturesExtensions.exists(ext => f.getName.toUpperCase.endsWith(ext.toUpperCase)))
        case Some("CARTO") =>
          filteredSearchValue.filter(f => cartoExtensions.exists(ext => f.getName.toUpperCase.endsWith(ext.toUpperCase)))
        case _ => filteredSearchValue
      }
    }

    if (deepSearch) {
      findInDirsRecWithRegex(List(dir), List(), filterFiles, dirSearch, searchValue, fileType)
    } else {
      // Without deep search, only files directly inside dirPath are considered.
      filterFiles(dir.listFiles().toList.filter(_.isFile))
    }
  }

  def filterFilesType(fileType: Option[String], files: List[File]): List[File] = {
    fileType match {
      case Some("DOCUMENTS") => files.filter(f => documentsExtensions.exists(ext => f.getName.toUpperCase.endsWith(ext.toUpperCase)))
      case Some("PICTURES") => files.filter(f => picturesExtensions.exists(ext => f.getName.toUpperCase.endsWith(ext.toUpperCase)))
      case Some("CARTO") => files.filter(f => cartoExtensions.exists(ext => f.getName.toUpperCase.endsWith(ext.toUpperCase)))
      case _ => files
    }
  }

  @tailrec
  def findInDirsRecWithRegex(dirs: List[File], founds: List[File], filterFiles: List[File] => List[File],
                             dirSearch: Boolean, searchValue: Option[String], fileType: Option[String]): List[File] = {
    dirs match {
      case Nil => founds
      case head :: tail =>
        // Option turns a null listFiles result into no entries.
        val (dirsOfDir, files) = Option(head.listFiles()).toList.flatten.partition(_.isDirectory)
        if (dirSearch) {
          // every file under a directory whose name matches the search value is kept
          val (searchDirs, othersDirs) = dirsOfDir.partition(_.getName.toUpperCase().contains(searchValue.getOrElse("").toUpperCase))
          // Inside matched directories only the file type filter applies, so the regex and the
          // search value are ignored there. With no search value, "" matches every directory name.
          val searchDirFiles = getAllFilesInDirsRec(searchDirs, List(), filterFilesType(fileType, _), fileType)
          // Matched directories are not queued again, so their files are collected once. Appending
          // subdirectories to the tail gives breadth-first order.
          findInDirsRecWithRegex(tail ++ othersDirs, founds ++ searchDirFiles ++ filterFiles(files), filterFiles,
            dirSearch, searchValue, fileType)
        }
        else {
          findInDirsRecWithRegex(tail ++ dirsOfDir, founds ++ filterFiles(files), filterFiles,
            dirSearch, searchValue, fileType)
        }
    }
  }

  @tailrec
  def getAllFilesInDirsRec(dirs: List[File], founds: List[File], filterFiles: List[File] => List[File],
                           fileType: Option[String]): List[File] = {
    dirs match {
      case Nil => founds
      case head :: tail =>
        val (otherDirs, files) = Option(head.listFiles()).toList.flatten.partition(_.isDirectory)
        // Walks breadth-first and keeps every file that passes the type filter, at any depth.
        getAllFilesInDirsRec(tail ++ otherDirs, founds ++ filterFilesType(fileType, files), filterFilesType(fileType, _), fileType)
    }
  }

  @tailrec
  def findInDirsRec(dirs : List[File], founds : List[File], extensions : Seq[String], codeStation : Option[String],
                    searchValues : Seq[String]) : Seq[File] = {

    if(dirs.isEmpty)
      founds
    else {
      val head = dirs.head
      if (!head.exists)
        // Entries that no longer exist are skipped rather than failing the walk.
        findInDirsRec(dirs.tail, founds, extensions, codeStation, searchValues)
      else if (head.isDirectory){
        // skip entries whose name holds a station code other than the searched one
        val files = if (codeStation.isEmpty) Option(head.listFiles).toList.flatten
        else {
          Option(head.listFiles()).toList.flatten.filter { f =>
            f.getName.split("[-,._]").forall { chaine =>
              // A token survives if it is not code-shaped, contains the wanted code, or contains
              // any search value.
              !isStationCodeExist(chaine) || chaine.contains(codeStation.get) || searchValues.exists(chaine.contains)
            }
          }
        }
        // Children go before the remaining queue, so the walk is depth-first.
        findInDirsRec(files ++ dirs.tail, founds, extensions, codeStation, searchValues)
      }
      else {
        val upperName = head.getName.toUpperCase
        // The pattern "^[0]*" also matches the empty start, so every part gets a leading space.
        // "Foo_0123.pdf" becomes " foo 123 pdf", which contains " 123 " for the search value
        // "123".
        val nameFormated = head.getName.toLowerCase().split("[-,._]").map(_.replaceAll("^[0]*", " ")).mkString("")
        // The extension test here ignores case, unlike getListOfFilesWithExtensions.
        if (extensions.exists(ext => upperName.endsWith(ext.toUpperCase)) && searchValues.exists(s => nameFormated.contains(" " + s + " ")))
          // Prepending puts the results in reverse discovery order.
          findInDirsRec(dirs.tail, head +: founds, extensions, codeStation, searchValues)
        else
          findInDirsRec(dirs.tail, founds, extensions, codeStation, searchValues)
      }
    }
  }

  def recursiveListFiles(dir: File): Seq[File] = {
    val these = dir.listFiles
    if (these != null)
      // Directories themselves are returned along with everything under them. A null from
      // listFiles is passed back unchanged, which is why getAllListOfFilesWithExtensions checks
      // for null.
      these ++ these.filter(_.isDirectory).flatMap(recursiveListFiles)
    else these
  }

  def getListFromDate(listOfFile : Seq[File], date : DateTime) : Seq[File] = {
    if(listOfFile != null)
      listOfFile.filter { file =>
        if (file.lastModified != null) {
          val dateFile = new DateTime(file.lastModified)
          // The duration runs from the file time to date, so a non-positive length keeps files
          // modified at or after date. A file from 10:00 with date 09:00 gives −1h and is kept.
          val duration = new Duration(dateFile, date)
          duration.getMillis <= 0
        }
        else false
      }
    else null
  }

  def getListOfFiles(dir : File) : Seq[File] = {
    // Only direct files are returned, with no recursion.
    dir.listFiles.filter(_.isFile).toSeq
  }

  // extracts the station code prefix of a file name, falling back to the part before the first "_"
  def isolateCode(fileName : String) : String = {
    // The greedy capture backtracks to the group before "_x_digit_number_".
    // "ABC_x_1_20200101-5_foo.pdf" gives "ABC". Extensions must be exactly three characters;
    // otherwise the fallback split applies.
    val pattern = ("(.*)_.*_\\d_(?:\\d{8}-\\d*|\\d*)_(?:" + StationTypeUtil.PIEZOMETRY +
      "|" + StationTypeUtil.QUALITY +
      "|" + StationTypeUtil.HYDROMETRY +
      "|" + StationTypeUtil.PLUVIOMETRY +
      "|" + StationTypeUtil.INSTALLATION +
      "|" + StationTypeUtil.PRODUCTION +
      "|" + StationTypeUtil.DISTRIBUTION + ")?_?.*\\..{3}").r
    fileName match {
      case pattern(code) => code
      case _ => fileName.split("_").head
    }
  }
}
