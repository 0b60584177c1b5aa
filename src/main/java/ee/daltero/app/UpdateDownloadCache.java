/*
 * Keeps a resumable update download in a directory: "update.part" holds the received bytes and
 * "update.resume" holds the identity text they belong to. prepare first tries resumeOffset, which
 * returns the part's length only when the stored identity matches exactly and the part is no
 * longer than the expected total. Otherwise prepare clears every cache file and commits new
 * metadata by writing a temporary file, syncing it and renaming it. responseOffset then checks the
 * server's reply against that offset, and copy writes the body, rejecting too many or too few
 * bytes.
 */
package ee.daltero.app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps a partially downloaded update together with the identity it belongs to,
 * so a download can only be resumed for the same identity and size.
 */
final class UpdateDownloadCache {
  /**
   * Limits the identity's length in chars and the metadata file's size in bytes.
   */
  private static final int MAX_IDENTITY = 8192;
  static final long MAX_BYTES = 25L * 1024L * 1024L;

  /**
   * Marks validation failures apart from ordinary I/O errors, with a short code as the message.
   */
  static final class Rejected extends IOException {
    Rejected(String message) {
      super(message);
    }
  }

  /**
   * check runs before each read and once after a complete body, so throwing from it aborts the
   * copy; received reports the new offset after each written chunk.
   */
  interface Progress {
    void check() throws IOException;

    void received(long offset, long total);
  }

  private static File child(File root, String name) throws IOException {
    // The file is built from the canonical root, so it must already be its own canonical form to
    // pass.
    File canonicalRoot = root.getCanonicalFile();
    File file = new File(canonicalRoot, name);
    // Reject a cache file that resolves somewhere else, e.g. through a link.
    if (!file.getCanonicalFile().equals(file)) throw new Rejected("cache_path");
    return file;
  }

  private static void valid(String identity, long total) throws Rejected {
    if (identity == null || identity.isEmpty() || identity.length() > MAX_IDENTITY ||
        total < 1 || total > MAX_BYTES) {
      throw new Rejected("cache_identity");
    }
  }

  static long resumeOffset(File directory, String identity, long total) throws IOException {
    valid(identity, total);
    final File metadata = child(directory, "update.resume");
    final File partial = child(directory, "update.part");
    if (!metadata.isFile() || metadata.length() > MAX_IDENTITY ||
        !partial.isFile() || partial.length() < 1 || partial.length() > total) return 0;
    // The cast cannot overflow because the length was checked against the limit above.
    final byte[] raw = new byte[(int) metadata.length()];
    try (DataInputStream input = new DataInputStream(new FileInputStream(metadata))) {
      input.readFully(raw);
      // An extra byte means the file grew after its length was taken, so it is not resumed.
      if (input.read() != -1) return 0;
    }
    // For example, a 4096-byte part with a matching identity and a total of 10000 resumes at 4096.
    return identity.equals(new String(raw, StandardCharsets.UTF_8)) ? partial.length() : 0;
  }

  static void clear(File directory) throws IOException {
    for (String name : new String[]{"update.part", "update.resume", "update.resume.new"}) {
      File file = child(directory, name);
      if (file.exists() && !file.delete()) throw new IOException("cache_delete");
    }
  }

  static long prepare(File directory, String identity, long total) throws IOException {
    valid(identity, total);
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cache_directory");
    final long resume = resumeOffset(directory, identity, total);
    if (resume > 0) return resume;
    // Clearing before writing new metadata keeps an old part from pairing with the new identity.
    clear(directory);
    final File next = child(directory, "update.resume.new"), metadata = child(directory, "update.resume");
    try (FileOutputStream output = new FileOutputStream(next)) {
      output.write(identity.getBytes(StandardCharsets.UTF_8));
      // Syncing before the rename makes sure the committed metadata has its content on disk.
      output.getFD().sync();
    }
    if (!next.renameTo(metadata)) throw new IOException("cache_commit");
    return 0;
  }

  static long responseOffset(
      int status,
      String contentRange,
      long declared,
      long offset,
      long total) throws Rejected {
    if (total < 1 || total > MAX_BYTES || offset < 0 || offset >= total) {
      throw new Rejected("range_offset");
    }
    // A full 200 reply restarts from zero; a declared length of -1 means unknown.
    if (status == 200 && (declared == -1 || declared == total)) return 0;
    if (status != 206 || contentRange == null || contentRange.length() > 100) {
      throw new Rejected("range_response");
    }
    // For offset 4096 and total 10000, only "bytes 4096-9999/10000" passes, with declared -1 or
    // 5904.
    final Matcher matcher = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matcher(contentRange);
    try {
      // Numbers too large for a long fail to parse and are rejected below.
      if (!matcher.matches() || Long.parseLong(matcher.group(1)) != offset ||
          Long.parseLong(matcher.group(2)) != total - 1 ||
          Long.parseLong(matcher.group(3)) != total ||
          declared != -1 && declared != total - offset) throw new Rejected("range_identity");
      return offset;
    } catch (NumberFormatException error) {
      throw new Rejected("range_number");
    }
  }

  static void copy(
      InputStream input,
      File target,
      long offset,
      long total,
      Progress progress) throws IOException {
    if (total < 1 || total > MAX_BYTES || offset < 0 || offset >= total ||
        offset > 0 && target.length() != offset) throw new Rejected("copy_offset");
    // The output appends when resuming and truncates when starting from zero.
    try (FileOutputStream output = new FileOutputStream(target, offset > 0)) {
      final byte[] buffer = new byte[64 * 1024];
      try {
        while (true) {
          progress.check();
          // Reading at most one byte past the total is enough to detect an oversized body.
          int read = input.read(buffer, 0, (int) Math.min(buffer.length, total - offset + 1));
          if (read < 0) break;
          if (read == 0) continue;
          offset += read;
          if (offset > total) throw new Rejected("copy_size");
          output.write(buffer, 0, read);
          progress.received(offset, total);
        }
        // The stream ended before the total arrived.
        if (offset != total) throw new EOFException("copy_interrupted");
        progress.check();
      } finally {
        // The sync runs even on failure, so bytes already written reach the disk and can be
        // resumed.
        output.getFD().sync();
      }
    }
  }
}
