// Stand-in for the IDE's debugger evaluation types: expression texts with their imports, and the context of
// an evaluation in the debuggee.
package com.intellij.debugger.engine.evaluation

import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.xdebugger.XExpression
import com.sun.jdi.ClassLoaderReference
import com.sun.jdi.ThreadReference

enum class CodeFragmentKind { EXPRESSION, CODE_BLOCK }

interface TextWithImports {
  val text: String
  /** Comma-separated. */
  val imports: String
  val fileType: LanguageFileType?
}

data class TextWithImportsImpl(
  val kind: CodeFragmentKind,
  override val text: String,
  override val imports: String = "",
  override val fileType: LanguageFileType? = null,
) : TextWithImports {
  companion object {
    /** Null for no expression or a blank one. */
    fun fromXExpression(expression: XExpression?): TextWithImportsImpl? =
      expression?.expression?.takeIf { it.isNotBlank() }?.let { TextWithImportsImpl(CodeFragmentKind.EXPRESSION, it) }
  }
}

class IncorrectCodeFragmentException(message: String) : Exception(message)

class EvaluationContextImpl(val suspendContext: SuspendContextImpl) {
  val thread: ThreadReference get() = suspendContext.thread
  /** The class loader of the code at the top frame. */
  val classLoader: ClassLoaderReference? get() = suspendContext.frame.location().declaringType().classLoader()
}
