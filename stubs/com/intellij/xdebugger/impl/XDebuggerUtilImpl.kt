// Stand-in for the IDE's editor navigation: opening a source position prints it.
package com.intellij.xdebugger.impl

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XSourcePosition

object XDebuggerUtilImpl {
  class SourceNavigatable(private val position: XSourcePosition) {
    fun navigate(requestFocus: Boolean) = println("Opened $position")
  }

  fun createNavigatable(project: Project, position: XSourcePosition): SourceNavigatable = SourceNavigatable(position)
}
