// Stand-in for the IDE's compiler manager: only its compiled class holder.
package com.intellij.compiler

import com.intellij.openapi.compiler.ClassObject

object CompilerManagerImpl {
  class CompiledClass(override val path: String?, override val className: String, override val content: ByteArray?) : ClassObject
}
