package com.intellij.debugger.jvm.advanced.java.log.capture

import javax.swing.JList
import javax.swing.JScrollPane

/** The console's panel with the stack trace of a captured log line, hidden until one is shown. */
class LogCapturingConsole {
  val frameList: JList<OfflineStackFrame> = JList()
  /**
   * Hidden until showStackTrace.
   */
  val stackTracePanel: JScrollPane = JScrollPane(frameList).apply { isVisible = false }

  fun showStackTrace(frames: List<OfflineStackFrame>, selectedIndex: Int) {
    // The data is set before the selection, since a new list model clears the selection.
    frameList.setListData(frames.toTypedArray())
    frameList.selectedIndex = selectedIndex
    stackTracePanel.isVisible = true
  }

  fun hideStackTrace() {
    stackTracePanel.isVisible = false
  }
}
