package ee.daltero.app

import android.net.Uri
import java.io.File

/** Decides which local photo ProductPhotoShare may read. */
internal object SharePhotoPolicy {
  /**
   * Returns the file a file: URI names when its canonical path, with ".." and links resolved,
   * lies inside filesDir; any other URI throws.
   */
  fun source(filesDir: File, uri: String): File {
    val parsed = Uri.parse(uri)
    require(parsed.scheme == "file")
    val file = File(parsed.path ?: "").canonicalFile
    require(file.path.startsWith(filesDir.canonicalPath + File.separator) && file.isFile)
    return file
  }
}
