package ee.daltero.app

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * The video of a user report: noBackupFilesDir/feedback-video-v1/<SHA-256 of uid>/<id>.mp4.
 */
object FeedbackVideoFiles {
  /**
   * 10 MiB: the stored transferBytes cap (13,385,760) less the largest payload (2,900,000).
   */
  private const val MAX_BYTES = 10 * 1024 * 1024

  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

  /**
   * The folder is the hex SHA-256 of the uid, so uid characters never become path segments.
   */
  private fun file(context: Context, uid: String, id: String): File {
    require(uid.length in 1..128 && FeedbackPending.idPattern.matches(id))
    val owner = FeedbackPending.digest(uid)
    return File(File(File(context.noBackupFilesDir, "feedback-video-v1"), owner), "$id.mp4")
  }

  /**
   * The file, only while its size and SHA-256 are the ones given; throws otherwise.
   */
  fun inspect(context: Context, uid: String, id: String, sha256: String, bytes: Int): File {
    require(FeedbackPending.hashPattern.matches(sha256) && bytes in 1..MAX_BYTES)
    val file = file(context, uid, id)
    require(file.isFile && file.length() == bytes.toLong())
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(64 * 1024)
      var total = 0L
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // A file that grows while it is read fails here rather than hashing past the size.
        total += read
        require(total <= bytes)
        digest.update(buffer, 0, read)
      }
    }
    require(hex(digest.digest()) == sha256)
    return file
  }

  /**
   * Deletes the video only if it is still the one given, then its account folder once empty.
   */
  fun delete(context: Context, uid: String, id: String, sha256: String, bytes: Int) {
    val file = inspect(context, uid, id, sha256, bytes)
    if (!file.delete()) throw IOException("video not deleted")
    file.parentFile?.delete()
  }
}
