/*
 * Prepares the upload storage tree on instantiation by resolving the root from the
 * UPLOAD_DIRECTORY environment variable and creating a fixed set of subdirectories under it.
 */
package controllers

import fr.aquasys.utils.FileUtil

class OnStartupController () {
  val ftpRootEnv = "UPLOAD_DIRECTORY"
  /**
   * Throws during construction when the variable is unset, so no directory is made. Names below
   * are appended directly to root.
   */
  val root: String = FileUtil.toPath(
    sys.env.getOrElse(ftpRootEnv, throw new Exception("UPLOAD_DIRECTORY is not in .env")))
  FileUtil.createDir(root + "CARTO")
  FileUtil.createDir(root + "CMS")
  FileUtil.createDir(root + "DATA")
  FileUtil.createDir(root + "DATA/PERITEC")
  FileUtil.createDir(root + "DOCUMENTS")
  FileUtil.createDir(root + "EDITION")
  FileUtil.createDir(root + "EXPORT")
  FileUtil.createDir(root + "MODELES")
  FileUtil.createDir(root + "MODELES/PIEZOMETRIE")
  FileUtil.createDir(root + "MODELES/PIEZOMETRIE/BILANS")
  FileUtil.createDir(root + "MODELES/QUALITE")
  FileUtil.createDir(root + "MODELES/QUALITE/BILANS")
  FileUtil.createDir(root + "MODELES/MAIL")
  FileUtil.createDir(root + "MODELES/XSD")
  FileUtil.createDir(root + "MODELES/installations")
  FileUtil.createDir(root + "MODELES/PERITEC")
  FileUtil.createDir(root + "PHOTOS")
  FileUtil.createDir(root + "_DATA")
  FileUtil.createDir(root + "_PICTO")
  FileUtil.createDir(root + "_PUBLIC")

}
