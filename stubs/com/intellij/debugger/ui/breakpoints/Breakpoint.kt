// Stand-in for the IDE's Java breakpoints: a requestor that makes its classic JDI breakpoint request.
package com.intellij.debugger.ui.breakpoints

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.requests.Requestor
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointType

open class JavaLineBreakpointType : XBreakpointType()

open class Breakpoint(val xBreakpoint: XBreakpoint<*>) : Requestor {
  fun createRequest(debugProcess: DebugProcessImpl) {
    val position = xBreakpoint.sourcePosition ?: return
    for (type in debugProcess.virtualMachine.allClasses()) {
      if (runCatching { type.sourceName() }.getOrNull() == position.file.name) debugProcess.createBreakpointRequests(type, position.line)
    }
  }
}
