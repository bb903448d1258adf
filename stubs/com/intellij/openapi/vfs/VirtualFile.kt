// Stand-in for the IDE's virtual file: a file on disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

class VirtualFile(val path: Path) {
  val name: String get() = path.fileName.toString()

  fun contentsToByteArray(): ByteArray = Files.readAllBytes(path)
}
