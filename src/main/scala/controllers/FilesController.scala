/*
 * Serves file operations for incoming JSON messages: listing, uploading, renaming, deleting and
 * compressing files under base folders named by environment variables. Each public handler
 * validates the message with a Reads and resolves a base folder from sys.env, sometimes narrowed
 * to a per-station subfolder by checkPath according to the docFolderOrganisation parameter. It
 * then acts on the filesystem and returns a JSON string, with failures encoded as objects such as
 * {"error":400}. Handlers that write, delete or rename check their target with isInside, which
 * compares canonical paths against the base folder. Listings become FileOutput values through
 * getOutputs, which rewrites the UPLOAD_DIRECTORY prefix into the URL_UTILS value.
 */
package controllers

import java.awt.image.BufferedImage
import java.io._
import javax.imageio.stream.ImageOutputStream

import domain.{FileOutput, FileRegexInput, FileToDelete, FileToUpdate}
import java.util.Base64

import constants.StationTypeConstants

import scala.util.{Failure, Success, Try}
import util.FolderUtil
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.daeau.quality.itf.{QualitometerDao, SampleDao}
import fr.aquasys.utils.{FileUtil, QualityUtil, StationTypeUtil}
import play.api.libs.json._
import javax.imageio.{IIOImage, ImageIO, ImageWriteParam, ImageWriter}
import javax.inject.Inject
import org.apache.commons.lang3.StringUtils
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.administration.model.SieauParameters
import org.joda.time.DateTime
import play.api.libs.functional.syntax._

import scala.util.matching.Regex
import domain.cms.FileUploadCms
import domain.input.{FileUpload, FileUploadInput}
import fr.aquasys.utils.StationTypeUtil._

/**
 * The dependencies are implicit constructor parameters, so they are also in implicit scope inside
 * the class. qualitometerDao and sampleDao serve only the operation-document lookups.
 * sieauParametersDao drives the folder-organisation switch in checkPath and the stored names of
 * public pictures.
 */
class FilesController @Inject() (implicit logUtil: LogUtil, qualitometerDao: QualitometerDao, sampleDao : SampleDao,
  sieauParametersDao: SieauParametersDao){

  val pictureRead: Reads[String] =
    (JsPath \ "code").read[String]

  /**
   * These vals hold environment variable names, not paths. Handlers look the values up in sys.env
   * on each call instead of caching them.
   */
  val ftpRoot = "UPLOAD_DIRECTORY"
  val dirPicturesEnv = "PICTURES_DIRECTORY"
  val dirPublicEnv = "PUBLIC_DIRECTORY"
  val dirDocumentsEnv = "DOCUMENTS_DIRECTORY"
  val dirCartoEnv = "MAP_DIRECTORY"
  val contentsUrl = "URL_UTILS"
  val cmsDirectory = "CMS_DIRECTORY"
  val dirModelsQualiteEnv = "MODELS_QUALITE_DIRECTORY"
  val dirModelsEnv = "MODELS_DIRECTORY"

  /**
   * stationType is optional; when it is absent, getFilesFTP keeps every listed file instead of
   * filtering by station type.
   */
  val codeRead: Reads[(String, Option[String])] =
    (
      (JsPath \ "code").read[String] and
      (JsPath \ "stationType").readNullable[String]
    ).tupled
  val nameRead: Reads[String] =
    (JsPath \ "name").read[String]
  /**
   * Both ids are read as Double and passed unchanged to sampleDao.getOperationFilesRefNewMethod.
   */
  val idStationIdOperationRead: Reads[(Double, Double)] =
    (
      (JsPath \ "idStation").read[Double] and
      (JsPath \ "idOperation").read[Double]
    ).tupled
  val idStationRead: Reads[Double] =
    (JsPath \ "idStation").read[Double]
  val stationTypeReads: Reads[String] =
    (JsPath \ "stationType").read[String]

  /**
   * These are exact, case-sensitive matches for the docFolderOrganisation value, so "true" or
   * "oui" in lower case leave organisation off.
   */
  val trueValues = Seq("True", "1", "OUI")

  /**
   * This is an alternation of the station-type names from StationTypeUtil. findFirstIn returns the
   * first of them that occurs anywhere in a path or file name, so it is a substring test, not a
   * whole-segment match.
   */
  val pattern: Regex = (PIEZOMETRY + "|" + QUALITY + "|" + HYDROMETRY + "|" + PLUVIOMETRY + "|" +
    INSTALLATION + "|" + PRODUCTION + "|" + DISTRIBUTION).r

  /**
   * Searches below the URL_UTILS folder with the input's regex, type and search value, and returns
   * FileOutput JSON. A missing URL_UTILS throws out of the method instead of producing a JSON
   * error.
   */
  def getFilesWithRegex(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[FileRegexInput].fold(
        error => {
          ErrorUtil.jsonError("Can't get File regex input : " + error.toString, 400)
        },
        input => {
          // The variable is read only after the JSON has validated, so malformed messages are
          // rejected even when URL_UTILS is unset.
          val contentsPath = sys.env.getOrElse(this.contentsUrl, throw new Exception("No URL_UTILS on .env"))
          // Both tests run on the raw dirPath. Any '..' is refused, and so is a path that already
          // contains the root value, so callers must send a path relative to that root.
          if(input.dirPath.exists(_.contains(".."))) {
            ErrorUtil.jsonError("Can't have a path with '..' in it")
          } else if(input.dirPath.exists(_.contains(contentsPath))) {
            ErrorUtil.jsonError("Path must be relative from the FTP root")
          } else {
            val relativePath = input.dirPath.getOrElse("")
            // An absent dirPath becomes "" and searches the root itself. A leading slash is
            // dropped before the path is appended, so "/a/b" and "a/b" resolve alike.
            val correctedPath = if (relativePath.startsWith("/")) { relativePath.drop(1) } else { relativePath }
            val absoluteDirPath = FileUtil.toPath(contentsPath) + correctedPath
            // deepSearch and dirSearch are optional flags; contains(true) treats None and
            // Some(false) the same, as off.
            val result = getOutputs(
              FolderUtil.findInDirWithRegex(
                absoluteDirPath, input.regex, input.deepSearch.contains(true),
                input.dirSearch.contains(true), input.fileType, input.searchValue))
            Json.toJson(result).toString()
          }
        })

  /**
   * Fetches the operation's file references from sampleDao and expands each one through
   * QualityUtil. flatMap merges all the results into one JSON array, which is empty when there are
   * no references.
   */
  def getOperationDocuments(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idStationIdOperationRead).fold(
          error => {
            logUtil.error(s"Error validate Json to get Documents :\n$error")
            Json.obj("error" -> 400).toString()
          },
          idStationIdOperation => {
            Json.toJson(sampleDao.getOperationFilesRefNewMethod(idStationIdOperation._1, idStationIdOperation._2)
              .flatMap(ref => QualityUtil.getOperationFilesWithRef(ref)))
              .toString()
          }
        )
  }

  /**
   * Collects documents recursively from DOCUMENTS_DIRECTORY that FolderUtil.findInDirRec matches
   * against the station's BSS code and the lab references and numbers. Empty labels are dropped
   * before the search.
   */
  @Deprecated
  def getAllOperationDocuments(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idStationRead).fold(
          error => {
            logUtil.error(s"Error validate Json to get Documents :\n$error")
            Json.obj("error" -> 400).toString()
          },
          idStation => {
            // An unset DOCUMENTS_DIRECTORY is reported as {"error":400}, the same code used for
            // invalid JSON.
            sys.env.get(dirDocumentsEnv) match {
              case Some(documentsDir) =>
                val stationCode = qualitometerDao.getBSSCode(idStation)
                val allRef = sampleDao.getAllRefMainLabo(idStation)
                val allNum = sampleDao.getAllNumLabo(idStation)

                val files = FolderUtil.findInDirRec(new File(documentsDir), FolderUtil.documentsExtensions, stationCode, (allRef ++ allNum).filter(_.nonEmpty))

                Json.toJson(getOutputs(files)).toString()
              case None =>
                logUtil.error(s"Error get environnement variable")
                Json.obj("error" -> 400).toString()
            }
          }
        )
  }

  /**
   * Delegates to getFilesFTP with the station code. Results are therefore limited to files whose
   * isolated code is the code itself or the code followed by '-'.
   */
  def getStationDocuments(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
          message.validate(codeRead).fold(
            error => {
              logUtil.error(s"Error validate Json to get Documents :\n$error")
              Json.obj("error" -> 400).toString()
            },
            code => {
              getFilesFTP(Some(code._1), dirDocumentsEnv, Some("DOCUMENTS"), code._2)
            }
          )
        }

  /**
   * Same flow as getStationDocuments, but over PICTURES_DIRECTORY with the PICTURES file type.
   */
  def getStationPictures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(codeRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get Pictures :\n$error")
        Json.obj("error" -> 400).toString()
      },
      code => {
        getFilesFTP(Some(code._1), dirPicturesEnv, Some("PICTURES"), code._2)
      }
    )
  }

  /**
   * Lists PICTURES_DIRECTORY one level deep and returns the first file whose name contains the
   * given name. When nothing matches, it returns a FileOutput with empty strings and zero sizes
   * rather than an error. sys.env(...) throws NoSuchElementException when the variable is unset.
   */
  def getProfilePicture(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
       message.validate(nameRead).fold(
         error => {
           logUtil.error(s"Error validate Json to get Pictures :\n$error")
           Json.obj("error" -> 400).toString()
         },
         name => {
           val file = new File(sys.env(dirPicturesEnv))

           if (file.exists && file.isDirectory) {
             // find keeps the first match in listFiles order, which the JDK does not sort, so "jo"
             // can match either "jo.png" or "john.png". The path field is the folder with
             // backslashes turned into '/', not the file's own path, and it bypasses getOutputs.
             val profilePicture = file.listFiles.filter(_.isFile).map { fileFound =>
               val path = sys.env(dirPicturesEnv).replaceAll("\\\\", "/")
               FileOutput(s"$path", fileFound.getName, fileFound.length(), fileFound.lastModified())
             }.find(f => f.name.contains(name)).getOrElse(new FileOutput("","",0L,0L))
             Json.toJson(profilePicture).toString()
           } else {
             logUtil.debug("No files found for directory: " + sys.env(dirPicturesEnv))
             Json.toJson(Seq.empty[String]).toString()
           }
         }
       )
     }

  /**
   * Returns the first public picture whose name contains the given name, compared without case,
   * through getPublicFilesFTP.
   */
  def getPublicPictures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
           message.validate(nameRead).fold(
             error => {
               logUtil.error(s"Error validate Json to get Pictures :\n$error")
               Json.obj("error" -> 400).toString()
             },
             name => {
               // PUBLIC_DIRECTORY is used when it is set and not blank after trimming, so a value
               // of spaces counts as unset. The fallback appends "_PUBLIC" to UPLOAD_DIRECTORY, so
               // "/data/ftp" gives "/data/ftp_PUBLIC".
               val path = if (sys.env.contains(dirPublicEnv)
                 && !sys.env.get(dirPublicEnv).map(_.trim).contains("")) {
                 sys.env(dirPublicEnv).trim
               } else {
                 s"${sys.env(ftpRoot)}_PUBLIC"
               }
               getPublicFilesFTP(Some(name), FolderUtil.picturesExtensions, path)
             }
           )
         }

  /**
   * Ignores the message and lists the whole pictures tree, since no code means checkPath is
   * skipped. Some("") still makes getFilesFTP filter by whatever StationType maps an empty string
   * to.
   */
  def getAllPicturesFTP(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
                 getFilesFTP(None, dirPicturesEnv, Some("PICTURES"), Some(""))
  }

  /**
   * Maps the station type to a fixed subfolder of MODELS_DIRECTORY and lists that folder one level
   * deep. An unknown type lists the root. uploadModelsFTP, deleteFile and updateFile repeat the
   * same mapping, so a new type must be added in all four places.
   */
  def getAllModelsFtp(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
                 message.validate(stationTypeReads).fold(
                   error => {
                     logUtil.error(s"Can't parse json on getting Model Files by type:\n$error")
                     Json.obj("error" -> 400).toString()
                   },
                   stationType => {
                     sys.env.get(dirModelsEnv) match {
                       case Some(directory) =>
                         // Subfolders are joined by plain concatenation, so MODELS_DIRECTORY must
                         // end with a separator: "/srv/MODELES/" plus "QUALITE/" gives
                         // "/srv/MODELES/QUALITE/".
                         val modelsDirectory = ( stationType match {
                           case s if s.equals(StationTypeConstants.STATION_TYPE_PIEZOMETER) => directory + "PIEZOMETRIE/"
                           case s if s.equals(StationTypeConstants.STATION_TYPE_PIEZOMETER_RESEARCH) => directory + "PIEZOMETRIE/BILANS/"
                           case s if s.equals(StationTypeConstants.STATION_TYPE_HYDROMETER) => directory + "HYDROMETRIE/"
                           case s if s.equals(StationTypeConstants.STATION_TYPE_HYDROMETER_RESEARCH) => directory + "HYDROMETRIE/BILANS/"
                           case s if s.equals(StationTypeConstants.STATION_TYPE_PLUVIOMETER) => directory + "PLUVIOMETRIE/"
                           case s if s.equals(StationTypeConstants.STATION_TYPE_PLUVIOMETER_RESEARCH) => directory + "PLUVIOMETRIE/BILANS/"
                           case s if s.equals(StationTypeConstants.STATION_TYPE_QUALITOMETER) => directory + "QUALITE/"
                           case s if s.equals(StationTypeConstants.STATION_TYPE_QUALITOMETER_RESEARCH) => directory + "QUALITE/BILANS/"
                           case s if s.equals(StationTypeConstants.STATION_TYPE_INSTALLATION) => directory + "installations/"
                           case "agriDeclaration" => directory + "AGRI/DECLARATIONS/"
                           case "agriSynthese" => directory + "AGRI/SYNTHESES/"
                           case "agriNotification" => directory + "AGRI/NOTIFICATIONS/"
                           case "mail" => directory + "MAIL/"
                           case "XSD" => directory + "XSD/"
                           case "bulletins" => directory + "BULLETINS/"
                           case "peritec" => directory + "PERITEC/"
                           case _ => directory
                         })

                         val file = new File(modelsDirectory)

                         if (file.exists && file.isDirectory) {
                           Json.toJson(file.listFiles.filter(_.isFile).toList.map { fileFound =>
                             val path: String = modelsDirectory.replaceAll("\\\\", "/")
                             // The returned path starts at the first "/MODELES" in the folder
                             // string. If the string lacks it, indexOf returns -1 and substring
                             // throws StringIndexOutOfBoundsException.
                             FileOutput(path.substring(path.indexOf("/MODELES"), path.length), fileFound.getName, fileFound.length(), fileFound.lastModified())
                           }).toString()
                         } else {
                           logUtil.debug("No files found for directory: " + modelsDirectory)
                           Json.toJson(Seq.empty[String]).toString()
                         }
                       // An unset MODELS_DIRECTORY gives an empty array here, not an error object.
                       case None =>
                         logUtil.error("Directory does not exist: " + sys.env.get(dirModelsEnv))
                         Json.toJson(Seq.empty[FileOutput]).toString()
                     }

                   }
                 )
               }

  /**
   * Searches the station's documents for names matching the operation reference or lab number.
   * codeStation must be Some, because .get throws on None.
   */
  def getFilesOperationFTP(codeStation: Option[String], refOperation: Option[String], numLabo: Option[String],
                           extensions: Seq[String]) : String = {
    sys.env.get(dirDocumentsEnv) match {
      case Some(dir) =>
        // Empty labels are removed and the rest are sorted shortest first, so reference "AB12" and
        // number "7" become List("7", "AB12").
        val labelsMatch = (refOperation.getOrElse("") :: numLabo.getOrElse("") :: Nil)
          .filter(_.nonEmpty).sortWith(_.length < _.length)

        // With no station type, checkPath may create and return the flat station folder, which is
        // then searched recursively.
        val files = FolderUtil.findInDirRec(new File(checkPath(dir, codeStation.get, None)), extensions, codeStation, labelsMatch)

        val result = getOutputs(files)

        Json.toJson(result).toString()

      case None =>
        logUtil.error(s"Error get environnement variable")
        Json.obj("error" -> 400).toString()
    }
  }

  // Station sub-folder (created if needed) when the "docFolderOrganisation" parameter is enabled
  private def checkPath(envPath: String, code: String, typeStation: Option[String]) = {
    // Organisation is on only when the parameter exists and its value is one of trueValues. With a
    // station type, the folder is code/TYPE/, created through createFileDirs and returned with a
    // trailing separator. Without a type, envPath + code is created and returned with no trailing
    // separator. Any other parameter state returns envPath unchanged.
    sieauParametersDao.get("docFolderOrganisation") match {
      case Some(params) if params.value.isDefined && trueValues.contains(params.value.get) =>
        typeStation match {
          case Some(st) =>
            val stationTypePath = code + File.separator + StationTypeUtil.StationType(st) + File.separator
            FileUtil.createFileDirs(envPath, stationTypePath)
            envPath + stationTypePath
          case None =>
            // Joined by concatenation, so envPath must end with a separator: "/docs/" and "S01"
            // give "/docs/S01".
            val stationPath = envPath + code
            FileUtil.createDir(stationPath)
            stationPath
        }

      case _ => envPath
    }
  }

  /**
   * True when the path contains no station-type name, or when the first one found equals
   * typeStation. A path naming only another type is rejected, while an untyped path is always
   * kept.
   */
  private def checkType(path: String, typeStation : String) = pattern.findFirstIn(path) match {
    case Some(x) => x equals typeStation
    case None => true
  }

  /**
   * Reports only whether some type name occurs in the name, not which one.
   */
  private def nameContainsType(name: String) = pattern.findFirstIn(name) match {
    case Some(_) => true
    case None => false
  }

  /**
   * Lists files recursively under the folder, or under the station folder chosen by checkPath,
   * then filters by station type and by code. It returns an empty array when the search finds
   * nothing, and {"error":400} when the variable is unset.
   */
  def getFilesFTP(code: Option[String] = None, directoryEnv: String, fileType: Option[String],
                  stationType: Option[String]): String = {
    sys.env.get(directoryEnv) match {
      case Some(directory) =>
        // Without a code the root is searched. With a code, checkPath may create the station
        // folder, so even a read can add a directory.
        val folderPath = code.fold(directory)(checkPath(directory, _, None))
        // The code is also passed as the search value, and both boolean flags are set for this
        // search.
        val listFiles = FolderUtil.findInDirWithRegex(FileUtil.toPath(folderPath), None, true, true, fileType, code)

        if (listFiles.nonEmpty) {
          val filteredData = if (stationType.isDefined) {
            // StationType turns the caller's type into the same form of name that checkType
            // compares against pattern's matches.
            listFiles.filter(lf => checkType(lf.getAbsolutePath, StationTypeUtil.StationType(stationType.get)))
          } else listFiles

          val sameCodeData = code.fold(filteredData) { c =>
            // The code is placed into the regex as is, so its characters act as regex syntax. Code
            // "S1" matches "S1" and "S1-north" but not "S10".
            val nameAndOrDesignationRegex = ("^" + c + "$|^" + c + "-.*").r
            filteredData.filter(fd => {
              // matches() requires the whole isolated code to fit one alternative, not just a
              // substring of it.
              nameAndOrDesignationRegex.pattern.matcher(FolderUtil.isolateCode(fd.getName)).matches()
            })
          }

          Json.toJson(getOutputs(sameCodeData)).toString()
        } else {
            logUtil.debug("No files found")
            Json.toJson(Seq.empty[FileOutput]).toString()
        }

      case None =>
        logUtil.error(s"Error get environnement variable")
        Json.obj("error" -> 400).toString()
    }
  }

  /**
   * Returns one FileOutput, the first listed file whose name contains name without regard to case.
   * No name, no match, or no list from FolderUtil all give {"error":404}.
   */
  def getPublicFilesFTP(name: Option[String]= None, extensions: Seq[String], path: String): String = {
    FolderUtil.getAllListOfFilesWithExtensions(new File(path), extensions) match {
      case Some(listFiles) =>
           val result = getOutputs(listFiles)
        val filteredResult = name match {
          case Some(codeName) =>
            // toLowerCase on both sides makes "Logo" match "header-LOGO.png".
            result.find(f =>
              f.name.toLowerCase.contains(codeName.toLowerCase))
          case None =>
            None
        }
        if (filteredResult.isDefined) {
          Json.toJson(filteredResult).toString()
        } else {
          logUtil.debug(s"No files found with name: $name")
          Json.obj("error" -> 404).toString()
        }
      case None =>
        logUtil.debug("No files found")
        Json.obj("error" -> 404).toString()
    }

}

  /**
   * Saves a data-URL upload into PICTURES_DIRECTORY through upload, which applies the picture
   * extension list. Invalid JSON is answered with 404 here.
   */
  def uploadPicturesFTP(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[FileUploadInput].fold(
          error => {
            logUtil.error(s"Error validate Json to get Picture :\n$error")
            Json.obj("error" -> 404).toString()
          },
          read => {
            upload(read, dirPicturesEnv, FolderUtil.picturesExtensions)
          })
  }

  /**
   * Writes a profile picture into PICTURES_DIRECTORY after deleting older versions that share its
   * base name.
   */
  def uploadProfilePictureFtp(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[FileUpload].fold(
      error => {
        logUtil.error(s"Error validate Json to get Picture :\n$error")
        Json.obj("error" -> 404).toString()
      },
      read => {
        // The prefix keeps the name up to and including its last dot, so "user1.png" deletes
        // "user1.jpg" and "user1.png" but not "user10.png". A name without a dot gives an empty
        // prefix, and nothing is deleted.
        val fileToDelete = read.name.substring(0, read.name.lastIndexOf('.') + 1)
        uploadPublicPicture(read, sys.env(dirPicturesEnv), fileToDelete)
      })
  }

  /**
   * Writes a public picture to the public folder. When stationType is present it is used as a
   * SIEAU parameter key that records the current file name for that slot.
   */
  def uploadPublicPicturesFTP(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[FileUpload].fold(
      error => {
        logUtil.error(s"Error validate Json to get Picture :\n$error")
        Json.obj("error" -> 404).toString()
      },
      read => {
        val path = if (sys.env.contains(dirPublicEnv)
          && !sys.env.get(dirPublicEnv).map(_.trim).contains("")) {
          sys.env(dirPublicEnv).trim
        } else {
          s"${sys.env(ftpRoot)}_PUBLIC"
        }

        // The previously stored name becomes the deletion prefix. The parameter is overwritten
        // with the new name and the current time before the write, so it is updated even if the
        // write later fails.
        val fileToDelete = read.stationType match {
          case Some(fileType) =>
            // A missing parameter gives "" and therefore no deletion.
            val res = sieauParametersDao.getString(fileType, "SIEAU").getOrElse("")
            sieauParametersDao.update(SieauParameters("SIEAU", fileType, Some(read.name), Some(DateTime.now())))
            res
          case None => ""
        }

        uploadPublicPicture(read, path, fileToDelete)
      })
  }

  /**
   * Writes a model file into the type-specific subfolder of MODELS_DIRECTORY through
   * uploadPublicPicture, with no deletion prefix and no extension check.
   */
  def uploadModelsFTP(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[FileUpload].fold(
      error => {
        logUtil.error(s"Error validate Json to upload Model :\n$error")
        Json.obj("error" -> 400).toString()
      },
      read => {
        sys.env.get(dirModelsEnv) match {
          case Some(directory) =>
            // Each level gets its own createDir call, parent before child, so AGRI/ exists before
            // AGRI/DECLARATIONS/ is made. An unknown or absent type writes to the root.
            val path = read.stationType match {
              case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_PIEZOMETER) =>
                FileUtil.createDir(directory + "PIEZOMETRIE/")
                directory + "PIEZOMETRIE/"
              case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_HYDROMETER) =>
                FileUtil.createDir(directory + "HYDROMETRIE/")
                directory + "HYDROMETRIE/"
              case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_PLUVIOMETER) =>
                FileUtil.createDir(directory + "PLUVIOMETRIE/")
                directory + "PLUVIOMETRIE/"
              case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_PIEZOMETER_RESEARCH) =>
                FileUtil.createDir(directory + "PIEZOMETRIE/")
                FileUtil.createDir(directory + "PIEZOMETRIE/BILANS/")
                directory + "PIEZOMETRIE/BILANS/"
              case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_HYDROMETER_RESEARCH) =>
                FileUtil.createDir(directory + "HYDROMETRIE/")
                FileUtil.createDir(directory + "HYDROMETRIE/BILANS/")
                directory + "HYDROMETRIE/BILANS/"
              case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_PLUVIOMETER_RESEARCH) =>
                FileUtil.createDir(directory + "PLUVIOMETRIE/")
                FileUtil.createDir(directory + "PLUVIOMETRIE/BILANS/")
                directory + "PLUVIOMETRIE/BILANS/"
              case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_QUALITOMETER) =>
                FileUtil.createDir(directory + "QUALITE/")
                directory + "QUALITE/"
              case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_QUALITOMETER_RESEARCH) =>
                FileUtil.createDir(directory + "QUALITE/")
                FileUtil.createDir(directory + "QUALITE/BILANS/")
                directory + "QUALITE/BILANS/"
              case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_INSTALLATION) =>
                FileUtil.createDir(directory + "installations/")
                directory + "installations/"
              case Some("agriDeclaration") =>
                FileUtil.createDir(directory + "AGRI/")
                FileUtil.createDir(directory + "AGRI/DECLARATIONS/")
                directory + "AGRI/DECLARATIONS/"
              case Some("agriSynthese") =>
                FileUtil.createDir(directory + "AGRI/")
                FileUtil.createDir(directory + "AGRI/SYNTHESES/")
                directory + "AGRI/SYNTHESES/"
              case Some("agriNotification") =>
                FileUtil.createDir(directory + "AGRI/")
                FileUtil.createDir(directory + "AGRI/NOTIFICATIONS/")
                directory + "AGRI/NOTIFICATIONS/"
              case Some("mail") =>
                FileUtil.createDir(directory + "MAIL/")
                directory + "MAIL/"
              case Some("XSD") =>
                FileUtil.createDir(directory + "XSD/")
                directory + "XSD/"
              case Some("bulletins") =>
                FileUtil.createDir(directory + "BULLETINS/")
                directory + "BULLETINS/"
              case Some("peritec") =>
                FileUtil.createDir(directory + "PERITEC/")
                directory + "PERITEC/"
              case _ => directory
            }

            // uploadPublicPicture joins path and name itself and checks that the result stays
            // inside path.
            uploadPublicPicture(read, path)
          case None =>
            logUtil.error("Directory does not exist: " + sys.env.get(dirModelsEnv))
            Json.obj("error" -> 404).toString()
        }

      })
  }

  /**
   * Same flow as uploadPicturesFTP, over DOCUMENTS_DIRECTORY with the document extension list.
   */
  def uploadDocumentsFTP(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[FileUploadInput].fold(
          error => {
            logUtil.error(s"Error validate Json to get Documents :\n$error")
            Json.obj("error" -> 404).toString()
          },
          read => {
            upload(read, dirDocumentsEnv, FolderUtil.documentsExtensions)
          })

  }

  /**
   * Writes at a caller-chosen relative path under UPLOAD_DIRECTORY. uploadpath normalises the name
   * and applies no extension list.
   */
  def uploadFTP(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[FileUploadInput].fold(
          error => {
            logUtil.error(s"Error validate Json to get Documents :\n$error")
            Json.obj("error" -> 404).toString()
          },
          read => {
            uploadpath(read, ftpRoot)
          })
  }

  /**
   * Same flow as uploadPicturesFTP, over MAP_DIRECTORY with the map extension list.
   */
  def uploadCartoFTP(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[FileUploadInput].fold(
      error => {
        logUtil.error(s"Error validate Json to get Carto :\n$error")
        Json.obj("error" -> 404).toString()
      },
      read => {
        upload(read, dirCartoEnv, FolderUtil.cartoExtensions)
      })
  }

  /**
   * content is expected as "header,base64", and only the segment after the first comma is decoded.
   * Content without a comma gives 400, and a name not ending in an accepted extension
   * (case-sensitive) gives 415. IO or containment failures return the exception message. On
   * success it answers {"insert":1}.
   */
  def upload(read: FileUploadInput, env: String, extensions: Seq[String]) : String = {
    val content = read.content.split(',')
    if(content.size >= 2) {
      if(extensions.exists(read.name.endsWith)) {
        // The decoding happens outside the Try, so invalid Base64 throws IllegalArgumentException
        // out of the method instead of becoming a JSON error.
        val data = Base64.getDecoder.decode(content(1))
        Try {
          sys.env.get(env) match {
            case Some(directory) =>
              // The station code taken from the file name decides the subfolder, so a file lands
              // in the folder of the code its name starts with.
              val code = FolderUtil.isolateCode(read.name)
              // A type is passed to checkPath only when the caller gives one and the name itself
              // contains a type name; otherwise the flat station folder is used.
              val stationType = if (read.stationType.isDefined && nameContainsType(read.name))
                Some(StationType(read.stationType.get)) else None

              val fileDirectory = checkPath(directory, code, stationType)

              val filePath = if (File.separator.equals(directory.last)) {
                fileDirectory + read.name
              } else {
                fileDirectory + File.separator + read.name
              }
              // isInside compares canonical paths, so '..' segments or links that would leave the
              // root make the write fail. The Try turns that into a JSON error.
              if (!isInside(directory, filePath)) {
                throw new Exception("File path is outside of its directory")
              }
              logUtil.debug("File path : " + filePath)
              // FileOutputStream creates or truncates the file. finally closes the stream even
              // when write throws.
              val stream = new FileOutputStream(filePath)
              try stream.write(data) finally stream.close()
              logUtil.debug("File created : " + filePath)
            case None =>
              logUtil.debug("Variable d'environnement non connu")
              throw new Exception("Unknown environment variable")
          }
        } match {
          case Success(_) =>
            logUtil.debug("Success after file creation!")
            Json.obj("insert" -> 1).toString()
          case Failure(exception) =>
            logUtil.error("Error during file creation : " + exception.getMessage)
            Json.obj("error" -> exception.getMessage).toString()
        }
      } else {
        logUtil.error("Error file type not accepted, should be one of " + extensions.toString())
        Json.obj("error" -> 415).toString()
      }
    } else {
      logUtil.error(s"Error validate Json to get Documents")
      Json.obj("error" -> 400).toString()
    }
  }

  /**
   * Decodes a data URL and writes it as path plus name, creating path first. With a non-empty
   * fileToDelete, every file in path whose name starts with that prefix is deleted first,
   * including one with the same name. Failures are logged with their stack trace through
   * printError.
   */
  def uploadPublicPicture(read: FileUpload, path: String, fileToDelete: String= ""): String = {
    val content = read.content.split(',')
    if(content.size >= 2){
      val data = Base64.getDecoder.decode(content(1))
      Try {
        // createDir runs before listFiles, so the folder exists when old files are listed for
        // deletion.
        FileUtil.createDir(path)
        val filePath = FileUtil.toPath(path) + read.name
        if (!isInside(path, filePath)) {
          throw new Exception("File path is outside of its directory")
        }
        logUtil.debug("File path : " + filePath)
        // Deletion comes after the containment check and before the write, so if the write fails
        // the old files are already gone.
        if (!fileToDelete.isEmpty) {
          val menuPictures = new File(path).listFiles()
          menuPictures.filter(p => p.getName.startsWith(fileToDelete)).foreach(p => p.delete())
        }
        val stream = new FileOutputStream(filePath)
        try stream.write(data) finally stream.close()
        logUtil.debug("File created : " + filePath)
      } match {
        case Success(_) =>
          logUtil.debug("Success after file creation!")
          Json.obj("insert" -> 1).toString()
        case Failure(exception) =>
          logUtil.error("Error during file creation : " + exception.getMessage)
          logUtil.printError(exception)
          Json.obj("error" -> exception.getMessage).toString()
      }
    } else {
      logUtil.error(s"Error validate Json to get Documents")
      Json.obj("error" -> 400).toString()
    }
  }

  /**
   * Writes under the root named by env at read.path, and returns the stored name with {"insert":1}
   * so the caller learns the normalised name.
   */
  def uploadpath(read: FileUploadInput, env: String): String = {
    val content = read.content.split(',')

    // Accents are stripped and spaces become underscores, so "Relevé été 1.pdf" becomes
    // "Releve_ete_1.pdf". A name with no dot, such as "notes", comes out as ".notes".
    val splitName = StringUtils.stripAccents(read.name).split('.')
    val name: String = (splitName.dropRight(1).mkString(".") + "." + splitName.last).replaceAll(" ", "_")
    if(content.size >= 2){
      val data = Base64.getDecoder.decode(content(1))
      Try {
        sys.env.get(env) match {
          case Some(directory) =>
            val filePath: String = if (File.separator.equals(directory.last)) {
              if (read.path.nonEmpty && File.separator.equals(read.path.last)) directory + read.path + name else directory + read.path + File.separator + name
            } else {
              if (read.path.nonEmpty && File.separator.equals(read.path.last)) directory + File.separator + read.path + name else directory + File.separator + read.path + File.separator + name
            }
            // read.path comes straight from the message, so this canonical-path check is what
            // keeps the target under the root.
            if (!isInside(directory, filePath)) {
              throw new Exception("File path is outside of its directory")
            }
            logUtil.debug("File path : " + filePath)
            val stream = new FileOutputStream(filePath)
            try stream.write(data) finally stream.close()
            logUtil.debug("File created : " + filePath)
          case None =>
            logUtil.debug("Variable d'environnement non connu")
            throw new Exception("Unknown environment variable")
        }
      } match {
        case Success(_) =>
          logUtil.debug("Success after file creation!")
          Json.obj("insert" -> 1, "name" -> name).toString()
        case Failure(exception) =>
          logUtil.error("Error during file creation : " + exception.getMessage)
          Json.obj("error" -> exception.getMessage).toString()
      }
    } else {
      logUtil.error(s"Error validate Json to get Documents")
      Json.obj("error" -> 400).toString()
    }
  }

  /**
   * Deletes one file from the base folder chosen by fileType. It answers 404 when the file is
   * absent and 500 when delete returns false. A missing environment variable throws out of the
   * method, since getOrElse throws outside any Try.
   */
  def deleteFile(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[FileToDelete].fold(
      error => {
        logUtil.error(s"Error validate Json to get Documents :\n$error")
        Json.obj("error" -> 400).toString()
      },
      read => {
        // An unknown fileType gives "" as path, which the isEmpty test below turns into
        // {"error":400}.
        val path = read.fileType match {
          case "document"     =>
            val env = sys.env.getOrElse("DOCUMENTS_DIRECTORY", throw new Exception("DOCUMENTS_DIRECTORY directory is not defined in ENV"))
            // The station folder is derived from the name with the type name found in it.
            // checkPath may create that folder even though only a deletion is asked for.
            checkPath(env, FolderUtil.isolateCode(read.name), pattern.findFirstIn(read.name))
          case "picture"      =>
            val env = sys.env.getOrElse("PICTURES_DIRECTORY", throw new Exception("PICTURES_DIRECTORY directory is not defined in ENV"))
            checkPath(env, FolderUtil.isolateCode(read.name), pattern.findFirstIn(read.name))
          case "cms"          => sys.env.getOrElse("CMS_DIRECTORY", throw new Exception("CMS_DIRECTORY directory is not defined in ENV"))
          case "carto"        => sys.env.getOrElse("MAP_DIRECTORY", throw new Exception("MAP_DIRECTORY directory is not defined in ENV"))
          case "public"       => if (sys.env.contains(dirPublicEnv) && !sys.env.get(dirPublicEnv).map(_.trim).contains("")) {
            sys.env(dirPublicEnv).trim
          } else {
            s"${ sys.env(ftpRoot) }_PUBLIC"
          }
          case "model"       =>
            // Here the root goes through FileUtil.toPath before the subfolder is appended, unlike
            // getAllModelsFtp.
            val directory = FileUtil.toPath( sys.env.getOrElse("MODELS_DIRECTORY", throw new Exception("MODELS_DIRECTORY directory is not defined in ENV")))

            read.stationType match {
            case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_PIEZOMETER) => directory + "PIEZOMETRIE/"
            case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_PIEZOMETER_RESEARCH) => directory + "PIEZOMETRIE/BILANS/"
            case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_HYDROMETER) => directory + "HYDROMETRIE/"
            case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_HYDROMETER_RESEARCH) => directory + "HYDROMETRIE/BILANS/"
            case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_PLUVIOMETER) => directory + "PLUVIOMETRIE/"
            case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_PLUVIOMETER_RESEARCH) => directory + "PLUVIOMETRIE/BILANS/"
            case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_QUALITOMETER) => directory + "QUALITE/"
            case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_QUALITOMETER_RESEARCH) => directory + "QUALITE/BILANS/"
            case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_INSTALLATION) => directory + "installations/"
              case Some("agriDeclaration") => directory + "AGRI/DECLARATIONS/"
              case Some("agriSynthese") => directory + "AGRI/SYNTHESES/"
              case Some("agriNotification") => directory + "AGRI/NOTIFICATIONS/"
              case Some("mail") => directory + "MAIL/"
            case Some("XSD") => directory + "XSD/"
            case Some("bulletins") => directory + "BULLETINS/"
            case Some("peritec") => directory + "PERITEC/"
            case _ => directory
          }
          case _ =>
            logUtil.error(s"Error : unknown fileType should be document, picture, cms, carto, public or model")
            ""
        }
        // Computed before the empty-path test; when path is "" the result is never used.
        val filePath = FileUtil.toPath(path) + read.name
        val file = new File(filePath)
        // Tests run in order: empty path first, then containment, then existence, so a path
        // outside the base folder is refused before any filesystem change.
        if (path.isEmpty) {
          Json.obj("error" -> 400).toString()
        } else if (!isInside(FileUtil.toPath(path), filePath)) {
          logUtil.error("Error : file path is outside of its directory : " + file.getPath)
          Json.obj("error" -> 400).toString()
        } else if (file.exists) {
          if (file.delete()) {
            logUtil.debug("Success after file deletion!")
            Json.obj("delete" -> 1).toString()
          } else {
            logUtil.error("Error on file deletion")
            Json.obj("error" -> 500).toString()
          }
        } else {
          logUtil.error("Error : file not found : " + file.getPath)
          Json.obj("error" -> 404).toString()
        }
      }
    )
  }

  /**
   * Renames a file within one base folder, chosen exactly as in deleteFile. Both the old and the
   * new name are resolved against the same path and must both stay inside it, so a file cannot be
   * moved elsewhere.
   */
  def updateFile(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
 message.validate[FileToUpdate].fold(
  error => {
  logUtil.error(s"Error validate Json to get File :\n$error")
  Json.obj("error" -> 400).toString()
 },
 read => {
   val path = read.fileType match {
   case "document" =>
   val env = sys.env.getOrElse("DOCUMENTS_DIRECTORY", throw new Exception("DOCUMENTS_DIRECTORY directory is not defined in ENV"))
   checkPath(env, FolderUtil.isolateCode(read.name), pattern.findFirstIn(read.name))
   case "picture" =>
   val env = sys.env.getOrElse("PICTURES_DIRECTORY", throw new Exception("PICTURES_DIRECTORY directory is not defined in ENV"))
   checkPath(env, FolderUtil.isolateCode(read.name), pattern.findFirstIn(read.name))
   case "cms" => sys.env.getOrElse("CMS_DIRECTORY", throw new Exception("CMS_DIRECTORY directory is not defined in ENV"))
   case "carto" => sys.env.getOrElse("MAP_DIRECTORY", throw new Exception("MAP_DIRECTORY directory is not defined in ENV"))
   case "public" => if (sys.env.contains(dirPublicEnv) && !sys.env.get(dirPublicEnv).map(_.trim).contains("")) {
     sys.env(dirPublicEnv).trim
   } else {
   s"${sys.env(ftpRoot)}_PUBLIC"
 }
   case "model" =>
   val directory = FileUtil.toPath(sys.env.getOrElse("MODELS_DIRECTORY", throw new Exception("MODELS_DIRECTORY directory is not defined in ENV")))

   read.stationType match {
   case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_PIEZOMETER) => directory + "PIEZOMETRIE/"
     case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_PIEZOMETER_RESEARCH) => directory + "PIEZOMETRIE/BILANS/"
     case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_HYDROMETER) => directory + "HYDROMETRIE/"
     case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_HYDROMETER_RESEARCH) => directory + "HYDROMETRIE/BILANS/"
     case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_PLUVIOMETER) => directory + "PLUVIOMETRIE/"
     case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_PLUVIOMETER_RESEARCH) => directory + "PLUVIOMETRIE/BILANS/"
     case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_QUALITOMETER) => directory + "QUALITE/"
     case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_QUALITOMETER_RESEARCH) => directory + "QUALITE/BILANS/"
     case Some(t) if t.equals(StationTypeConstants.STATION_TYPE_INSTALLATION) => directory + "installations/"
     case Some("agriDeclaration") => directory + "AGRI/DECLARATIONS/"
     case Some("agriSynthese") => directory + "AGRI/SYNTHESES/"
     case Some("agriNotification") => directory + "AGRI/NOTIFICATIONS/"
     case Some("mail") => directory + "MAIL/"
     case Some("XSD") => directory + "XSD/"
     case Some("bulletins") => directory + "BULLETINS/"
     case Some("peritec") => directory + "PERITEC/"
     case _ => directory
 }
   case _ =>
   logUtil.error(s"Error : unknown fileType should be document, picture, cms, carto, public or model")
   ""
 }
   // The new name is joined to the same folder as the old one, so a rename never changes folder
   // unless newName itself holds a subpath, which isInside still bounds.
   val filePath = FileUtil.toPath(path) + read.name
   val filePathUpdate = FileUtil.toPath(path) + read.newName
   val file = new File(filePath)
   // A false from renameTo gives 500. Whether an existing target is replaced depends on the
   // platform's File.renameTo.
   if (path.isEmpty) {
   Json.obj("error" -> 400).toString()
 } else if (!isInside(FileUtil.toPath(path), filePath) || !isInside(FileUtil.toPath(path), filePathUpdate)) {
   logUtil.error("Error : file path is outside of its directory : " + file.getPath)
   Json.obj("error" -> 400).toString()
 } else if (file.exists) {
   if (file.renameTo(new File(filePathUpdate))) {
   logUtil.debug("Success after file update!")
   Json.obj("update" -> 1).toString()
 } else {
   logUtil.error("Error on file update")
   Json.obj("error" -> 500).toString()
 }
 } else {
   logUtil.error("Error : file not found : " + file.getPath)
   Json.obj("error" -> 404).toString()
 }
 }
)
}

  // Adds a trailing '/' when missing: "/cms" becomes "/cms/" and "/cms/" is unchanged. Only '/' is
  // tested, so a path ending in a backslash also gets '/' appended.
  def getPath(path: String): String = {
    (if(!path.endsWith("/")) path + "/" else path)
  }

  // getCanonicalFile resolves '.', '..' and symbolic links and can throw IOException.
  // Path.startsWith then compares whole name elements, so "/data/ftp_PUBLIC" is not inside
  // "/data/ftp".
  private def isInside(base: String, filePath: String): Boolean = {
    val baseDir = new File(base).getCanonicalFile.toPath
    val target = new File(filePath).getCanonicalFile.toPath
    target.startsWith(baseDir)
  }

  // Writes a data-URL upload into CMS_DIRECTORY under the caller's name, with no extension check,
  // and answers {"insert":1} on success.
  def saveDocCms(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[FileUploadCms].fold(
          error => {
            logUtil.error(s"Error validate Json to get Documents :\n$error")
            Json.obj("error" -> 400).toString()
          },
          read => {
            Try {
              // Splitting and decoding happen inside the Try, so content without a comma fails
              // with an index error message instead of a 400 code.
              val splittedContent = (read.content split ",")(1)
              val data = Base64.getDecoder.decode(splittedContent)
              sys.env.get(cmsDirectory) match {
                case Some(directory) =>
                  // getPath ensures a '/' between the folder and the name.
                  val filePath = getPath(directory) + read.name
                  if (!isInside(directory, filePath)) {
                    throw new Exception("File path is outside of its directory")
                  }
                  logUtil.debug("File path : " + filePath)
                  val stream = new FileOutputStream(filePath)
                  try stream.write(data) finally stream.close()
                  logUtil.debug("File created : " + filePath)
                case None =>
                  logUtil.error("Variable d'environnement non connu")
                  throw new Exception("Unknown environment variable")
              }
            } match {
              case Success(_) =>
                logUtil.debug("Success after file creation!")
                Json.obj("insert" -> 1).toString()
              case Failure(exception) =>
                logUtil.error("Error during file creation : " + exception.getMessage)
                Json.obj("error" -> exception.getMessage).toString()
            }
          })
        }

  // Converts files into FileOutput entries with a public URL, name, size, modification time,
  // directory flag and isolated code.
  def getOutputs(listOfFiles: Seq[File]): Seq[FileOutput] = {
    listOfFiles.map { file =>
    // Remove ftp root from file path
      val contentsPathUrl = sys.env.getOrElse(contentsUrl, throw new Exception("URL_UTILS is not in env"))
      val ftpRootPath = sys.env.getOrElse(ftpRoot, throw new Exception("UPLOAD_DIRECTORY is not in env"))
      // Doubled slashes and backslashes become '/', then every occurrence of the UPLOAD_DIRECTORY
      // string is removed. For root "/data/ftp" and URL value U, "/data/ftp/docs/a.pdf" gives U +
      // "/docs/a.pdf". Both variables are read per file, so an unset one throws only for a
      // non-empty list.
      val normalizedPath = file.getAbsolutePath.replaceAll("//", "/").replaceAll("\\\\", "/").replace(ftpRootPath, "")
      val name = file.getName

      val code: String = FolderUtil.isolateCode(name)
      FileOutput(contentsPathUrl + normalizedPath, file.getName, file.length(), file.lastModified(), Some(file.isDirectory), Some(code))
    }
  }

  // path is required and filter is optional; readFTPFiles uses them as a folder relative to
  // UPLOAD_DIRECTORY and a wildcard name filter.
  val readFTPread: Reads[(String, Option[String])] = (
    (JsPath \ "path").read[String] and
      (JsPath \ "filter").readNullable[String]
    ).tupled

  // Lists one level of a folder given relative to UPLOAD_DIRECTORY, optionally filtered by name. A
  // path that is not a directory gives an empty array.
  def readFTPFiles(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(readFTPread).fold(
      error => {
        ErrorUtil.jsonError(s"Can't read file path : ${error.toString}", 400)
      },
      {case (path, filter) =>
        val ftpRootPath = sys.env.getOrElse(this.ftpRoot, throw new Exception("UPLOAD_DIRECTORY is not in env"))

        // The relative path is concatenated onto the root and then passed through FileUtil.toPath.
        val dir = new File(FileUtil.toPath(ftpRootPath+path))
        // The check runs before any listing, so a path that resolves outside the root is refused
        // with 400.
        if (!isInside(ftpRootPath, dir.getPath)) {
          ErrorUtil.jsonError("Path must stay inside the FTP root", 400)
        } else {
          // Filtering or not, every entry is returned, folders included, and getOutputs marks each
          // one with its isDirectory flag.
          val files: Seq[File] = if(!dir.isDirectory){
            Seq()
          } else if(filter.isDefined){
            filterFiles(dir.listFiles(), filter.get)
          } else {
            dir.listFiles()
          }
          Json.toJson(getOutputs(files)).toString()
        }
      }
    )
  }

  // Handles three filter forms. "*x*" is a case-insensitive contains test, so "*pdf*" keeps
  // "A.PDF". A filter holding '*' anywhere else is a case-sensitive prefix and suffix test, so
  // "rep*.pdf" keeps "report.pdf". A filter with no '*' must equal the name exactly.
  private def filterFiles(files: Seq[File], filter: String): Seq[File]= {
    if (filter.startsWith("*") && filter.endsWith("*") && filter.length > 1) {
      val searchValue: String = filter.drop(1).dropRight(1).toUpperCase()
      files.filter(x => x.getName.toUpperCase().contains(searchValue))
    } else {
      if (filter.contains("*")) {
        // Limit -1 keeps trailing empty strings, so "abc*" splits into "abc" and "" (empty
        // suffix), and "*" alone matches every name. Only the parts around the first '*' are used,
        // so "a*b*c" tests prefix "a" and suffix "b".
        val splitted = filter.split("\\*", -1)
        val starts: String = if (splitted.nonEmpty) splitted.head else filter
        val ends: String = if (splitted.length > 1) splitted(1) else ""

        files.filter(f =>
          if (splitted.length == 1) {
            f.getName.equals(filter)
          } else {
            f.getName.startsWith(starts) && f.getName.endsWith(ends)
          })
      } else {
        files.filter(f => f.getName.equals(filter))
      }
    }
  }

  // tx is the compression quality passed to ImageWriteParam; getFile uses 0.1 when it is absent.
  val compressRead: Reads[(String, Option[Double])] = (
    (JsPath \ "name").read[String] and
      (JsPath \ "tx").readNullable[Double]
    ).tupled

  // Returns the compressed image as a Base64 string without writing it to disk.
  def compressPictures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
        message.validate(compressRead).fold(
          error => {
            logUtil.error(s"Error validate Json to get Pictures :\n$error")
            Json.obj("error" -> 400).toString()
          },
          fileInfos => getFile(fileInfos._1, fileInfos._2, false)
        )
      }
  // Writes the compressed image as a "compress-" file and returns its path instead of the bytes.
  def compressPicturesUrl(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
        message.validate(compressRead).fold(
          error => {
            logUtil.error(s"Error validate Json to get Pictures :\n$error")
            Json.obj("error" -> 400).toString()
          },
          fileInfos => getFile(fileInfos._1, fileInfos._2, true)
        )
      }

  // Looks for the picture in the station folder under PICTURES_DIRECTORY, then in CMS_DIRECTORY. A
  // written file goes to the base folder passed to compress, not the station subfolder. When
  // nothing is found it answers an empty array.
  def getFile(name: String, tx: Option[Double], createFile : Boolean): String = {
    val file = new File(sys.env(dirPicturesEnv))
    if (file.exists && file.isDirectory) {
      // The station folder is derived from the name as in deleteFile, and checkPath may create it
      // during this search.
      val picture = findfile(checkPath(sys.env(dirPicturesEnv), FolderUtil.isolateCode(name), pattern.findFirstIn(name)), name)
      if(picture.length>0) {
        compress(sys.env(dirPicturesEnv), new File(picture), tx.getOrElse(0.1), name, createFile)
      } else {
        // CMS_DIRECTORY is searched only when the pictures folder exists but has no match, and
        // sys.env throws if it is unset.
        val pictureCMS = findfile( sys.env(cmsDirectory), name)
        if(pictureCMS.length > 0) {
          compress(sys.env(cmsDirectory), new File(pictureCMS), tx.getOrElse(0.1), name, createFile)
        } else {
          logUtil.debug("No files found for directory ")
          Json.toJson(Seq.empty[String]).toString()
        }
      }
    } else {
      logUtil.debug("No files found for directory ")
      Json.toJson(Seq.empty[String]).toString()
    }
  }

  // Lists one folder level and returns the first full path whose text contains name, built with
  // '/' separators. It returns "" when the folder is missing or nothing matches.
  private def findfile(myPath: String, name : String) = {
    val file = new File(myPath)
    if (file.exists && file.isDirectory) {
      val pictures : Array[String] = file.listFiles.filter(_.isFile).map { fileFound =>
        val path = myPath.replaceAll("\\\\", "/")
        s"$path/${fileFound.getName}"
      }
      // The test runs on the whole path string, so "a.jpg" also matches "compress-a.jpg", or a
      // folder path that happens to contain it.
      pictures.find(f => f.contains(name)).getOrElse("")
    } else {
      ""
    }
  }

  // Decodes the image and re-encodes it in memory at the requested quality with the first writer
  // for the name's extension. It then either writes the bytes to a "compress-" file in myPath or
  // returns them in Base64.
  private def compress(myPath : String, file: File, qualityOfOutPutImage:Double, myName:String, createFile : Boolean): String = {
    val inputStream = new FileInputStream(file)
    val outPutStream = new ByteArrayOutputStream()
    val image: BufferedImage = try ImageIO.read(inputStream) finally inputStream.close()
    // The format is the text after the last dot, so "photo.jpg" selects "jpg". ImageIO.read
    // returns null for an unreadable format, which then makes the IIOImage constructor throw
    // IllegalArgumentException.
    val writers: java.util.Iterator[ImageWriter] = ImageIO.getImageWritersByFormatName(myName.split('.').last)
    // next() throws NoSuchElementException when no writer exists for that extension.
    val writer: ImageWriter = writers.next()

    val imageOutputStream: ImageOutputStream = ImageIO.createImageOutputStream(outPutStream)
    writer.setOutput(imageOutputStream)

    val param = writer.getDefaultWriteParam

    try {
      // Writers that cannot compress throw UnsupportedOperationException here. The quality must
      // lie between 0.0 and 1.0, or setCompressionQuality throws IllegalArgumentException.
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT)
      param.setCompressionQuality(qualityOfOutPutImage.toFloat)
      writer.write(null, new IIOImage(image, null, null), param)
      // Closing imageOutputStream flushes its cached bytes into outPutStream; closing a
      // ByteArrayOutputStream has no effect, so the bytes are still readable by toByteArray
      // afterwards.
      outPutStream.close()
      imageOutputStream.close()
      writer.dispose()
    } catch {
      // The fallback writes with default parameters, so the image is re-encoded without explicit
      // compression.
      case e: UnsupportedOperationException => writer.write(null, new IIOImage(image, null, null), null)
        outPutStream.close()
        imageOutputStream.close()
        writer.dispose()
    }
    // The target is myPath plus "/compress-" plus the name, and an existing file of that name is
    // overwritten.
    if(createFile){
      val stream = new FileOutputStream(myPath + "/compress-"+myName)
      try stream.write(outPutStream.toByteArray) finally stream.close()
      myPath + "/compress-"+myName
    } else {
      Base64.getEncoder.encodeToString(outPutStream.toByteArray)
    }
  }
}
