/*
 * A result that is either a success with class objects, a method descriptor and parameter names,
 * or a failure with a message and failure details.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.openapi.compiler.ClassObject

sealed interface FinishCompilationResult {
  data class Success(
    val classObjects: Collection<ClassObject>,
    val methodDescriptor: String,
    val parameterNames: List<String>
  ) : FinishCompilationResult

  data class Failure(
    val message: String,
    val details: BreakpointInstrumentationFailDetails
  ) : FinishCompilationResult
}
