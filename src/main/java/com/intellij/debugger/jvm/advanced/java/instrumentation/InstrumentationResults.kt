package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.requests.Requestor
import com.intellij.openapi.compiler.ClassObject
import com.intellij.psi.PsiElement

/**
 * CONDITIONAL_LOGGING is a breakpoint with both a condition and a log.
 */
enum class BreakpointInstrumentationKind { CONDITIONAL, LOGGING, CONDITIONAL_LOGGING }

enum class BreakpointInstrumentationFailDetails {
  NO_SOURCE_POSITION,
  NO_CONTEXT_ELEMENT,
  NO_CONTEXT_FROM_SUPPORTER,
  JAVA_COMPILING_EVALUATOR_UNAVAILABLE,
  BREAKPOINT_CHANGES_LOCAL_VARIABLES,
  INCORRECT_USER_CODE,
  INTERNAL_COMPILER_ERROR,
  RESULT_VALUE_IS_MISSING_IN_FRAGMENT_PSI,
  RESULT_INIT_IS_NOT_METHOD_CALL,
  WRONG_INVOCATION_METHOD_NAME,
  MAIN_FRAGMENT_CLASS_OBJECT_MISSING,
  CLASS_BINARY_CODE_MISSING,
  FRAGMENT_CLASS_CTOR_ARGS_MISSING,
  UNEXPECTED_FRAGMENT_CALL_SHAPE,
  MISSING_ARGUMENT_REFERENCE_NAME,
}

/** Either the JVM name of the class to instrument or the reason there is none. */
data class InstrumentationClassNameOrFailResult(val className: String?, val failDetails: BreakpointInstrumentationFailDetails?)

/**
 * Exactly one of className and failDetails is non-null, here and in getAsFailResult.
 */
fun classNameResult(className: String): InstrumentationClassNameOrFailResult = InstrumentationClassNameOrFailResult(className, null)

fun getAsFailResult(details: BreakpointInstrumentationFailDetails): InstrumentationClassNameOrFailResult =
  InstrumentationClassNameOrFailResult(null, details)

/**
 * The argument names are locals of the breakpoint frame, in the order of the descriptor's
 * parameters, e.g. "(I)Z" with "i".
 */
data class InstrumentationFragmentInfo(
  val fragmentClassName: String,
  val fragmentEntryMethodName: String,
  val fragmentEntryMethodDescriptor: String,
  val fragmentEntryArgumentNames: List<String>,
)

class PrepareInstrumentationResult(
  val instrumentationParameters: BreakpointInstrumentationParameters,
  val compilationData: JavaInstrumentationCompilationData,
)

internal class PrepareInstrumentationCompilationResult(
  val fragmentInfo: InstrumentationFragmentInfo,
  val compilationData: JavaInstrumentationCompilationData,
)

internal class JavaBreakpointData(
  val contextElement: PsiElement,
  val instrumentationKind: BreakpointInstrumentationKind,
  val text: TextWithImports,
  val className: String,
  val methodName: String,
  val line: Int,
  val breakpointExpressions: List<TextWithImports>,
)

class JavaInstrumentationCompilationData(
  val instrumentationId: Int,
  val diagnosticData: InstrumentationDiagnosticData,
  val instrumentationKind: BreakpointInstrumentationKind,
  var instrumentedExpression: TextWithImports,
  val breakpointExpressions: List<TextWithImports>,
) {
  /** A simple class name whose trailing digits are the instrumentation id, as the agent's rows give it back. */
  val className: String = "BreakpointInstrumentationFragment$instrumentationId"
  // Null until compilation sets it. Installing treats null classObjects as no classes.
  var classObjects: Collection<ClassObject>? = null
  var methodDescriptor: String? = null
  var parameterNames: List<String>? = null
  /** Set by whoever asked for the instrumentation. */
  var originalRequestor: Requestor? = null
}

/** The static method that the rewrite adds to the fragment class, and that the agent calls. */
fun getFragmentEntryMethodName(): String = "breakpointInstrumentationEntry"
