// Stand-in for the IDE's compiled class object.
package com.intellij.openapi.compiler

interface ClassObject {
  val path: String?
  val className: String
  val content: ByteArray?
}
