package com.intellij.debugger.jvm.advanced.java

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointType
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

val sampleFile = VirtualFile(Path.of("example/sample/Sample.java"))
/**
 * The escaped dollar gives the binary name sample.Sample$Steps of the nested class.
 */
const val STEPS_CLASS = "sample.Sample\$Steps"
val project = Project()

/** At line 16 of Sample.java, the `System.out.println` of `Steps.report(i, total)`, after `String label`. */
fun lineBreakpoint(line: Int = 16, condition: String? = null, log: String? = null, type: XBreakpointType = JavaLineBreakpointType()): XBreakpoint<*> =
  XBreakpoint<Nothing>(type, XSourcePosition(sampleFile, line - 1), condition?.let(::XExpression),
                       if (log == null) SuspendPolicy.ALL else SuspendPolicy.NONE, log?.let(::XExpression))

/** One Sample debuggee for all tests, stopped at line 16. */
object Debuggee {
  // The object is initialized on first use, so the debuggee is launched once and shared by every
  // test that touches it.
  val process = DebugProcessImpl.launch("sample.Sample")
  val suspendContext = process.stopAt(XSourcePosition(sampleFile, 15))
  val context = EvaluationContextImpl(suspendContext)
}

/** The value of [block], and what it printed and logged. */
fun <T> output(block: () -> T): Pair<T, String> {
  val bytes = ByteArrayOutputStream()
  val stdout = System.out
  // An auto-flushing stream takes the place of System.out, so everything printed while the block
  // runs lands in the buffer.
  System.setOut(PrintStream(bytes, true))
  try {
    return block() to bytes.toString()
  }
  finally {
    // Restored even when the block throws, so a failing test cannot leave output redirected.
    System.setOut(stdout)
  }
}
