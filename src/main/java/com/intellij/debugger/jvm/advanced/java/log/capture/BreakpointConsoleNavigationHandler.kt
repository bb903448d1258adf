package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpoint

/** Opens a breakpoint's log line in a custom way; this plug-in registers none. */
interface BreakpointConsoleNavigationHandler {
  /** True when it navigated. */
  fun navigate(project: Project, breakpoint: XBreakpoint<*>): Boolean

  companion object {
    /**
     * The name must match the extension point in plugin.xml, or no handler is found.
     */
    val EP_NAME: ExtensionPointName<BreakpointConsoleNavigationHandler> =
      ExtensionPointName("com.intellij.debugger.jvm.advanced.breakpointConsoleNavigationHandler")

    /** True when one of the registered handlers navigated. */
    fun navigate(project: Project, breakpoint: XBreakpoint<*>): Boolean = EP_NAME.extensionList.any { it.navigate(project, breakpoint) }
  }
}

/** Usage statistics of console navigation. The host's statistics service is not part of this piece: events go to the log. */
object NavigationStatisticsCollector {
  private val LOG = logger<NavigationStatisticsCollector>()

  /**
   * Only the kind reaches the log; the project is not used.
   */
  fun logNavigableLineClicked(project: Project, outputKind: NavigableOutputKind) {
    LOG.info("Navigable line clicked: $outputKind")
  }
}
