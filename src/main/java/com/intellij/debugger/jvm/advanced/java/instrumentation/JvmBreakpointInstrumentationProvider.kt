package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.SuspendContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpoint

/**
 * Turns a breakpoint into code that the debugger agent runs in place of a stop. The host finds the providers
 * through [EP_NAME], as plugin.xml registers them.
 */
interface JvmBreakpointInstrumentationProvider {
  /** Null when the breakpoint is not one this provider handles. */
  fun getInstrumentationClassName(project: Project, xBreakpoint: XBreakpoint<*>): InstrumentationClassNameOrFailResult?

  /** Null when there is nothing to instrument, or when it cannot be done. */
  fun prepareForInstrumentation(
    project: Project, xBreakpoint: XBreakpoint<*>, restrictToClass: String, suspendContext: SuspendContext,
    instrumentationId: Int?,
  ): PrepareInstrumentationResult?

  companion object {
    // The name must match the extension point in plugin.xml, or the providers are not found.
    val EP_NAME: ExtensionPointName<JvmBreakpointInstrumentationProvider> =
      ExtensionPointName("com.intellij.debugger.jvm.advanced.breakpointInstrumentationProvider")
  }
}
