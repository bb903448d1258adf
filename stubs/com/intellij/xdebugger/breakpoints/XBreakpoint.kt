// Stand-in for the IDE's breakpoints: a breakpoint of a type at a source position, with its expressions.
package com.intellij.xdebugger.breakpoints

import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition

open class XBreakpointType

enum class SuspendPolicy { ALL, THREAD, NONE }

class XBreakpoint<P>(
  val type: XBreakpointType,
  val sourcePosition: XSourcePosition?,
  val conditionExpression: XExpression?,
  val suspendPolicy: SuspendPolicy,
  val logExpressionObject: XExpression?,
)
