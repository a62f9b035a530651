package controllers

import java.io.{File, FileOutputStream}
import java.util.Base64

import domain.FileTree
import domain.input.FileTreeInput
import fr.aquasys.utils.FileUtil._
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import javax.inject.Inject
import play.api.libs.json.{JsPath, JsValue, Json, Reads}
import play.api.libs.functional.syntax._

import sys.process._

/**
  * Handles file system requests on the upload workspace
  */
class SystemController @Inject()(implicit logUtil: LogUtil) {
  val workSpace = sys.env.getOrElse("UPLOAD_DIRECTORY", throw new Exception("No URL_UTILS on .env"))

  /**
    * Get the files tree
    *
    * @return json with all file and directory get by the path
    */
  def getFileTree(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[FileTreeInput].fold(
      error => ErrorUtil.jsonError("Can't validate json input : " + error, 400),
      input => {
        val rootDir = input.rootDir.getOrElse("/")
        val absoluteRootDir = toPath(workSpace + rootDir)

        val dirFile = new java.io.File(absoluteRootDir)
        if (rootDir.contains("..")) {
          ErrorUtil.jsonError("Bad path on input")
        } else if (!dirFile.exists) {
          ErrorUtil.jsonError("Dir does not exists : " + absoluteRootDir)
        } else if (!dirFile.isDirectory) {
          ErrorUtil.jsonError("Dir is not directory : " + absoluteRootDir)
        } else {
          Json.toJson(processTree(dirFile, input.withFiles.getOrElse(false), input.fileLimit.getOrElse(100))).toString()
        }
      })
  }

  /**
    * Build the tree of a directory, with at most fileLimit files per directory
    *
    * @param current directory to process
    * @param withFiles whether the files are included
    * @param fileLimit max number of files kept per directory
    * @return tree of the directory
    */
  private def processTree(current: File, withFiles: Boolean, fileLimit: Int): FileTree = {
    val (dirs, files) = Option(current.listFiles).toSeq.flatten.partition(_.isDirectory)
    val usedFiles = if (!withFiles) Nil else {
      files.take(fileLimit)
    }

    val dirsTree = dirs.map(d => processTree(d, withFiles, fileLimit))
    val filesTree = usedFiles.map(f => FileTree(
      f.getAbsolutePath.replace(workSpace, ""),
      f.getName, getFileType(f.getName)))
    FileTree(current.getAbsolutePath.replace(workSpace, ""), current.getName + " " +
      (if (withFiles && files.nonEmpty) "(" + files.length + " fichiers)" else ""),
      "folder", Some(dirsTree ++ filesTree))
  }

  /**
    * Get the type of a file with is name
    * @param name name of the file
    * @return type of the file
    */
  private def getFileType(name: String): String = {
    name.split('.').last.toLowerCase() match {
      case "csv" => "csv"
      case "doc" => "doc"
      case "jpg" => "image"
      case "ods" => "doc"
      case "odt" => "doc"
      case "pdf" => "pdf"
      case "png" => "image"
      case "svg" => "image"
      case "txt" => "doc"
      case "xls" => "excel"
      case "zip" => "zip"
      case "docx" => "doc"
      case "jpeg" => "image"
      case "xlsm" => "excel"
      case "xlsx" => "excel"
      case _ => "inconnu"
    }
  }

  val pathRead: Reads[String] = (JsPath \ "path").read[String]
  def createDirCall(message: JsValue, headers: Map[String, Any],
                       module: String, user: String): String = {
    message.validate[String](pathRead).fold(
      error => ErrorUtil.jsonError("Can't validate json input : " + error, 400),
      path => {
        if (path.contains("..") || path.contains(" "))
          ErrorUtil.jsonError("Bad path on input")
        else {
          val absoluteRootDir = toPath(workSpace + path)
          if (createDir(absoluteRootDir) || new File(absoluteRootDir).isDirectory) Json.obj("insert" -> 1).toString()
          else ErrorUtil.jsonError("Can't create dir : " + absoluteRootDir)
        }
      }
    )
  }

  /**
    * Delete files on the path
    *
    * @return success
    */
  def deleteFileCall(message: JsValue, headers: Map[String, Any],
                     module: String, user: String): String = {
    message.validate[String](pathRead).fold(
      error => ErrorUtil.jsonError("Can't validate json input : " + error, 400),
      path => {
        if (path.contains("..")) ErrorUtil.jsonError("Bad path on input")
        else {
          val absolutePath = toPath(workSpace + path).dropRight(1) // resolved path without its last character

          val file = new File(absolutePath)
          if (!file.exists()) ErrorUtil.jsonError("File not found", 404)
          else if (!file.isFile) ErrorUtil.jsonError("Not a file", 500)
          else if(file.delete()) Json.obj("delete" -> 1).toString()
          else  ErrorUtil.jsonError("Error during file delete (permission acces ?)")
        }
      }
    )
  }

  /**
    * Delete a directory and all its sub-content
    *
    * @return success
    */
  def deleteDirCall(message: JsValue, headers: Map[String, Any],
                    module: String, user: String): String = {
    message.validate[String](pathRead).fold(
      error => ErrorUtil.jsonError("Can't validate json input : " + error, 400),
      path => {
        if (path.contains("..") || path.contains(" "))
          ErrorUtil.jsonError("Bad path on input")
        else {
          if(!new java.io.File(workSpace + path).exists) ErrorUtil.jsonError("Dir not found", 404)
          else if (!new java.io.File(workSpace + path).isDirectory) ErrorUtil.jsonError("Not a Dir", 500)
          else {
            val absolutePath = toPath(workSpace + path).dropRight(1) // resolved path without its last character
            rmFiles(absolutePath)
            Json.obj("delete" -> 1).toString()
          }
        }
      })
  }

  val uploadFileInput: Reads[(String, String, String)] = (
      (JsPath \ "dirPath").read[String] and
      (JsPath \ "filename").read[String] and
      (JsPath \ "content").read[String]
    ).tupled

  /**
    * Upload a base64 encoded file to the server
    *
    * @return success
    */
  def uploadFileCall(message: JsValue, headers: Map[String, Any],
                 module: String, user: String): String = {
    message.validate[(String, String, String)](uploadFileInput).fold(
      error => ErrorUtil.jsonError("Can't validate json input (uploadChainFile) : " + error),
      read => {
        val (dirPath, filename, contenu) = read
        if (dirPath.contains("..") || dirPath.contains(" ") || filename.contains(".."))
          ErrorUtil.jsonError("Bad path on input")
        else {
          val absoluteRootDir = toPath(workSpace + dirPath)
          try {
            val content = contenu.split(',')
            val data = Base64.getDecoder.decode(if(!contenu.contains(",")) contenu else content(1))

            val stream = new FileOutputStream(toPath(absoluteRootDir+ "/" + filename))
            try stream.write(data) finally stream.close()

            // Set file as readable by all, writable by its owner alone and executable by none
            val f = new java.io.File(toPath(absoluteRootDir+ "/" + filename))
            f.setReadable(true, false)
            f.setWritable(false, false)
            f.setWritable(true, true)
            f.setExecutable(false, false)

            Json.obj("insert" -> 1).toString()
          } catch {
            case e: Exception =>
              e.printStackTrace()
              ErrorUtil.jsonError("Can't upload file : " + e.getMessage, 500)
          }
        }
      }
    )
  }

  /**
    * Delete file or directory a mutualized way
    *
    * @param path of the directory or file
    */
  def rmFiles(path: String): Unit = {
    val rmCmd = "rm -rf "

    if (new java.io.File(path).exists) {
      val processResult: Int = (rmCmd + path).!
      if (processResult != 0) {
        throw new Exception("Unable to delete files : " + path)
      }
    }
  }
}
