// Stand-in for the maker's file helpers.
package fr.aquasys.utils

import java.io.File

object FileUtil {
  def toPath(path: String): String = if (path.endsWith(File.separator)) path else path + File.separator

  def createDir(path: String): Boolean = new File(path).mkdir()

  def createFileDirs(base: String, relativePath: String): Boolean = new File(toPath(base) + relativePath).mkdirs()
}
