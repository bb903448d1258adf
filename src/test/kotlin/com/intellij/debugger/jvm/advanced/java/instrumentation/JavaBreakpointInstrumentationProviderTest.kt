/*
 * Tests the single registered provider against the shared debuggee stopped in Steps.report. They
 * cover the class name or fail result, the agent row and entry value for each kind, the cases that
 * give null, and the failures whose details reach the log. Entry values are obtained by loading
 * the fragment's class objects into a fresh loader in the test JVM and invoking the rewritten
 * static entry method there.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.jvm.advanced.java.Debuggee
import com.intellij.debugger.jvm.advanced.java.STEPS_CLASS
import com.intellij.debugger.jvm.advanced.java.lineBreakpoint
import com.intellij.debugger.jvm.advanced.java.output
import com.intellij.debugger.jvm.advanced.java.project
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpoint
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JavaBreakpointInstrumentationProviderTest {
  /**
   * single() throws unless exactly one provider is registered.
   */
  private val provider = JvmBreakpointInstrumentationProvider.EP_NAME.extensionList.single()

  /**
   * Restricts to Steps by default and passes no instrumentation id.
   */
  private fun prepare(breakpoint: XBreakpoint<*>, restrictToClass: String = STEPS_CLASS) =
    provider.prepareForInstrumentation(project, breakpoint, restrictToClass, Debuggee.suspendContext, null)

  /** Calls the rewritten entry method of the result's fragment, loaded in this JVM. */
  private fun callEntry(result: PrepareInstrumentationResult, vararg arguments: Any?): Any? = object : ClassLoader() {
    init {
      // All class objects go into one fresh loader, so the fragment's classes resolve one another;
      // !! fails on missing objects or content.
      result.compilationData.classObjects!!.forEach { defineClass(it.className, it.content!!, 0, it.content!!.size) }
    }
  }.loadClass(result.compilationData.className).methods.single { it.name == getFragmentEntryMethodName() }.invoke(null, *arguments)

  @Test
  fun `class name, or none`() {
    assertEquals(classNameResult(STEPS_CLASS), provider.getInstrumentationClassName(project, lineBreakpoint()))
    // A breakpoint with no source position gives the NO_SOURCE_POSITION fail result rather than
    // null.
    val noPosition = XBreakpoint<Nothing>(JavaLineBreakpointType(), null, null, SuspendPolicy.ALL, null)
    assertEquals(getAsFailResult(BreakpointInstrumentationFailDetails.NO_SOURCE_POSITION), provider.getInstrumentationClassName(project, noPosition))
    // A subclass of the line breakpoint type is expected to give null.
    assertNull(provider.getInstrumentationClassName(project, lineBreakpoint(type = object : JavaLineBreakpointType() {})))
  }

  @Test
  fun `condition gives the agent row and its boolean`() {
    val result = prepare(lineBreakpoint(condition = "i > 1"))!!
    assertEquals(BreakpointInstrumentationKind.CONDITIONAL, result.compilationData.instrumentationKind)
    // The row is the class's internal name, the method, the line as text, the fragment class, the
    // entry name, the descriptor (I)Z from the one int argument, then the argument names.
    assertEquals(listOf("sample/Sample\$Steps", "report", "16", result.compilationData.className, getFragmentEntryMethodName(), "(I)Z", "i"),
                 result.instrumentationParameters.asAgentBreakpointInstrumentationCall().asStringList())
    // i = 2 passes i > 1 and i = 1 does not.
    assertEquals(listOf(true, false), listOf(callEntry(result, 2), callEntry(result, 1)))
  }

  @Test
  fun `log gives its text`() {
    val result = prepare(lineBreakpoint(log = "label + \" of \" + total"))!!
    assertEquals(BreakpointInstrumentationKind.LOGGING, result.compilationData.instrumentationKind)
    // With label "step 2" and total 3 the entry returns "step 2 of 3".
    assertEquals("step 2 of 3", callEntry(result, "step 2", 3))
  }

  @Test
  fun `condition and log give the text only when the condition holds`() {
    val result = prepare(lineBreakpoint(condition = "total > 2", log = "label + \" of \" + total"))!!
    assertEquals(BreakpointInstrumentationKind.CONDITIONAL_LOGGING, result.compilationData.instrumentationKind)
    // total 3 passes total > 2 and gives the text; total 1 gives null.
    assertEquals(listOf("step 2 of 3", null), listOf(callEntry(result, "step 2", 3), callEntry(result, "step 1", 1)))
    // A void log expression is expected to give the text "void" when the condition holds.
    assertEquals("void", callEntry(prepare(lineBreakpoint(condition = "total > 2", log = "System.out.println(label)"))!!, "step 2", 3))
  }

  @Test
  fun `nothing to instrument`() {
    // Without a condition and a log, with a log on a suspending breakpoint, and with a class other
    // than Steps, nothing is prepared.
    assertNull(prepare(lineBreakpoint()))
    assertNull(prepare(XBreakpoint<Nothing>(JavaLineBreakpointType(), lineBreakpoint().sourcePosition, null, SuspendPolicy.ALL, XExpression("label"))))
    assertNull(prepare(lineBreakpoint(condition = "i > 1"), restrictToClass = "sample.Sample"))
  }

  @Test
  fun `fragment that assigns a local variable or does not compile`() {
    // Assigning the local total and comparing an int with a String each fail with their own
    // details.
    for ((condition, details) in listOf("(total = 0) == 0" to BreakpointInstrumentationFailDetails.BREAKPOINT_CHANGES_LOCAL_VARIABLES,
                                        "i > \"one\"" to BreakpointInstrumentationFailDetails.INCORRECT_USER_CODE)) {
      val (result, log) = output { prepare(lineBreakpoint(condition = condition)) }
      assertNull(result)
      // The failure details are expected in what was printed during the preparation.
      assertTrue(log.contains("details=$details"))
    }
  }
}
