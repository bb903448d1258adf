/*
 * Clicks NavigationHyperlinkInfo links in a LogCapturingConsole and checks which source position
 * opens and which stack frame gets selected. click navigates, waits for the coroutines the project
 * scope has started, and then reads the output. The opened position comes from the printed "Opened
 * " line, and the selected frame index counts only while the stack trace panel is visible. Frames
 * point into Sample.java and turn their 1-based line into a 0-based position; a null line gives
 * line -1 and no position.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.debugger.jvm.advanced.java.lineBreakpoint
import com.intellij.debugger.jvm.advanced.java.log.capture.BreakpointConsoleNavigationHandler
import com.intellij.debugger.jvm.advanced.java.log.capture.BreakpointNavigationInfo
import com.intellij.debugger.jvm.advanced.java.log.capture.CapturedStackTraceNavigationInfo
import com.intellij.debugger.jvm.advanced.java.log.capture.LogCapturingConsole
import com.intellij.debugger.jvm.advanced.java.log.capture.NavigationInfo
import com.intellij.debugger.jvm.advanced.java.log.capture.OfflineStackFrame
import com.intellij.debugger.jvm.advanced.java.log.capture.OfflineStackTrace
import com.intellij.debugger.jvm.advanced.java.output
import com.intellij.debugger.jvm.advanced.java.project
import com.intellij.debugger.jvm.advanced.java.sampleFile
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NavigationHyperlinkInfoTest {
  /**
   * The same console serves every click in a test, so each click reads the frame selection and
   * panel visibility left by its own navigation.
   */
  private val console = LogCapturingConsole()

  /** A frame at a line of Sample.java (16 prints a string literal, 8 and 9 hold none), or without a source. */
  private fun frame(className: String, line: Int?) = OfflineStackFrame(className, "run", line ?: -1, line?.let { XSourcePosition(sampleFile, it - 1) })

  private fun stackTrace(vararg frames: OfflineStackFrame) = CapturedStackTraceNavigationInfo(OfflineStackTrace(frames.toList()))

  /**
   * Full output of the last click, kept so tests can check log lines other than the opened
   * position.
   */
  private var log = ""

  /** Clicks the link and waits for its navigation; gives the position opened and the selected frame of the shown stack trace. */
  private fun click(info: NavigationInfo): Pair<String?, Int?> {
    log = output {
      NavigationHyperlinkInfo(console, info).navigate(project)
      // Navigation finishes in coroutines of the project scope, so joining that scope's child jobs
      // makes the result visible before the output and the console are read.
      runBlocking { project.coroutineScope.coroutineContext.job.children.toList().joinAll() }
    }.second
    // The position is null when nothing printed an "Opened " line, and the index is null when the
    // panel stays hidden.
    return log.lines().firstOrNull { it.startsWith("Opened ") }?.removePrefix("Opened ") to
      console.frameList.selectedIndex.takeIf { console.stackTracePanel.isVisible }
  }

  @Test
  fun `stack trace opens the frame printing a literal, else the first outside output code, else the top`() {
    val printStream = frame("java.io.PrintStream", null)
    assertEquals("Sample.java:16" to 2, click(stackTrace(printStream, frame("sample.Sample", 9), frame("sample.Sample\$Steps", 16))))
    assertTrue(log.contains("Navigable line clicked: CAPTURED_STACK_TRACE"))
    // No frame prints a literal, so the first frame outside PrintStream, at index 1, is chosen.
    assertEquals("Sample.java:9" to 1, click(stackTrace(printStream, frame("sample.Sample", 9), frame("sample.Sample", 8))))
    // Both frames are in output or logging classes, so the top frame, index 0, is chosen.
    assertEquals("Sample.java:8" to 0, click(stackTrace(frame("java.io.PrintStream", 8), frame("java.util.logging.Logger", 9))))
  }

  @Test
  fun `chosen frame without a source is logged and not opened, one frame is opened with the panel hidden`() {
    // Neither frame has a source, so the top frame is selected but nothing opens.
    assertEquals(null to 0, click(stackTrace(frame("java.io.PrintStream", null), frame("org.slf4j.Logger", null))))
    assertTrue(log.contains("Unable to navigate"))
    // A single-frame trace opens its frame and leaves the panel hidden.
    assertEquals("Sample.java:9" to null, click(stackTrace(frame("sample.Sample", 9))))
  }

  @Test
  fun `breakpoint line opens its position unless a handler claims it`() {
    val breakpoint = lineBreakpoint()
    val position = breakpoint.sourcePosition!!
    val frames = OfflineStackTrace(listOf(frame("sample.Sample\$Steps", 16), frame("sample.Sample", 9)))
    // With two frames the panel shows and the top frame is selected; the next call, with one
    // frame, keeps the panel hidden.
    assertEquals("Sample.java:16" to 0, click(BreakpointNavigationInfo(breakpoint, position, frames)))
    assertTrue(log.contains("Navigable line clicked: BREAKPOINT"))
    assertEquals("Sample.java:16" to null, click(BreakpointNavigationInfo(breakpoint, position, OfflineStackTrace(frames.frames.take(1)))))

    val claimed = lineBreakpoint()
    // The handler returns true only for claimed, so navigation stops there: nothing opens and no
    // stack trace is shown.
    BreakpointConsoleNavigationHandler.EP_NAME.registerExtension(object : BreakpointConsoleNavigationHandler {
      override fun navigate(project: Project, breakpoint: XBreakpoint<*>) = breakpoint === claimed
    })
    assertEquals(null to null, click(BreakpointNavigationInfo(claimed, position, null)))
  }
}
