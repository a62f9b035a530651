/*
 * Registers file operations as remote-procedure handlers. Its single method returns the
 * configuration, the FILE_RPC routing name, the RPC exchange and a table that pairs each handler
 * with a routing key. Handlers come from the two implicitly injected controllers. FilesController
 * covers pictures, documents, models, uploads, compression and CMS saves, and SystemController
 * covers the file tree and raw directory and file operations. Each entry also names the class of a
 * JSON reader or input object for its payload. The class hands this table to its RPC2 base by
 * overriding initRPC2.
 */
package controllers

import javax.inject._
import domain._
import domain.cms.FileUploadCms
import domain.input.{FileTreeInput, FileUpload, FileUploadInput}
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import fr.aquasys.rabbitmq.api.constant.FileRouting
import play.api.Configuration
import play.api.libs.json.JsValue

/**
 * The primary constructor is empty, and the three dependencies arrive through the implicit
 * parameter list, so they are also in implicit scope throughout the class body.
 */
@Singleton
class FileModuleController @Inject()()(implicit filesController: FilesController, systemController: SystemController,
                                       configuration : Configuration) extends RPC2 {

  /**
   * Builds and returns a four-part tuple: the Play configuration, the routing name
   * FileRouting.FILE_RPC, the exchange RoutingStore.RPC_EXCHANGE, and a sequence of handler
   * entries. Each entry is (handler, routing key, optional payload class, optional
   * AquaparcOptions), and every handler takes a JsValue, a Map[String, Any] and two strings and
   * returns a String. The third slot holds the runtime class of a reads value or input object, for
   * example filesController.codeRead for both station pictures and station documents.
   * getAllPicturesFTP is the one entry passing None there. The options slot is None in every
   * entry, so a new route needs only a FileRouting key and a handler of this signature.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) =>
    String, String, Option[Class[_]], Option[AquaparcOptions])]) = {
    (
      configuration,
      FileRouting.FILE_RPC,
      RoutingStore.RPC_EXCHANGE,
      Seq(
        (filesController.getStationPictures,
          FileRouting.FILE_PICTURES_STATION_READ,
          Some(filesController.codeRead.getClass), None),
        (filesController.getStationDocuments,
          FileRouting.FILE_DOCUMENTS_STATION_READ,
          Some(filesController.codeRead.getClass), None),
        (filesController.getFilesWithRegex,
          FileRouting.FILE_FTP_REGEX_READ,
          Some(FileRegexInput.getClass), None),
        (filesController.getOperationDocuments,
          FileRouting.FILE_DOCUMENTS_OPERATION_READ,
          Some(filesController.idStationIdOperationRead.getClass), None),
        (filesController.getAllOperationDocuments,
          FileRouting.FILE_DOCUMENTS_OPERATION_ALl_READ,
          Some(filesController.idStationRead.getClass), None),
        (filesController.getAllPicturesFTP,
          FileRouting.FILE_PICTURES_STATION_READ_FTP,
          None, None),
        (filesController.getAllModelsFtp,
          FileRouting.FILE_MODELS_READ_FTP,
          Some(filesController.stationTypeReads.getClass), None),
        (filesController.getPublicPictures,
          FileRouting.FILE_PICTURES_PUBLIC_READ,
          Some(filesController.nameRead.getClass), None),
        (filesController.getProfilePicture,
          FileRouting.FILE_PROFILE_PICTURE_READ,
          Some(filesController.nameRead.getClass), None),
        (filesController.uploadPicturesFTP,
          FileRouting.FILE_PICTURE_STATION_ADD_FTP,
          Some(FileUploadInput.getClass), None),
        (filesController.uploadPublicPicturesFTP,
          FileRouting.FILE_PICTURE_PUBLIC_ADD_FTP,
          Some(FileUpload.getClass), None),
        (filesController.uploadModelsFTP,
          FileRouting.FILE_MODELS_ADD_FTP,
          Some(FileUploadInput.getClass), None),
        (filesController.uploadDocumentsFTP,
          FileRouting.FILE_DOCUMENT_STATION_ADD_FTP,
          Some(FileUploadInput.getClass), None),
        (filesController.uploadCartoFTP,
          FileRouting.FILE_CARTO_UPLOAD,
          Some(FileUploadInput.getClass), None),
        (filesController.deleteFile,
          FileRouting.FILE_DELETE,
          Some(FileToDelete.getClass), None),
        (filesController.updateFile,
          FileRouting.FILE_UPDATE,
          Some(FileToUpdate.getClass), None),
        (filesController.saveDocCms,
          FileRouting.FILE_UPLOAD,
          Some(FileUploadCms.getClass), None),
        (filesController.uploadFTP,
          FileRouting.FILE_UPLOAD_FTP,
          Some(FileUploadInput.getClass), None),
        (filesController.readFTPFiles,
          FileRouting.FILE_READ_FTP,
          Some(filesController.readFTPread.getClass), None),
        (filesController.uploadProfilePictureFtp,
          FileRouting.FILE_PROFILE_PICTURE_ADD_FTP,
          Some(FileUpload.getClass), None),
        (filesController.compressPictures,
          FileRouting.FILE_GET_COMPRESS_PICTURE,
          Some(FileUpload.getClass), None),
        (filesController.compressPicturesUrl,
          FileRouting.FILE_GET_URL_COMPRESS_PICTURE,
          Some(FileUpload.getClass), None),
        (systemController.getFileTree,
          FileRouting.FILE_COMPONENT_TREE,
          Some(FileTreeInput.getClass), None),
        (systemController.createDirCall,
          FileRouting.FILE_SYSTEM_CREATE_DIR,
          Some(systemController.pathRead.getClass), None),
        (systemController.deleteFileCall,
          FileRouting.FILE_SYSTEM_DELETE_FILE,
          Some(systemController.pathRead.getClass), None),
        (systemController.deleteDirCall,
          FileRouting.FILE_SYSTEM_DELETE_DIR,
          Some(systemController.pathRead.getClass), None),
        (systemController.uploadFileCall,
          FileRouting.FILE_SYSTEM_UPLOAD_FILE,
          Some(systemController.uploadFileInput.getClass), None)
      )
    )
  }
}
