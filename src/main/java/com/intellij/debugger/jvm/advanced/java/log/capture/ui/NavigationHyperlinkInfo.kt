/*
 * A console hyperlink that, when clicked, records a statistics event and opens the source behind a
 * captured log line. The work is launched in a coroutine scope taken from a project service.
 * Breakpoint entries first try a custom handler and otherwise open the breakpoint's position.
 * Captured stack traces pick a frame and show the trace in the console. Console updates and editor
 * navigation run on the EDT, while frame selection runs on the default dispatcher.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.debugger.jvm.advanced.java.log.capture.BreakpointConsoleNavigationHandler
import com.intellij.debugger.jvm.advanced.java.log.capture.BreakpointNavigationInfo
import com.intellij.debugger.jvm.advanced.java.log.capture.CapturedStackTraceNavigationInfo
import com.intellij.debugger.jvm.advanced.java.log.capture.LogCapturingConsole
import com.intellij.debugger.jvm.advanced.java.log.capture.NavigationInfo
import com.intellij.debugger.jvm.advanced.java.log.capture.NavigationStatisticsCollector
import com.intellij.debugger.jvm.advanced.java.log.capture.NoNavigationInfo
import com.intellij.debugger.jvm.advanced.java.log.capture.OfflineStackFrame
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.impl.XDebuggerUtilImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class NavigationHyperlinkInfo(
  private val capturingConsole: LogCapturingConsole,
  private val info: NavigationInfo,
): HyperlinkInfo {
  override fun navigate(project: Project) {
    // The work is launched in the project service's scope, so navigate returns without waiting for
    // it.
    val cs = project.service<NavigationScopeProvider>().cs
    cs.launch {
      NavigationStatisticsCollector.logNavigableLineClicked(project, info.outputKind)
      // Rebinding the property to a local lets each branch smart-cast it to its subtype.
      when (val info = info) {
        NoNavigationInfo -> error("Should not happen")
        is BreakpointNavigationInfo -> navigateBreakpointInfo(project, info)
        is CapturedStackTraceNavigationInfo -> navigateCapturedStackTrace(project, info.stackTrace.frames)
      }
    }
  }

  private suspend fun navigateBreakpointInfo(project: Project, info: BreakpointNavigationInfo) {
    withContext(Dispatchers.EDT) {
      val navigatedByCustomHandler = BreakpointConsoleNavigationHandler.navigate(project, info.breakpoint)
      val frames = info.stackTrace
      // The trace panel appears only for two or more frames; a null or single-frame trace hides
      // it.
      if (frames != null && frames.frames.size > 1) {
        capturingConsole.showStackTrace(frames.frames, 0)
      } else {
        capturingConsole.hideStackTrace()
      }
      // Falls back to the breakpoint's own position only when the custom handler did not navigate.
      if (!navigatedByCustomHandler) {
        XDebuggerUtilImpl.createNavigatable(project, info.position).navigate(true)
      }
    }
  }

  private suspend fun navigateCapturedStackTrace(project: Project, frames: List<OfflineStackFrame>) {
    withContext(Dispatchers.EDT) {
      assert(frames.isNotEmpty())
      // With a single frame there is nothing to choose, so the panel is hidden and that frame is
      // opened directly.
      if (frames.size == 1) {
        capturingConsole.hideStackTrace()
        navigateToFrame(project, frames[0])
      } else {
        // The same index is passed to showStackTrace and used for navigation, so both refer to one
        // frame.
        val frameIdx = selectFrameToNavigate(frames)
        capturingConsole.showStackTrace(frames, frameIdx)
        navigateToFrame(project, frames[frameIdx])
      }
    }
  }

  private fun navigateToFrame(project: Project, frame: OfflineStackFrame) {
    val sourcePosition = frame.sourcePosition
    // A frame without a source position is logged and skipped.
    if (sourcePosition == null) {
      LOG.warn("Unable to navigate using frame: $frame")
      return
    }
    val navigatable = XDebuggerUtilImpl.createNavigatable(project, sourcePosition)
    navigatable.navigate(true)
  }

  // Prefers a frame whose source line has a string literal, then the first non-implementation frame, else the top one.
  private suspend fun selectFrameToNavigate(frames: List<OfflineStackFrame>): Int = withContext(Dispatchers.Default) {
    assert(frames.isNotEmpty())
    val idxOfSourceLineLiteral = frames.indexOfFirst {
      hasStringLiteralOnSourceLine(it)
    }
    // For example, if only index 2 has a literal, 2 wins even when index 0 is a non-implementation
    // frame; with no literal, and frames 0 and 1 being implementation frames, index 2 wins.
    if (idxOfSourceLineLiteral >= 0) {
      return@withContext idxOfSourceLineLiteral
    }
    val idxOfNonImplementationFrame = frames.indexOfFirst {
      !isOutputImplementationFrame(it)
    }
    if (idxOfNonImplementationFrame >= 0) {
      return@withContext idxOfNonImplementationFrame
    }
    0
  }
}
