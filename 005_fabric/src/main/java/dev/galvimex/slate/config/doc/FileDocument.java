package dev.galvimex.slate.config.doc;

import java.nio.file.Path;

/** A config file on disk, as a document the hub can name. */
public final class FileDocument {

  /**
   * Kept as given; not checked here to exist or be a regular file.
   */
  private final Path path;

  public FileDocument(Path path) {
    this.path = path;
  }

  /** The file. */
  public Path path() {
    return path;
  }
}
