package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint

/** The kind of a navigable console line, for the statistics. */
enum class NavigableOutputKind { NONE, BREAKPOINT, CAPTURED_STACK_TRACE }

/** Where a captured log line leads. */
sealed class NavigationInfo(val outputKind: NavigableOutputKind)

/**
 * A captured line that leads nowhere.
 */
object NoNavigationInfo : NavigationInfo(NavigableOutputKind.NONE)

class BreakpointNavigationInfo(
  val breakpoint: XBreakpoint<*>,
  val position: XSourcePosition,
  val stackTrace: OfflineStackTrace?,
) : NavigationInfo(NavigableOutputKind.BREAKPOINT)

class CapturedStackTraceNavigationInfo(val stackTrace: OfflineStackTrace) : NavigationInfo(NavigableOutputKind.CAPTURED_STACK_TRACE)

/** A stack trace captured in the debuggee, top frame first. */
class OfflineStackTrace(val frames: List<OfflineStackFrame>)

/** [sourcePosition] is null when the frame's source is not in the project. */
data class OfflineStackFrame(val className: String, val methodName: String, val line: Int, val sourcePosition: XSourcePosition?) {
  /**
   * This text is what the console's frame list shows, e.g. "sample.Sample$Steps.report:16".
   */
  override fun toString(): String = "$className.$methodName:$line"
}
